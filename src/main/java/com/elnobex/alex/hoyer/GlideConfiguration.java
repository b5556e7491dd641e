package com.elnobex.alex.hoyer;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void a(GlideBuilder builder) {
        // Decodes images as four-byte-per-pixel ARGB_8888 where possible.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
