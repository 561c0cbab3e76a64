package com.jalnero.lovebird.ngetik.nekek;

import com.bumptech.glide.f_2;

/**
 * Defines the configuration for bitmap use with the Glide library.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Prefer full-quality ARGB_8888 bitmaps
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
