package com.dordanor.Account;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dordanor.MainActivity;
import com.dordanor.stubs.CloudServer;
import com.dordanor.stubs.PlayStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private CloudServer mServer;

    /** A store that holds the subscription: tests alone use it. */
    static class PaidStore extends PlayStore {
        @Override
        protected boolean isPaid() {
            return true;
        }
    }

    @Before
    public void setUp() throws Exception {
        mServer = new CloudServer(0);
        System.setProperty("dordanor.cloud.url", mServer.url());
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty("dordanor.cloud.url");
    }

    /**
     * Opens the Account tab with the store bound, and buys the subscription there.
     */
    private MainActivity buyWith(PlayStore store) {
        PlayStore.bind(RuntimeEnvironment.getApplication(), store);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.backToAccountController("TEST", true);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity.getAccountController(), activity.getControllerStack().getTopController());

        AccountView view = (AccountView) activity.getAccountController().getView();
        view.doBuy();
        shadowOf(Looper.getMainLooper()).idle();
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, 0xDEAD),
                ReflectionHelpers.ClassParameter.from(int.class, store.buyResultCode()),
                ReflectionHelpers.ClassParameter.from(Intent.class, store.buyResult()));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void buyingWithTheUnpaidStoreLeavesThePlanInactive() {
        MainActivity activity = buyWith(new PlayStore());
        // The store's page was opened for the buy.
        assertEquals("com.android.vending.billing.PURCHASE", shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.getCloudUploader().isLoggedIn());
    }

    @Test
    public void buyingWithAPaidStoreActivatesThePlan() {
        MainActivity activity = buyWith(new PaidStore());
        assertTrue(activity.getCloudUploader().isLoggedIn());
    }
}
