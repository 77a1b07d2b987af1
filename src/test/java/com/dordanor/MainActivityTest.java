package com.dordanor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import com.dordanor.Content.Library;
import com.dordanor.Views.WindowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final int PERM_REQ_CODE = 7004;

    @Test
    public void startShowsWindowWithToolbarAndTabs() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        WindowLayout window = activity.findViewById(WindowLayout.ID_WINDOW_LAYOUT);
        assertNotNull(window);
        assertEquals(View.VISIBLE, window.findViewById(WindowLayout.ID_TOOLBAR).getVisibility());
        assertEquals(View.VISIBLE, window.findViewById(WindowLayout.ID_BOTTOM_NAV).getVisibility());
        assertTrue(window.getTabs().getChildCount() > 0);
        assertNotNull(activity.getControllerStack().getTopController());
        assertTrue(Library.getDefaultUserPrefs().hasKey("FirstLaunchDate"));
    }

    @Test
    public void permissionRequestsWaitInTurn() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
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

        deliverResult(activity, 1, Manifest.permission.CAMERA);
        assertTrue(answered.isEmpty());

        deliverResult(activity, PERM_REQ_CODE, Manifest.permission.CAMERA);
        assertEquals(1, answered.size());
        assertEquals(Manifest.permission.RECORD_AUDIO, shadow.getLastRequestedPermission().requestedPermissions[0]);

        deliverResult(activity, PERM_REQ_CODE, Manifest.permission.RECORD_AUDIO);
        assertEquals(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), answered);
    }

    /**
     * As the system hands a permission result to the activity.
     */
    private static void deliverResult(Activity activity, int requestCode, String permission) {
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { permission })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { PackageManager.PERMISSION_GRANTED });
        ReflectionHelpers.callInstanceMethod(Activity.class, activity, "dispatchRequestPermissionsResult",
                ReflectionHelpers.ClassParameter.from(int.class, requestCode),
                ReflectionHelpers.ClassParameter.from(Intent.class, data));
    }
}
