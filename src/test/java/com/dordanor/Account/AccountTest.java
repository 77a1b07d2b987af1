/*
 * Robolectric tests of the account flows: buying the subscription, joining by mail, logging out
 * and back in after a password reset, refusing a mail already in use, and cancelling a Facebook
 * login. Each test starts a fresh CloudServer stub and puts its url in the dordanor.cloud.url
 * system property, which tearDown clears. The helpers walk the current account page's view tree to
 * find fields and controls by tag. They type and click as a user does, then run settle so
 * main-looper posts and background work finish before the page state or the server's records are
 * checked.
 */
package com.dordanor.Account;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dordanor.LoadingScreen.LoadingController;
import com.dordanor.MainActivity;
import com.dordanor.MainActivityTest;
import com.dordanor.stubs.CloudServer;
import com.dordanor.stubs.PlayStore;
import com.facebook.internal.CallbackManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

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
        // A new server for each test, so accounts and outbox entries from one test do not reach
        // the next.
        mServer = new CloudServer(0);
        // Set before any activity is started in the test, so reads of the property during start
        // see the stub.
        System.setProperty("dordanor.cloud.url", mServer.url());
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Cleared so later tests do not pick up the url of a stopped server.
        System.clearProperty("dordanor.cloud.url");
    }

    /**
     * Opens the Account tab with the store bound, and buys the subscription there.
     */
    private MainActivity buyWith(PlayStore store) {
        // The store is bound before the activity starts.
        PlayStore.bind(RuntimeEnvironment.getApplication(), store);
        MainActivity activity = MainActivityTest.startAfterOnboarding();
        activity.backToAccountController("TEST", true);
        // Runs posted main-thread work so the controller change is done before the top-of-stack
        // check.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(activity.getAccountController(), activity.getControllerStack().getTopController());

        AccountView view = (AccountView) activity.getAccountController().getView();
        view.doBuy();
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric does not run the started purchase screen, so the protected onActivityResult
        // is called by reflection with the store's own result code and intent, under the request
        // code given here.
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
        // An unpaid store leaves the uploader logged out.
        assertFalse(activity.getCloudUploader().isLoggedIn());
    }

    /**
     * Forty rounds of 50 ms looper time plus a 10 ms real sleep: 2 s of posted and delayed work,
     * and about 0.4 s for background threads.
     */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(50, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * Depth-first, each parent before its children, collecting v itself and every view under it.
     */
    private static void views(View v, List<View> out) {
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) views(((ViewGroup) v).getChildAt(i), out);
    }

    /** The account page's field with this tag. */
    private static EditText field(AccountView account, String tag) {
        List<View> all = new ArrayList<>();
        // Only the current page, mCurView, is searched, so a field on a page not yet shown is not
        // found.
        views(account.mCurView, all);
        // When several fields share a tag, the first in depth-first order wins.
        for (View v : all) if (v instanceof EditText && tag.equals(v.getTag())) return (EditText) v;
        throw new AssertionError("no field " + tag);
    }

    /** Types into the account page's field with this tag. */
    private static void type(AccountView account, String tag, String text) {
        field(account, tag).setText(text);
    }

    /** Taps the control with this tag, as the user does, and waits for what it starts. */
    private static void tap(View root, String tag) throws InterruptedException {
        List<View> all = new ArrayList<>();
        views(root, all);
        for (View v : all) {
            // EditTexts are passed over because the mail field and the control that submits it
            // share the MAIL tag; requiring a click listener skips tagged views that react to
            // nothing.
            if (tag.equals(v.getTag()) && !(v instanceof EditText) && v.hasOnClickListeners()) {
                v.performClick();
                // Settling after the click lets the state checks that follow see the page the tap
                // leads to.
                settle();
                return;
            }
        }
        throw new AssertionError("no control " + tag);
    }

    private static String page(AccountView account) {
        StringBuilder text = new StringBuilder();
        List<View> all = new ArrayList<>();
        views(account.mCurView, all);
        // One line per TextView; EditText is a TextView, so typed field contents are part of the
        // text too.
        for (View v : all) if (v instanceof TextView) text.append(((TextView) v).getText()).append('\n');
        return text.toString();
    }

    /** Joins by mail on the Account tab, buying with a paid store, and ends on the account page. */
    private AccountView join(String mail, String password) throws InterruptedException {
        // A paid store lets the buy step succeed, so the flow goes on to the user details page.
        PlayStore.bind(RuntimeEnvironment.getApplication(), new PaidStore());
        MainActivity activity = MainActivityTest.startAfterOnboarding();
        activity.backToAccountController("TEST", false);
        settle();
        AccountView account = (AccountView) activity.getAccountController().getView();
        type(account, "MAIL", mail);
        // Masking with the class and variation masks leaves flag bits out, so only the email text
        // type must match.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                field(account, "MAIL").getInputType() & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION));
        tap(account.mCurView, "MAIL");
        assertEquals(AccountView.States.SHOW_BENEFITS, account.mCurState);
        tap(account.mCurView, "DO_BUY");
        assertEquals(AccountView.States.USER_DETAILS, account.mCurState);
        type(account, "PASSWORD", password);
        // the name field offers the text keyboard, as the mail field does
        assertEquals(InputType.TYPE_CLASS_TEXT, field(account, "FIRST_NAME").getInputType() & InputType.TYPE_MASK_CLASS);
        type(account, "FIRST_NAME", "Ann");
        type(account, "LAST_NAME", "Lee");
        // The terms checkbox state is set on the page by reflection before the subscribe tap.
        ReflectionHelpers.setField(account.mCurView, "mCheckboxOn", true);
        tap(account.mCurView, "DO_SUBSCRIBE");
        tap(account.mCurView, "GO_SHOW_ACCOUNT");
        assertEquals(AccountView.States.SHOW_ACCOUNT, account.mCurState);
        return account;
    }

    @Test
    public void joiningByMailWithAPaidStoreShowsTheNameOnTheAccountPage() throws Exception {
        AccountView account = join("ann@example.com", "secret");
        assertTrue(page(account).contains("Ann Lee"));
        // The server's record holds what the app sent: the first name, the password and an active
        // plan.
        assertEquals("Ann", mServer.byMail("ann@example.com").firstName);
        assertEquals("secret", mServer.byMail("ann@example.com").password);
        assertTrue(mServer.byMail("ann@example.com").planActive);
    }

    @Test
    public void logOutThenLogInByMailAfterABadPasswordAndAReset() throws Exception {
        AccountView account = join("ann@example.com", "secret");
        MainActivity activity = (MainActivity) account.getContext();
        tap(account.mCurView, "DO_LOG_OUT");
        // The log-out confirmation sits on its own controller, so OK is searched on the top
        // controller's view, not on the account page.
        tap(activity.getControllerStack().getTopController().getView(), "OK");
        assertEquals(AccountView.States.INIT, account.mCurState);
        assertEquals("", activity.getCloudUploader().getUserMail());

        type(account, "MAIL", "ann@example.com");
        tap(account.mCurView, "MAIL");
        // A mail the server knows leads to the password page, not to the benefits page a new mail
        // reaches in join.
        assertEquals(AccountView.States.GIVE_PASSWORD, account.mCurState);
        type(account, "PASSWORD", "wrong");
        tap(account.mCurView, "DO_LOGIN");
        assertEquals("Incorrect password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        tap(account.mCurView, "DO_FORGOT_PASSWORD");
        tap(account.mCurView, "DO_SEND_PASSWORD");
        assertEquals(AccountView.States.AFTER_RESET_PASSWORD, account.mCurState);
        // The reset mail lands in the stub's outbox, addressed to the account's mail.
        assertEquals("ann@example.com", mServer.outbox.get(0).getString("To"));

        tap(account.mCurView, "RESET_PASSWORD_CONTINUE");
        type(account, "PASSWORD", "secret");
        tap(account.mCurView, "DO_LOGIN");
        assertEquals(AccountView.States.SHOW_ACCOUNT, account.mCurState);
        assertTrue(page(account).contains("Ann Lee"));
    }

    @Test
    public void changingTheMailToOneInUseIsRefused() throws Exception {
        // A second account, under another token, already holds the mail the edit will try to take.
        CloudServer.Account other = new CloudServer.Account();
        other.token = "other-device";
        other.mail = "bo@example.com";
        other.password = "pw";
        mServer.accounts.put(other.token, other);
        AccountView account = join("ann@example.com", "secret");

        tap(account.mCurView, "DO_EDIT_PROFILE");
        type(account, "MAIL", "bo@example.com");
        tap(account.mCurView, "SAVE");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("already registered"));
        // After the refusal the uploader still holds the old mail.
        assertEquals("ann@example.com", ((MainActivity) account.getContext()).getCloudUploader().getUserMail());
    }

    @Test
    public void aCancelledFacebookLoginClosesItsWait() throws Exception {
        MainActivity activity = MainActivityTest.startAfterOnboarding();
        activity.backToAccountController("TEST", false);
        settle();
        AccountView account = (AccountView) activity.getAccountController().getView();
        tap(account.mCurView, "DO_LOGIN_FB");
        // The Facebook login screen is not run; its start intent is kept to be handed back as a
        // cancelled result.
        Intent login = shadowOf(activity).getNextStartedActivityForResult().intent;
        // While the login is pending, a LoadingController is on top of the stack.
        assertTrue(activity.getControllerStack().getTopController() instanceof LoadingController);

        // The request code is the one the Facebook SDK's CallbackManagerImpl gives to login.
        ReflectionHelpers.callInstanceMethod(activity, "onActivityResult",
                ReflectionHelpers.ClassParameter.from(int.class, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode()),
                ReflectionHelpers.ClassParameter.from(int.class, Activity.RESULT_CANCELED),
                ReflectionHelpers.ClassParameter.from(Intent.class, login));
        settle();
        // Cancelling removes the wait, puts the account controller back on top and leaves the page
        // in its first state.
        assertSame(activity.getAccountController(), activity.getControllerStack().getTopController());
        assertEquals(AccountView.States.INIT, account.mCurState);
    }
}
