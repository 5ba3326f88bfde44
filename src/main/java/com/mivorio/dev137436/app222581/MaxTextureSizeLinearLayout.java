package com.mivorio.dev137436.app222581;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * On its first draw, records the canvas's maximum bitmap size in TextureLimits, then stops drawing
 * itself.
 */
public class MaxTextureSizeLinearLayout extends LinearLayout
{
  
public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    // Let onDraw run once so the maximum bitmap size can be read.
    setWillNotDraw(false);
  }

  public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
	super(context, attrs);
	// Let onDraw run once so the maximum bitmap size can be read.
	setWillNotDraw(false);
}

  @Override
  public void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    // isHardwareAccelerated and getMaximumBitmapWidth need API 14; on a software canvas
    // TextureLimits keeps its previous values.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      if (canvas.isHardwareAccelerated()) {
        TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
        TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
      }
    }
    // Now we can stop wasting cycles in our onDraw method
    setWillNotDraw(true);
  }
}
