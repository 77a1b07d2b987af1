/*
 * The host's start of the app (Robolectric stands in for the device): launches MainActivity through
 * the manifest, Application first, with the cloud server and the store it needs from stubs/ and the
 * onboarding clip's media info for Robolectric's media player, lets the main looper settle, writes a
 * PNG of the window and prints the top controller. Run: mvn -q test -Dtest=Start (the PNG path:
 * -Dstart.png=FILE).
 */
package com.dordanor.stubs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;

import com.dordanor.Core.FileUtils;
import com.dordanor.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Robolectric's media player plays what it is told of: the clip, one second long, ready at once.
     */
    public static void registerOnboardingClip() {
        Context context = RuntimeEnvironment.getApplication();
        Uri clip = Uri.parse("file://" + FileUtils.pathForAsset("onboarding.mp4", context));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    @Test
    public void start() throws Exception {
        CloudServer cloud = new CloudServer(0);
        System.setProperty("dordanor.cloud.url", cloud.url());
        PlayStore.bind(RuntimeEnvironment.getApplication(), new PlayStore());
        registerOnboardingClip();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("start.png", "target/start.png")).getAbsoluteFile();
        try (OutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }

        System.out.println("Window: " + png);
        System.out.println("Top controller: " + activity.getControllerStack().getTopController().getClass().getName());
        cloud.stop();
    }
}
