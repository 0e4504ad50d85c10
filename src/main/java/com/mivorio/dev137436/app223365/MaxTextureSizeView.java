package com.mivorio.dev137436.app223365;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * A view that draws nothing; the first time it is drawn it stores the canvas's maximum bitmap
 * size in TextureSizeHelper.
 */
public class MaxTextureSizeView extends View {

    public MaxTextureSizeView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        TextureSizeHelper.maxWidth = canvas.getMaximumBitmapWidth();
        TextureSizeHelper.maxHeight = canvas.getMaximumBitmapHeight();
    }
}
