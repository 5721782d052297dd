package com.velvibex.elvispresley;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Requests 32-bit ARGB decoding so images keep alpha and full color.
        builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
