/*
 * Tests for the side menu opened from the toolbar. The @Before method starts a stub CloudServer,
 * points the URL property at it and starts the activity. It then clicks the toolbar's DrawableView
 * and checks that a SideMenuController is on top. Tests then tap menu entries by tag through
 * MainActivityTest.tap and check what follows. That covers closing on an outside touch, the push
 * and cellular-backup settings (whose device commands reach the stub server), the licences screen,
 * and the intents started for feedback and support mail.
 */
package com.dordanor.SideMenu;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.dordanor.BuildConfig;
import com.dordanor.Cloud.CloudUploader;
import com.dordanor.MainActivity;
import com.dordanor.MainActivityTest;
import com.dordanor.PushMessages.InstanceIDService;
import com.dordanor.Views.DrawableView;
import com.dordanor.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.dordanor.MainActivityTest.frames;
import static com.dordanor.MainActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {
    private CloudServer mServer;
    private MainActivity mActivity;

    @Before
    public void openMenuFromTheToolbar() throws Exception {
        mServer = new CloudServer(0);
        System.setProperty("dordanor.cloud.url", mServer.url());
        mActivity = MainActivityTest.startAfterOnboarding();
        // The first DrawableView the helper finds in the toolbar is clicked, and the test expects
        // it to be the menu button.
        MainActivityTest.find(mActivity.getWindowLayout().getToolbar(), DrawableView.class, null).performClick();
        frames(mActivity, 30);
        assertTrue(mActivity.getControllerStack().getTopController() instanceof SideMenuController);
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty("dordanor.cloud.url");
    }

    @Test
    public void aTouchOutsideClosesOnlyTheMenu() throws Exception {
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (350, 300) with no ACTION_UP; the test expects that point to lie
        // outside the menu panel and the down alone to close it.
        mActivity.getControllerStack().getTopController().getView()
                .dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 350, 300, 0));
        frames(mActivity, 30);
        // My Albums being on top shows that only the menu was popped and nothing beneath it.
        assertSame(mActivity.getMyAlbumsController(), mActivity.getControllerStack().getTopController());
    }

    /**
     * Polls up to 100 times at 20 ms, about two seconds, for any account with a non-empty command
     * list; it returns that same list object, so commands arriving later still show up in it.
     */
    private List<String> commands() throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (CloudServer.Account a : mServer.accounts.values()) if (!a.commands.isEmpty()) return a.commands;
            Thread.sleep(20);
        }
        // Failing with an AssertionError gives a clear message instead of an index error further
        // on.
        throw new AssertionError("no device command");
    }

    @Test
    public void settingsSwitchPushAndCellularBackup() throws Exception {
        tap(mActivity, "SETTINGS");
        // push starts on, with no token made yet; off, then on registers the install's token
        tap(mActivity, "PUSH");
        tap(mActivity, "OK");
        // Turning push off is checked on the static flag right away, without waiting for the
        // server.
        assertTrue(InstanceIDService.getPushDisabled());
        tap(mActivity, "PUSH");
        tap(mActivity, "OK");
        List<String> commands = commands();
        assertTrue(commands.get(0), commands.get(0).contains("RegisterFCMToken"));
        tap(mActivity, "PUSH");
        tap(mActivity, "OK");
        // The list returned earlier is polled for up to two seconds until a second command
        // arrives.
        for (int i = 0; i < 100 && commands.size() < 2; i++) Thread.sleep(20);
        // The command text is used as the assertion message, so a failure shows what was actually
        // sent.
        assertTrue(commands.get(1), commands.get(1).contains("UnregisterFCMToken"));

        tap(mActivity, "CELL_DATA");
        tap(mActivity, "OK");
        // Confirming the cellular option sets the static flag that CloudUploader reports.
        assertTrue(CloudUploader.getBackupOnCell());
    }

    @Test
    public void theLicencesListTheFilesEntries() throws Exception {
        tap(mActivity, "LICENSE");
        View licences = mActivity.getControllerStack().getTopController().getView();
        // Licence entries are looked up by their exact text.
        assertNotNull(MainActivityTest.find(licences, TextView.class, "dd-plist - Daniel Dreibrodt"));
        assertNotNull(MainActivityTest.find(licences, TextView.class, "XZ for Java"));
    }

    @Test
    public void feedbackOpensTheStorePageAndSupportWritesAMail() throws Exception {
        tap(mActivity, "FEEDBACK");
        // The feedback entry starts an activity whose data is the store link built from this
        // package name.
        assertEquals("market://details?id=" + mActivity.getPackageName(), shadowOf(mActivity).getNextStartedActivity().getDataString());
        tap(mActivity, "HELP");
        tap(mActivity, "MAIL");
        // Support mail is wrapped in a chooser; the mail intent itself is in EXTRA_INTENT, and its
        // subject must carry the build's version name.
        Intent mail = shadowOf(mActivity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("mailto:support@dordanor.com", mail.getDataString());
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(BuildConfig.VERSION_NAME));
    }
}
