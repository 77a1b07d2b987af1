/*
 * Stand-in for the device's hardware-drawn TextureView: Robolectric draws in software, where a
 * TextureView never gets its SurfaceTexture. As on a device, once it is laid out with a size it gets
 * one and the listener hears of it.
 */
package com.dordanor.stubs;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(TextureView.class)
public class ShadowDeviceTextureView extends ShadowTextureView {
    @RealObject
    private TextureView mView;

    @Implementation
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        reflector(TextureViewReflector.class, mView).onSizeChanged(w, h, oldw, oldh);
        if (mView.getSurfaceTexture() == null && w > 0 && h > 0) {
            // A device gives it on the frame after this layout.
            mView.post(new Runnable() {
                @Override
                public void run() {
                    if (mView.getSurfaceTexture() != null) return;
                    mView.setSurfaceTexture(new SurfaceTexture(false));
                    if (mView.getSurfaceTextureListener() != null)
                        mView.getSurfaceTextureListener().onSurfaceTextureAvailable(mView.getSurfaceTexture(), mView.getWidth(), mView.getHeight());
                }
            });
        }
    }

    @ForType(TextureView.class)
    interface TextureViewReflector {
        @Direct
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }
}
