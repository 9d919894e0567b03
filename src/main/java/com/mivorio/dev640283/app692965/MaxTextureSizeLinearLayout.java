package com.mivorio.dev640283.app692965;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

// Reads the maximum bitmap size from the canvas of the first hardware accelerated draw and
// stores it in MaxBitmapSize, then stops drawing itself.
public class MaxTextureSizeLinearLayout extends LinearLayout
{
	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Without this a LinearLayout with no background skips onDraw, and the size would never be
		// read.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		// Canvas.isHardwareAccelerated needs API 14. A software canvas leaves MaxBitmapSize
		// unchanged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH &&
				canvas.isHardwareAccelerated())
		{
			MaxBitmapSize.width = canvas.getMaximumBitmapWidth();
			MaxBitmapSize.height = canvas.getMaximumBitmapHeight();
		}
		// We're done with it.
		setWillNotDraw(true);
	}
}
