// Stand-in for Glide 4's com.bumptech.glide.load.DecodeFormat: the bitmap config a load decodes to.
package com.bumptech.glide.load;

public enum DecodeFormat {
    PREFER_ARGB_8888,
    PREFER_RGB_565
}
