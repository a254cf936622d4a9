// Stand-in for Glide 4's com.bumptech.glide.request.target.SizeReadyCallback: told the size a load
// is to be decoded at.
package com.bumptech.glide.request.target;

public interface SizeReadyCallback {

    void onSizeReady(int width, int height);
}
