/*
 * Tests for the single-photo viewer opened from an album grid: rotate, swipe, crop, filters,
 * share, save, delete, adding a photo from the original scan, an unreadable photo, and the details
 * editor. openAlbum processes a fresh album and pushes its AlbumController, and most tests then
 * open photo 0 through openFirstPhoto. Tests act through viewer methods or tagged taps and run
 * frames. They then check results by parsing the album directory again with photo(), so what is
 * verified is the state on disk. Editor steps are separated by settle calls, and filters and save
 * are checked both before and after a stub store purchase.
 */
package com.dordanor.SingleShot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dordanor.Album.AlbumController;
import com.dordanor.Content.Album;
import com.dordanor.Content.AlbumTest;
import com.dordanor.Content.AnnotatedQuad;
import com.dordanor.Controller;
import com.dordanor.MainActivity;
import com.dordanor.MainActivityTest;
import com.dordanor.Metadata.Controllers.PhotoDetailsController;
import com.dordanor.R;
import com.dordanor.Views.PopupMessageController;
import com.dordanor.stubs.PlayStore;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
    private MainActivity mActivity;
    private File mDir;
    private AlbumController mAlbum;
    /**
     * Set by openFirstPhoto; null in tests that never open a photo.
     */
    private ExtractedPhotoView mViewer;

    private void frames(int count) throws InterruptedException {
        MainActivityTest.frames(mActivity, count);
    }

    /** Waits for the editor's animation, during which it ignores touches and buttons. */
    private void settle(ScannedPhotoView editor) throws InterruptedException {
        frames(5);
        // Five frames always run first; after that frames run one at a time while the end time is
        // non-zero, up to 100 more.
        for (int i = 0; i < 100 && editor.mAnimEndTime != 0; i++) frames(1);
    }

    private Controller top() {
        return mActivity.getControllerStack().getTopController();
    }

    @Before
    public void openAlbum() throws Exception {
        mActivity = MainActivityTest.startAfterOnboarding();
        mDir = AlbumTest.albumWithShot();
        mAlbum = new AlbumController(mActivity, AlbumTest.process(mDir));
        mActivity.getControllerStack().push(mAlbum, null);
        frames(30);
    }

    /** Taps the grid's cell as the user does. */
    private void tapCell(int position) throws InterruptedException {
        ((View) mAlbum.getAlbumView().getGridView().getItemViewAtPosition(position)).performClick();
        // Sixty frames let the viewer open before callers check the top controller.
        frames(60);
    }

    private ExtractedPhotoView openFirstPhoto() throws InterruptedException {
        tapCell(0);
        assertTrue(top() instanceof ExtractedPhotoController);
        // Stores the viewer in mViewer and also returns it, so a test can chain a call such as
        // onShare.
        return mViewer = (ExtractedPhotoView) top().getView();
    }

    private AnnotatedQuad photo(int index) throws Exception {
        // The directory is parsed again on every call, so results reflect what was written to disk
        // rather than in-memory state.
        return Album.parseDirectory(mDir).getQuads().get(index);
    }

    @Test
    public void rotateTurnsThePhotoAndItsFile() throws Exception {
        openFirstPhoto();
        Bitmap before = BitmapFactory.decodeFile(photo(0).getExtractedFile());
        mViewer.onRotate();
        frames(60);
        // A single rotate is expected to store a rotation of 90.
        assertEquals(90, photo(0).getIntRotation());
        Bitmap after = BitmapFactory.decodeFile(photo(0).getExtractedFile());
        // A quarter turn swaps the sides: a 400 by 300 file should come back as 300 by 400.
        assertEquals(before.getWidth(), after.getHeight());
        assertEquals(before.getHeight(), after.getWidth());
    }

    private void touch(View v, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Each event uses the same time for down and event time and has no meta state.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
    }

    private void tap(String tag) throws InterruptedException {
        MainActivityTest.tap(mActivity, tag);
    }

    @Test
    public void swipeShowsTheNextPhotoWithItsCaption() throws Exception {
        openFirstPhoto();
        assertTrue(mViewer.mMetadataBtn.getText().toString().startsWith("Give your photo a title"));
        // A horizontal swipe at mid height from x 600 to x 100, 500 pixels to the left, which the
        // test expects to move to photo 1.
        int y = mViewer.getHeight() / 2;
        touch(mViewer, MotionEvent.ACTION_DOWN, 600, y);
        touch(mViewer, MotionEvent.ACTION_MOVE, 400, y);
        touch(mViewer, MotionEvent.ACTION_MOVE, 100, y);
        touch(mViewer, MotionEvent.ACTION_UP, 100, y);
        frames(40);
        assertEquals(1, mViewer.getPhotoIndex());
    }

    @Test
    public void cropToASmallerQuadMakesASmallerPhoto() throws Exception {
        openFirstPhoto();
        Bitmap before = BitmapFactory.decodeFile(photo(0).getExtractedFile());
        mViewer.onCrop();
        ScannedPhotoView editor = mViewer.mScannedPhotoView;
        settle(editor);
        // The right edge is dragged to the left.
        AnnotatedQuad q = editor.mAnchorsQuad;
        // The midpoint of corners 2 and 3 is taken in photo coordinates, and mapPoints then turns
        // it into view coordinates for the touches.
        float[] edge = { (q.x2 + q.x3) / 2f, (q.y2 + q.y3) / 2f };
        editor.mPhotoMatrix.mapPoints(edge);
        touch(editor, MotionEvent.ACTION_DOWN, edge[0], edge[1]);
        // The edge is moved 60 pixels left in two steps before it is released.
        touch(editor, MotionEvent.ACTION_MOVE, edge[0] - 30, edge[1]);
        touch(editor, MotionEvent.ACTION_MOVE, edge[0] - 60, edge[1]);
        touch(editor, MotionEvent.ACTION_UP, edge[0] - 60, edge[1]);
        settle(editor);
        editor.onSaveQuad();
        frames(60);
        Bitmap after = BitmapFactory.decodeFile(photo(0).getExtractedFile());
        // Width must shrink by more than 30 pixels, while the height stays equal because the drag
        // was purely horizontal.
        assertTrue(after.getWidth() < before.getWidth() - 30);
        assertEquals(before.getHeight(), after.getHeight());
    }

    private void tapFilter(int index) throws InterruptedException {
        frames(60);
        // The click goes to the first child of the selector's parent frame, not to the selector
        // itself.
        ViewGroup frame = (ViewGroup) mViewer.mFiltersPanel.mSelectors.get(index).getParent();
        frame.getChildAt(0).performClick();
        frames(60);
    }

    @Test
    public void filtersAreLockedUntilThePlanIsActive() throws Exception {
        openFirstPhoto();
        mViewer.onFilters();
        frames(30);
        // The file bytes are saved first so that an untouched file can be told apart from one
        // rewritten by a filter.
        byte[] original = Files.readAllBytes(Paths.get(photo(0).getExtractedFile()));
        tapFilter(3);
        assertTrue(top() instanceof PopupMessageController);
        // Identical bytes show that the locked filter did not touch the file.
        assertArrayEquals(original, Files.readAllBytes(Paths.get(photo(0).getExtractedFile())));
        mActivity.getControllerStack().pop();

        // The plan is upgraded through the stub store purchase, and the panel is then closed and
        // reopened before tapping again.
        mActivity.getCloudUploader().updateUserPlan(PlayStore.PURCHASE);
        mViewer.onBack();
        frames(30);
        mViewer.onFilters();
        tapFilter(3);
        // This time no popup appears and the file's bytes change.
        assertTrue(top() instanceof ExtractedPhotoController);
        assertFalse(Arrays.equals(original, Files.readAllBytes(Paths.get(photo(0).getExtractedFile()))));
    }

    @Test
    public void shareOffersThePhotoThroughTheFileProvider() throws Exception {
        openFirstPhoto().onShare();
        // onShare starts the chooser without any frames being run, so the started intent can be
        // read at once.
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared URI must come from the provider whose authority is the package name plus
        // ".provider".
        assertEquals(mActivity.getPackageName() + ".provider", photo.getAuthority());
    }

    @Test
    public void saveIsLockedUntilThePlanIsActiveThenCopiesToPictures() throws Exception {
        openFirstPhoto().onMore();
        frames(30);
        // Without the plan, SAVE shows a popup instead of saving, and the popup is then popped.
        tap("SAVE");
        assertTrue(top() instanceof PopupMessageController);
        mActivity.getControllerStack().pop();
        frames(30);

        mActivity.getCloudUploader().updateUserPlan(PlayStore.PURCHASE);
        mViewer.onMore();
        frames(30);
        tap("SAVE");
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Dordanor");
        // After the purchase, exactly one file must exist in the app's folder under Pictures, with
        // the same byte length as the extracted photo.
        assertEquals(1, pictures.listFiles().length);
        assertEquals(new File(photo(0).getExtractedFile()).length(), pictures.listFiles()[0].length());
    }

    private void deleteShownPhoto() throws InterruptedException {
        mViewer.onMore();
        frames(30);
        tap("DELETE_PHOTO");
        // A deletion goes through the More menu and then the OK confirmation.
        tap("OK");
    }

    @Test
    public void deleteRenumbersTheOtherPhotoAndTheLastDeletesTheAlbum() throws Exception {
        // The second photo's path is read before deletion so it can be compared afterwards.
        String second = photo(1).getExtractedFile();
        openFirstPhoto();
        deleteShownPhoto();
        assertEquals(1, Album.parseDirectory(mDir).getQuads().size());
        // The remaining photo is renumbered to inner index 0 but keeps its extracted file.
        assertEquals(0, photo(0).getInnerPhotoIndex());
        assertEquals(second, photo(0).getExtractedFile());

        deleteShownPhoto();
        // Deleting the last photo removes the whole album directory and returns to My Albums.
        assertFalse(mDir.exists());
        assertSame(mActivity.getMyAlbumsController(), top());
    }

    @Test
    public void addingAQuadOnTheOriginalScanAddsAPhoto() throws Exception {
        openFirstPhoto().onMore();
        frames(30);
        tap("VIEW_ORIGINAL");
        ScannedPhotoView editor = mViewer.mScannedPhotoView;
        settle(editor);
        // an empty spot of the page, above the second photo
        float[] spot = { 600, 120 };
        // The spot is given in photo coordinates and mapped into view coordinates.
        editor.mPhotoMatrix.mapPoints(spot);
        touch(editor, MotionEvent.ACTION_DOWN, spot[0], spot[1]);
        // A tap on empty page space with no drag is expected to create a new quad, which the save
        // then turns into a third photo.
        touch(editor, MotionEvent.ACTION_UP, spot[0], spot[1]);
        settle(editor);
        editor.onSaveQuad();
        settle(editor);
        mViewer.onBack();
        frames(60);
        assertSame(mAlbum, top());
        assertEquals(3, mAlbum.getAlbum().getQuads().size());
        // The new photo's extracted file must exist on disk, not only in the album's list.
        assertTrue(new File(photo(2).getExtractedFile()).exists());
    }

    @Test
    public void anUnreadablePhotoClosesTheViewer() throws Exception {
        // Removing photo 0's thumbnail file makes it unreadable, and the viewer is expected to
        // close and leave the album on top.
        assertTrue(new File(photo(0).getExtractedThumbFile()).delete());
        tapCell(0);
        assertSame(mAlbum, top());
    }

    private void type(int id, String text) {
        ((EditText) top().getView().findViewById(id)).setText(text);
    }

    private void openDetails() throws InterruptedException {
        mViewer.onMore();
        frames(30);
        tap("DETAILS");
        assertTrue(top() instanceof PhotoDetailsController);
    }

    @Test
    public void detailsEditedFromTheViewerGoIntoTheShotsInfo() throws Exception {
        openFirstPhoto();
        openDetails();
        tap("TITLE");
        type(R.id.text, "Beach day");
        top().getView().findViewById(R.id.save).performClick();
        frames(30);

        tap("DATE");
        type(R.id.day, "12");
        type(R.id.month, "7");
        // A two-digit year of 85 is expected to be stored as 1985.
        type(R.id.year, "85");
        // no 45th day: the field keeps its day
        type(R.id.day, "45");
        assertEquals("12", ((EditText) top().getView().findViewById(R.id.day)).getText().toString());
        top().getView().findViewById(R.id.save).performClick();
        frames(30);

        tap("NAMES");
        // Comma-separated names are expected to become two Friends entries.
        type(R.id.search, "Ann, Bo");
        top().getView().findViewById(R.id.save).performClick();
        frames(30);
        tap("CLOSE");

        // The metadata is read from disk after CLOSE, so these checks cover what was saved.
        NSDictionary info = photo(0).getMetadata();
        assertEquals("Beach day", info.get("Title").toJavaObject());
        assertEquals(12, ((NSNumber) info.get("Day")).intValue());
        assertEquals(1985, ((NSNumber) info.get("Year")).intValue());
        assertEquals(2, ((NSArray) info.get("Friends")).count());
        String caption = mViewer.mMetadataBtn.getText().toString();
        // The caption is the assertion message; it must show both the title and a name.
        assertTrue(caption, caption.contains("Beach day") && caption.contains("Ann"));

        openDetails();
        tap("DATE_CLEAR");
        tap("CLOSE");
        // Clearing the date removes the Year key altogether rather than storing an empty value.
        assertFalse(photo(0).getMetadata().containsKey("Year"));
    }

    @Test
    public void aPlaceSearchWithoutFacebookShowsConnectionError() throws Exception {
        openFirstPhoto();
        openDetails();
        tap("LOCATION");
        type(R.id.search, "Paris");
        TextView empty = top().getView().findViewById(R.id.empty);
        // The search has no network stub, so frames are polled up to 100 times until the
        // empty-state label gets text.
        for (int i = 0; i < 100 && empty.getText().length() == 0; i++) frames(1);
        assertEquals("Connection error", empty.getText().toString());
    }
}
