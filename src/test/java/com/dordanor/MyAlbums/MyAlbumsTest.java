/*
 * Tests for the My Albums list and the album screen it opens. Albums are loaded off the main
 * thread, so two waiting helpers are used. settle sleeps and drains the main looper in rounds, and
 * loadedCells runs frames until the list shows two titled cells. The first test moves between the
 * tabs, opens an album, and returns by the back button and by the tab bar. The second writes an
 * album plist before processing and checks that the album counts as shared and hides its camera
 * tile.
 */
package com.dordanor.MyAlbums;

import android.graphics.Rect;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import com.dordanor.Album.AlbumController;
import com.dordanor.Content.AlbumTest;
import com.dordanor.MainActivity;
import com.dordanor.MainActivityTest;
import com.dordanor.Views.GridView;
import com.dordanor.Views.TabBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyAlbumsTest {
    private static void settle() throws InterruptedException {
        // 50 rounds of a 10 ms sleep followed by a main-looper idle, about half a second, so
        // results posted back from other threads get run.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static List<AlbumView> albumCells(RecyclerView list) {
        List<AlbumView> cells = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof AlbumView) cells.add((AlbumView) list.getChildAt(i));
        }
        return cells;
    }

    /** The album cells of My Albums once the albums have loaded off the main thread. */
    private static List<AlbumView> loadedCells(MainActivity activity) throws InterruptedException {
        RecyclerView list = (RecyclerView) activity.getMyAlbumsController().getView();
        List<AlbumView> cells = albumCells(list);
        // The loop ends once at least two cells exist and the second has a non-empty title, or
        // after 20 rounds of 5 frames; cells are collected again each round because the list's
        // children change as it binds.
        for (int i = 0; i < 20 && (cells.size() < 2 || cells.get(1).getTitleLabel().getText().length() == 0); i++) {
            MainActivityTest.frames(activity, 5);
            cells = albumCells(list);
        }
        // On timeout the partial list is returned, so the caller's count assertion fails instead
        // of the test hanging.
        return cells;
    }

    @Test
    public void listsTheAlbumsOpensOneAndComesBackByBackAndByTheTab() throws Exception {
        MainActivity activity = MainActivityTest.startAfterOnboarding();
        // Both albums are created after the activity has started.
        File first = AlbumTest.albumWithShot();
        AlbumTest.process(first);
        File second = AlbumTest.albumWithShot();
        AlbumTest.process(second);
        TabBar tabs = activity.getWindowLayout().getTabs();
        // Discover and back to My Albums, which lists the library again.
        MainActivityTest.touch(activity, tabs.getItem(1));
        MainActivityTest.touch(activity, tabs.getItem(0));
        List<AlbumView> cells = loadedCells(activity);
        assertEquals(2, cells.size());
        assertTrue(cells.get(1).getTitleLabel().getText().length() > 0);

        // The cell at index 1 is expected to be the album created second, as the file check below
        // confirms.
        MainActivityTest.touch(activity, cells.get(1));
        AlbumController album = (AlbumController) activity.getControllerStack().getTopController();
        assertEquals(second, album.getAlbum().getFile());
        GridView grid = album.getAlbumView().getGridView();
        // two photos, then the camera tile, shown in the grid
        assertEquals(2, album.getAlbum().getQuads().size());
        // getGlobalVisibleRect returns true only when part of the cell is actually on screen.
        assertTrue(grid.getItemViewAtPosition(2).getGlobalVisibleRect(new Rect()));

        MainActivityTest.touch(activity, album.getAlbumView().getHeaderView().getBackButton());
        // assertSame checks identity: back returns to the very same My Albums controller, not a
        // new one.
        assertSame(activity.getMyAlbumsController(), activity.getControllerStack().getTopController());
        assertEquals(2, loadedCells(activity).size());

        MainActivityTest.touch(activity, tabs.getItem(1));
        MainActivityTest.touch(activity, tabs.getItem(0));
        assertSame(activity.getMyAlbumsController(), activity.getControllerStack().getTopController());
        assertEquals(2, loadedCells(activity).size());
    }

    @Test
    public void aSharedAlbumHidesTheCameraTile() throws Exception {
        MainActivity activity = MainActivityTest.startAfterOnboarding();
        File dir = AlbumTest.albumWithShot();
        // An Owner entry in Album.plist is written before processing; the test expects it to make
        // the album shared.
        try (FileOutputStream os = new FileOutputStream(new File(dir, "Album.plist"))) {
            os.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>Owner</key><string>Bo</string></dict></plist>".getBytes("UTF-8"));
        }
        AlbumController album = new AlbumController(activity, AlbumTest.process(dir));
        activity.getControllerStack().push(album, null);
        // The controller is pushed directly rather than through show, so settle gives loading time
        // to finish.
        settle();
        assertTrue(album.getAlbum().isSharedAlbum());
        GridView grid = album.getAlbumView().getGridView();
        assertTrue(((com.dordanor.Album.GridViewAdapter) grid.getAdapter()).isCameraTileHidden());
    }
}
