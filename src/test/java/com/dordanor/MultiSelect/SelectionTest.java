/*
 * Robolectric tests for the multi-select, share-selection, album-picker and photo-picker screens.
 * Each test builds one screen and pushes it with show. It then taps grid cells or labelled views
 * through the MainActivityTest helpers. Finally it checks what reached a callback or the stub
 * CloudServer. setUp starts a new server, publishes its URL in a system property, starts the
 * activity past onboarding and processes one album; tearDown stops that server and clears the
 * property, so no test sees another's shares.
 */
package com.dordanor.MultiSelect;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordanor.Content.Album;
import com.dordanor.Content.AlbumTest;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Controller;
import com.dordanor.MainActivity;
import com.dordanor.MainActivityTest;
import com.dordanor.MyAlbums.AlbumView;
import com.dordanor.SingleSelect.AlbumSelector;
import com.dordanor.SingleSelect.PhotoSelector;
import com.dordanor.Views.GridView;
import com.dordanor.stubs.CloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectionTest {
    private CloudServer mServer;
    private MainActivity mActivity;
    private Album mAlbum;

    @Before
    public void setUp() throws Exception {
        mServer = new CloudServer(0);
        System.setProperty("dordanor.cloud.url", mServer.url());
        mActivity = MainActivityTest.startAfterOnboarding();
        // The tests tap positions 0 and 1 and then expect every quad of this album, so they rely
        // on it holding exactly those two photos.
        mAlbum = AlbumTest.process(AlbumTest.albumWithShot());
    }

    @After
    public void tearDown() {
        mServer.stop();
        System.clearProperty("dordanor.cloud.url");
    }

    private void frames(int count) throws InterruptedException {
        MainActivityTest.frames(mActivity, count);
    }

    /**
     * The null second argument goes straight to push; the 30 frames let the screen lay out so grid
     * cells exist before any test looks them up.
     */
    private void show(Controller screen) throws InterruptedException {
        mActivity.getControllerStack().push(screen, null);
        frames(30);
    }

    /**
     * Taps follow the order given, with no frames run between them, each through the item view at
     * that adapter position.
     */
    private void tapCells(GridView grid, int... positions) throws InterruptedException {
        for (int p : positions) MainActivityTest.touch(mActivity, grid.getItemViewAtPosition(p));
    }

    /** The view showing this text, or the one holding such a label. */
    private static View withText(View v, String text) {
        // Only an exact match counts, so a label such as "Save 2 photos" is found only when the
        // count in it agrees with the selection.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = withText(((ViewGroup) v).getChildAt(i), text);
                // The first depth-first match is returned as the nearest clickable view among the
                // match and its ancestors, or the bare match if none of them has click listeners,
                // so a label inside a tappable row resolves to the row.
                if (found != null) return found.hasOnClickListeners() ? found : v.hasOnClickListeners() ? v : found;
            }
        }
        return null;
    }

    @Test
    public void multiSelectConfirmsTheChosenPhotos() throws Exception {
        MultiSelectController select = new MultiSelectController(mActivity);
        select.setQuads(mAlbum.getQuads());
        final List<AnnotatedQuad> confirmed = new ArrayList<>();
        select.setConfirmationHandler(new MultiSelectController.ConfirmationHandler() {
            @Override
            public void onSelectionConfirmed(List<AnnotatedQuad> quads) {
                confirmed.addAll(quads);
            }
        });
        show(select);
        tapCells(select.getGridView(), 0, 1);
        // Finding the button by its counted label also proves that both taps were registered
        // before it is pressed.
        MainActivityTest.touch(mActivity, withText(select.getView(), "Save 2 photos"));
        // List equality also checks order: the confirmed quads must come back in the album's own
        // order.
        assertEquals(mAlbum.getQuads(), confirmed);
    }

    @Test
    public void sharingASelectionSendsItsLink() throws Exception {
        ShareSelectionController share = new ShareSelectionController(mActivity, mAlbum);
        show(share);
        tapCells(share.getGridView(), 0, 1);
        MainActivityTest.touch(mActivity, withText(share.getView(), "More"));
        Intent chooser = null;
        // The chooser is started only after the share has been created on the stub server, so
        // frames are polled one at a time, up to 200, until an activity start is seen.
        for (int i = 0; i < 200 && chooser == null; i++) {
            frames(1);
            chooser = shadowOf(mActivity).getNextStartedActivity();
        }
        assertNotNull(chooser);
        // The chooser wraps the real send intent in EXTRA_INTENT, and the link sits in that inner
        // intent's EXTRA_TEXT.
        String link = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        // The first share id the new server recorded is taken as the one this test created.
        String id = mServer.shares.keySet().iterator().next();
        assertEquals(mServer.url() + "/s/" + id, link);
        // The stored share must hold the two tapped photos.
        assertEquals(2, mServer.shares.get(id).size());
    }

    @Test
    public void theAlbumPickerLeavesOutTheExcludedAlbumAndReturnsTheTappedOne() throws Exception {
        Album other = AlbumTest.process(AlbumTest.albumWithShot());
        AlbumSelector picker = new AlbumSelector(mActivity, mActivity.getCloudUploader());
        // With mAlbum excluded, only the album made on the line above should be offered.
        picker.addExcludedAlbum(mAlbum);
        final Album[] picked = new Album[1];
        picker.setCallbacks(new AlbumSelector.Callbacks() {
            @Override
            public void onAlbumSelected(Album album) {
                picked[0] = album;
            }

            @Override
            public void onCancel() {
            }
        });
        show(picker);
        List<View> cells = new ArrayList<>();
        RecyclerView list = (RecyclerView) ((ViewGroup) picker.getView()).getChildAt(0);
        // Only AlbumView children count; any other row types in the list are skipped.
        for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i) instanceof AlbumView) cells.add(list.getChildAt(i));
        assertEquals(1, cells.size());
        MainActivityTest.touch(mActivity, cells.get(0));
        // The picked album is compared by its directory file rather than by object identity.
        assertEquals(other.getFile(), picked[0].getFile());
    }

    @Test
    public void thePhotoPickerReturnsTheTappedIndex() throws Exception {
        PhotoSelector picker = new PhotoSelector(mActivity);
        picker.setQuads(mAlbum.getQuads());
        // A one-element array lets the anonymous callback write the result; -1 means the callback
        // never ran.
        final int[] picked = { -1 };
        picker.setCallback(new PhotoSelector.Callback() {
            @Override
            public void onPhotoSelected(int position) {
                picked[0] = position;
            }
        });
        show(picker);
        // The picker's grid is taken as the first child of its root view.
        GridView grid = (GridView) ((ViewGroup) picker.getView()).getChildAt(0);
        tapCells(grid, 1);
        assertEquals(1, picked[0]);
    }
}
