// Stand-in for Glide 4's com.bumptech.glide.request.transition.Transition. Loads here are shown without
// an animation, so targets are handed null.
package com.bumptech.glide.request.transition;

public interface Transition<R> {
}
