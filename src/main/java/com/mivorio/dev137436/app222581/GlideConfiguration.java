package com.mivorio.dev137436.app222581;

import com.bumptech.glide.GlideBuilder;

public class GlideConfiguration implements com.bumptech.glide.d.a {

    @Override
    public final void a(final GlideBuilder builder) {
        // Prefer full 32-bit ARGB_8888 decoding for bitmaps Glide loads.
        builder.decodeFormat = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
    }
}
