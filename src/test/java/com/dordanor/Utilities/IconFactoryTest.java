/*
 * Renders IconFactory icons into bitmaps and compares their pixels: the checkbox's on and off
 * states must differ, an unknown name must paint opaque cyan at the centre, and a real navigation
 * icon must not. The app is started past onboarding before any icon is requested.
 */
package com.dordanor.Utilities;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.dordanor.MainActivity;
import com.dordanor.MainActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class IconFactoryTest {
    private static Bitmap render(Drawable d) {
        Bitmap b = Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888);
        // The bounds are set to the bitmap's full 48×48 because a drawable with empty bounds draws
        // nothing.
        d.setBounds(0, 0, 48, 48);
        d.draw(new Canvas(b));
        return b;
    }

    @Test
    public void iconsShowTheirOwnShapeAndStateApart() {
        MainActivityTest.startAfterOnboarding();

        // Both states use the same opaque black, so any pixel difference comes from the shape
        // alone.
        Bitmap on = render(IconFactory.getIconDrawable("Item/checkbox_on_item", 0xFF000000));
        Bitmap off = render(IconFactory.getIconDrawable("Item/checkbox_off_item", 0xFF000000));
        assertFalse(on.sameAs(off));
        // A missing icon shows as a cyan square.
        int missing = render(IconFactory.getIconDrawable("Item/no_such_icon")).getPixel(24, 24);
        assertEquals(0xFF00FFFF, missing);
        assertNotEquals(missing, render(IconFactory.getIconDrawable("Navigation/back_navigation")).getPixel(24, 24));
    }
}
