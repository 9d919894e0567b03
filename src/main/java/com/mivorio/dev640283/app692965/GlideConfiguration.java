package com.mivorio.dev640283.app692965;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;

public class GlideConfiguration implements a{

	@Override
	public final void a(GlideBuilder builder) {
		// Decode bitmaps as ARGB_8888, four bytes per pixel with full alpha.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}

}
