/*
 * Robolectric tests of MainActivity, plus helpers the other test classes use to start the app past
 * onboarding, let time pass, tap or touch views and search the view tree. The tests cover the
 * window's toolbar and tabs, permission requests answered one at a time, the controller stack, the
 * orientation timer ending with the activity, both onboarding flows, and Discover with an in-app
 * asset page. Permission results are handed over by calling
 * Activity.dispatchRequestPermissionsResult directly with the system's result extras, because
 * Robolectric only records requests and never answers them.
 */
package com.dordanor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dordanor.Content.Library;
import com.dordanor.Discover.DiscoverController;
import com.dordanor.OnBoarding.OnBoardingController;
import com.dordanor.OnBoarding.OnBoardingPermissionsController;
import com.dordanor.OnBoarding.OnBoardingVideoController;
import com.dordanor.Views.VideoView;
import com.dordanor.Views.WindowLayout;
import com.dordanor.stubs.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The request code the activity's permission requests use; permissionRequestsWaitInTurn shows
     * that a result under another code reaches no callback.
     */
    private static final int PERM_REQ_CODE = 7004;

    /**
     * Starts the app as on a later run, when onboarding was finished before.
     */
    public static MainActivity startAfterOnboarding() {
        // The flag is stored before setupActivity, so this start skips onboarding.
        Library.getDefaultUserPrefs().put("FinishedOnBoarding", true);
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Lets time pass as on a device: the main looper runs and the window draws its frames. */
    public static void frames(Activity activity, int count) throws InterruptedException {
        View window = activity.getWindow().getDecorView();
        // createBitmap needs a nonzero size, so the decor view must already be laid out; one
        // bitmap serves every frame and is recycled at the end.
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < count; i++) {
            // Drawing the whole window runs each view's draw, as a frame does on a device.
            window.draw(new Canvas(screen));
            // Each frame is 20 ms of looper time plus a 10 ms real sleep for other threads; 30
            // frames give 600 ms.
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        screen.recycle();
    }

    /** Taps the control with this tag on the screen on top, and lets what it starts run. */
    public static void tap(BaseActivity activity, String tag) throws InterruptedException {
        // Only the top controller's view is searched; a missing tag gives a null view and a
        // NullPointerException.
        activity.getControllerStack().getTopController().getView().findViewWithTag(tag).performClick();
        frames(activity, 30);
    }

    /** Touches the window where this view is shown, as a finger does, and lets what it starts run. */
    public static void touch(Activity activity, View view) throws InterruptedException {
        Rect shown = new Rect();
        // Fails when the view is hidden or off screen, since a touch at its centre would land on
        // something else.
        assertTrue("not on screen: " + view, view.getGlobalVisibleRect(shown) && view.isShown());
        View window = activity.getWindow().getDecorView();
        long t = SystemClock.uptimeMillis();
        // The events go to the decor view at the centre of the shown rect, so whichever view is on
        // top there receives them, as with a finger; the up comes 50 ms after the down.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, shown.exactCenterX(), shown.exactCenterY(), 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, shown.exactCenterX(), shown.exactCenterY(), 0));
        frames(activity, 30);
    }

    /** The first view of this type (and text, unless null) under root. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        // text must be null unless type is a TextView kind, or the cast fails; a view whose text
        // differs is passed over, but its children are still searched.
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                // Depth-first; the first match in child order is returned.
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void startShowsWindowWithToolbarAndTabs() {
        MainActivity activity = startAfterOnboarding();

        WindowLayout window = activity.findViewById(WindowLayout.ID_WINDOW_LAYOUT);
        assertNotNull(window);
        assertEquals(View.VISIBLE, window.findViewById(WindowLayout.ID_TOOLBAR).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(WindowLayout.ID_BOTTOM_NAV).getVisibility());
        assertTrue(window.getTabs().getChildCount() > 0);
        assertNotNull(activity.getControllerStack().getTopController());
        // Starting records FirstLaunchDate in the user prefs.
        assertTrue(Library.getDefaultUserPrefs().hasKey("FirstLaunchDate"));
    }

    @Test
    public void permissionRequestsWaitInTurn() {
        MainActivity activity = startAfterOnboarding();
        ShadowActivity shadow = shadowOf(activity);
        final List<String> answered = new ArrayList<>();

        activity.requestPermissions(new BaseActivity.PermissionRequestCallback() {
            @Override
            public void onRequestPermissionsResult(String[] permissions, int[] results) {
                answered.add(permissions[0]);
            }
        }, Manifest.permission.CAMERA);
        activity.requestPermissions(new BaseActivity.PermissionRequestCallback() {
            @Override
            public void onRequestPermissionsResult(String[] permissions, int[] results) {
                answered.add(permissions[0]);
            }
        }, Manifest.permission.RECORD_AUDIO);

        // Only the first is asked until its result comes.
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);

        // A result under request code 1 reaches neither callback.
        deliverResult(activity, 1, Manifest.permission.CAMERA);
        assertTrue(answered.isEmpty());

        // The result under the queue's code answers the first callback and only then asks for the
        // second permission.
        deliverResult(activity, PERM_REQ_CODE, Manifest.permission.CAMERA);
        assertEquals(1, answered.size());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadow.getLastRequestedPermission().requestedPermissions[0]);

        deliverResult(activity, PERM_REQ_CODE, Manifest.permission.RECORD_AUDIO);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), answered);
    }

    @Test
    public void theStackShowsAControllerWithoutAViewAndPoppingToTheTopKeepsIt() throws Exception {
        MainActivity activity = startAfterOnboarding();
        ControllerStack stack = activity.getControllerStack();
        // A bare Controller, with no view of its own.
        Controller blank = new Controller(activity);
        stack.push(blank, null);
        frames(activity, 10);
        assertSame(blank, stack.getTopController());
        // Popping to the top controller's own index leaves it on top.
        stack.popTo(stack.indexOf(blank));
        frames(activity, 10);
        assertSame(blank, stack.getTopController());
    }

    @Test
    public void aPausedActivityStopsItsOrientationTimer() throws Exception {
        // java.util.Timer names its thread Timer-N and, by default, not as a daemon, so this
        // counts such timers running before the activity exists.
        int before = timerThreads();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
        // Waits up to 50 × 20 ms, one second, because a cancelled timer's thread ends shortly
        // after, not at once.
        for (int i = 0; i < 50 && timerThreads() > before; i++) Thread.sleep(20);
        assertEquals(before, timerThreads());
    }

    private static int timerThreads() {
        int count = 0;
        for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Timer-") && !t.isDaemon()) count++;
        return count;
    }

    @Test
    public void anInterruptedRequestCountsAsDenied() {
        MainActivity activity = startAfterOnboarding();
        final List<String> told = new ArrayList<>();
        activity.requestPermissionsIfNeeded(new PermissionsRequester() {
            public String[] requiredPermissions() { return new String[] { Manifest.permission.CAMERA }; }
            public void onGrantedPermissions(boolean hadAction) { told.add("granted"); }
            public void onDeniedPermissions(boolean hadAction) { told.add("denied"); }
        });
        // No permission names at all, as the system reports an interrupted request; the requester
        // must hear denied.
        deliverResult(activity, PERM_REQ_CODE);
        assertEquals(Arrays.asList("denied"), told);
    }

    /**
     * As the system hands a permission result to the activity: each one granted, or none at all
     * when the request was interrupted.
     */
    private static void deliverResult(Activity activity, int requestCode, String... permissions) {
        // Each listed permission is granted; with none listed, both arrays are empty.
        int[] results = new int[permissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, permissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // Invoked as Activity's own method, so the framework's dispatch reads the extras and calls
        // onRequestPermissionsResult as it would for a real result.
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }

    @Test
    public void firstStartShowsOnboardingWhosePagesLeadToMyAlbums() throws Exception {
        Start.registerOnboardingClip();
        // Storage and internet are granted beforehand; this test answers no permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // 60 frames, 1.2 s of looper time, give the clip time to prepare and start.
        frames(activity, 60);
        OnBoardingController onboarding = (OnBoardingController) activity.getControllerStack().getTopController();
        // the clip plays: its preview gave way
        assertEquals(View.INVISIBLE, find(onboarding.getView(), VideoView.class, null).getPreviewView().getVisibility());
        tap(activity, "CONTINUE");
        tap(activity, "CONTINUE");
        // The flag is already set after the two pages, before Skip and the later screens.
        assertTrue(Library.getDefaultUserPrefs().getBoolean("FinishedOnBoarding"));
        // Skip carries no tag, so it is found by its text.
        find(onboarding.getView(), Button.class, "Skip").performClick();
        frames(activity, 30);
        tap(activity, "SCAN_LATER");
        tap(activity, "SKIP");
        assertSame(activity.getMyAlbumsController(), activity.getControllerStack().getTopController());

        // A later start of the activity opens straight on My Albums.
        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        assertSame(next.getMyAlbumsController(), next.getControllerStack().getTopController());
    }

    @Test
    public void theVideoOnboardingLeadsThroughItsPermissionScreenToMyAlbums() throws Exception {
        Start.registerOnboardingClip();
        MainActivity activity = startAfterOnboarding();
        // The video onboarding is pushed on top of the normal start screen.
        activity.getControllerStack().push(new OnBoardingVideoController(activity), null);
        frames(activity, 60);
        tap(activity, "CONTINUE");
        assertTrue(activity.getControllerStack().getTopController() instanceof OnBoardingPermissionsController);
        tap(activity, "CONTINUE");
        // The permissions asked by the second CONTINUE, the one on the permission screen.
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.toString(), asked.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // an interrupted request leaves the user on this page
        deliverResult(activity, PERM_REQ_CODE);
        frames(activity, 30);
        assertTrue(activity.getControllerStack().getTopController() instanceof OnBoardingPermissionsController);
        tap(activity, "CONTINUE");
        // Granting every permission asked moves on to My Albums.
        deliverResult(activity, PERM_REQ_CODE, asked.toArray(new String[0]));
        frames(activity, 30);
        assertSame(activity.getMyAlbumsController(), activity.getControllerStack().getTopController());
    }

    @Test
    public void discoverShowsFromItsTabAndAnAssetsPageLoadsInApp() throws Exception {
        MainActivity activity = startAfterOnboarding();
        // Tab item 1 is Discover, as the next assertion checks.
        touch(activity, activity.getWindowLayout().getTabs().getItem(1));
        assertTrue(activity.getControllerStack().getTopController() instanceof DiscoverController);

        assertTrue(WebViewController.showUrl(activity, "dordanor://assets/licenses.json"));
        frames(activity, 30);
        WebViewController page = (WebViewController) activity.getControllerStack().getTopController();
        // The asset page is loaded as data, not by url, and that data must contain dd-plist.
        assertTrue(shadowOf(page.getWebView()).getLastLoadData().data.contains("dd-plist"));
    }
}
