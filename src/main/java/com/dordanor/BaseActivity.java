/*
 * Host activity that fills its window with a WindowLayout, stacks Controllers on it through a
 * ControllerStack, and forwards resume, pause, back presses and sensor orientation to them.
 * Runtime permission requests from anywhere are queued first-in first-out and sent to the system
 * one at a time under a single request code, so each result can be matched to the request at the
 * head of the queue. A static weak reference exposes the most recently created instance without
 * keeping a destroyed one alive. onCreate must finish before the stack, layout or orientation
 * calculator are used, since they are built there.
 */
package com.dordanor;

import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.CallSuper;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.WindowManager;

import com.dordanor.Cloud.EventLogger;
import com.dordanor.Content.Library;
import com.dordanor.Core.Algo;
import com.dordanor.Core.FileUtils;
import com.dordanor.Utilities.OrientationCalculator;
import com.dordanor.Utilities.Promise;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.WindowLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class BaseActivity extends AppCompatActivity implements PermissionsRequester {
    /**
     * Every request sent by this class uses this code; results carrying any other code leave the
     * queue untouched.
     */
    private static final int PERM_REQ_CODE = 7004;

    /**
     * Replaced in every onCreate, so it names the latest created activity, not necessarily the one
     * in front; get() returns null once that instance has been collected.
     */
    private static WeakReference<BaseActivity> sCurrentActivity = new WeakReference<>(null);

    public interface PermissionRequestCallback {
        void onRequestPermissionsResult(String[] permissions, int[] results);
    }

    /**
     * Holds one caller's permission array and callback while it waits in the queue.
     */
    private static final class PermReq {
        String[] permissions;
        PermissionRequestCallback callback;

        public PermReq(String[] perms, PermissionRequestCallback callback) {
            this.permissions = perms;
            this.callback = callback;
        }
    }

    @Nullable
    public static BaseActivity getCurrentActivity() {
        return sCurrentActivity.get();
    }

    private WindowLayout mWindowLayout;
    private ControllerStack mControllerStack;
    private OrientationCalculator mOrientationCalculator;

    /**
     * Only the head has been handed to the system; the rest wait until the head's result arrives.
     */
    private LinkedList<PermReq> mPendingPermsRequests = new LinkedList<>();
    private boolean mBackDisabled = false;
    /**
     * Stays true until onCreate measures the display.
     */
    private boolean mHasSoftNav = true;

    @Override @CallSuper
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The library folder cleanup runs off the main thread and StyleGuide is initialized only
        // when Algo.loadDependenciesIfNeeded() reports true.
        if (Algo.loadDependenciesIfNeeded()) {
            Promise.runAsync(new Runnable() {
                @Override
                public void run() {
                    FileUtils.garbageCollect(Library.getDefault().getPath());
                }
            });

            StyleGuide.initialize(getApplicationContext());
        }

        sCurrentActivity = new WeakReference<>(this);

        StyleGuide.setSystemFontScale(getResources().getConfiguration().fontScale);

        Point real = new Point();
        Point actual = new Point();
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        display.getRealSize(real);
        display.getSize(actual);

        // The real size includes system decorations and the plain size does not, so a taller real
        // height is read as an on-screen navigation bar; for example real 1920 against usable 1794
        // gives true.
        mHasSoftNav = real.y > actual.y;

        mWindowLayout = new WindowLayout(this);
        setContentView(mWindowLayout);

        // With no window background, nothing is painted behind the WindowLayout until
        // setBackgroundColor or setBackgroundDrawable supplies one.
        getWindow().setBackgroundDrawable(null);

        // The stack is built on the layout, so it must come after the layout exists.
        mControllerStack = new ControllerStack(mWindowLayout);

        mOrientationCalculator = new OrientationCalculator(this);
        mOrientationCalculator.setOrientationListener(new OrientationCalculator.OrientationListener() {
            @Override
            public void onOrientationChanged(int deg) {
                // Every controller in the stack, top to bottom, receives the new angle;
                // setOrientation ignores an unchanged value, so repeats cost nothing.
                for(int i = mControllerStack.size() - 1; i >= 0; i--) {
                    mControllerStack.getController(i).setOrientation(deg);
                }
            }
        });
    }

    @CallSuper
    protected void onStart() {
        super.onStart();
        EventLogger.setContext(this);
    }

    public ControllerStack getControllerStack() {
        return mControllerStack;
    }

    /**
     * When everything is already granted, the callback is posted rather than called, so it never
     * runs inside this call; its results array then matches the full permissions array, all
     * PERMISSION_GRANTED. Otherwise the whole array, already granted entries included, is queued
     * and requested.
     */
    public void requestPermissions(final PermissionRequestCallback callback, final String ...permissions) {
        List<String> missingPerms = new ArrayList<>();
        for(String perm : permissions) {
            if(ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                missingPerms.add(perm);
            }
        }

        if(missingPerms.size() == 0) {
            // new Handler() binds to the calling thread's looper, so this path needs a looper
            // thread; the callback itself is then moved to the main thread.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    final int[] results = new int[permissions.length];
                    for (int i = 0; i < permissions.length; i++) {
                        results[i] = PackageManager.PERMISSION_GRANTED;
                    }
                    Promise.inMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onRequestPermissionsResult(permissions, results);
                        }
                    });
                }
            });
            return;
        }

        mPendingPermsRequests.addLast(new PermReq(permissions, callback));

        // If no pending callbacks, request permissions and wait for result code.
        // otherwise, the request is made once the earlier requests have their results.
        if(mPendingPermsRequests.size() == 1) {
            ActivityCompat.requestPermissions(this, permissions, PERM_REQ_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int reqCode, String[] perms, int[] res) {
        // Without these guards, results for another code or an empty queue would be paired with
        // the wrong request or fail on a null head.
        if(reqCode != PERM_REQ_CODE) return;
        if(mPendingPermsRequests.size() <= 0) return;

        // Matching by position works because only the head is ever outstanding, so results arrive
        // in the order requests were queued.
        PermReq req = mPendingPermsRequests.pollFirst();
        // An interrupted request brings empty results; the callback hears each permission denied.
        if(res.length == 0) {
            perms = req.permissions;
            res = new int[perms.length];
            Arrays.fill(res, PackageManager.PERMISSION_DENIED);
        }
        // A request queued with a null callback is still removed so the queue keeps moving.
        if(req.callback != null) req.callback.onRequestPermissionsResult(perms, res);

        // If there are more pending requests, start their request immediately.
        if(mPendingPermsRequests.size() > 0) {
            ActivityCompat.requestPermissions(this, mPendingPermsRequests.peekFirst().permissions, PERM_REQ_CODE);
        }
    }

    @Nullable
    @Override
    public String[] requiredPermissions() {
        // The activity itself needs nothing, so requestPermissionsIfNeeded(this) in onResume
        // returns at once unless a subclass overrides this.
        return null;
    }

    @Override
    public void onGrantedPermissions(boolean hadAction) {
    }

    @Override
    public void onDeniedPermissions(boolean hadAction) {
    }

    /**
     * With null or empty requirements neither callback runs; when all are held,
     * onGrantedPermissions(false) is called synchronously, false meaning no dialog was shown.
     * Otherwise the result reports onGrantedPermissions(true) only if no entry differs from
     * PERMISSION_GRANTED.
     */
    public void requestPermissionsIfNeeded(final PermissionsRequester requester) {
        String[] requiredPerms = requester.requiredPermissions();
        if(requiredPerms == null || requiredPerms.length <= 0) {
            return;
        }

        boolean shouldRequest = false;
        for(String perm : requiredPerms) {
            if(ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                shouldRequest = true;
                break;
            }
        }

        if(!shouldRequest) {
            requester.onGrantedPermissions(false);
            return;
        }

        requestPermissions(new PermissionRequestCallback() {
            @Override
            public void onRequestPermissionsResult(String[] permissions, int[] results) {
                boolean granted = true;
                for(int r : results) {
                    if (r != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                        break;
                    }
                }
                if(granted) {
                    requester.onGrantedPermissions(true);
                } else {
                    requester.onDeniedPermissions(true);
                }
            }
        }, requiredPerms);
    }

    @Override @CallSuper
    protected void onResume() {
        super.onResume();

        // The sensor listener is active only between onResume and onPause.
        mOrientationCalculator.attach((SensorManager)getSystemService(SENSOR_SERVICE));

        requestPermissionsIfNeeded(this);

        // Only the top controller hears resume and pause.
        Controller c = getControllerStack().getTopController();
        if(c != null) c.onResume();

        EventLogger.flush();
    }

    @Override @CallSuper
    protected void onPause() {
        super.onPause();

        mOrientationCalculator.detach();

        Controller c = getControllerStack().getTopController();
        if(c != null) c.onPause();

        EventLogger.flush();

        Application.gc();
    }

    public void setBackgroundColor(int color) {
        getWindow().setBackgroundDrawable(new ColorDrawable(color));
    }

    public void setBackgroundDrawable(final @Nullable Drawable d) {
        getWindow().setBackgroundDrawable(d);
    }

    public WindowLayout getWindowLayout() {
        return mWindowLayout;
    }

    /**
     * A disabled back is swallowed entirely; otherwise the top controller may consume it by
     * returning true from onBack, then the stack is popped, and only a pop that reports failure
     * falls through to the default activity behaviour.
     */
    public void onBackPressed() {
        if(mBackDisabled) return;

        Controller controller = mControllerStack.getTopController();
        if(controller == null || !controller.onBack()) {
            if(mControllerStack.pop().isFailure()) {
                super.onBackPressed();
            }
        }
    }

    public boolean isBackDisabled() {
        return mBackDisabled;
    }

    /**
     * Controller.setInteractionDisabled toggles this together with touch blocking.
     */
    public void setBackDisabled(boolean backDisabled) {
        this.mBackDisabled = backDisabled;
    }

    public boolean getHasSoftNav() {
        return mHasSoftNav;
    }

    public OrientationCalculator getOrientationCalculator() {
        return mOrientationCalculator;
    }
}
