/*
 * Makes a TextureView as tall as its width times the texture's long side over its short side, so
 * the view keeps portrait proportions whichever order the texture size is given in.
 */
package com.dordanor.Camera;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.TextureView;
import android.view.View;

/**
 * A texture view whose height follows the texture's aspect ratio in portrait orientation.
 */
public class PortraitTextureView extends TextureView {
    private int mTextureWidth = 1;
    private int mTextureHeight = 1;

    public PortraitTextureView(Context context) {
        this(context, null);
    }

    public PortraitTextureView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PortraitTextureView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setTextureSize(int width, int height) {
        mTextureWidth = width;
        mTextureHeight = height;
        getSurfaceTexture().setDefaultBufferSize(width, height);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Width 1080 with a 1920 by 1080 texture gives 1920 * 1080 / 1080 = 1920; the 1 by 1
        // defaults keep the view square until setTextureSize is called.
        int height = (int)((float)Math.max(mTextureHeight, mTextureWidth) * width / (float)Math.min(mTextureHeight, mTextureWidth));
        setMeasuredDimension(width, height);
    }
}
