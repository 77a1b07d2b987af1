package com.dordanor.MyAlbums;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dordanor.Album.AlbumController;
import com.dordanor.Content.AlbumTest;
import com.dordanor.MainActivity;
import com.dordanor.MainActivityTest;
import com.dordanor.Views.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyAlbumsTest {
    private static void settle() throws InterruptedException {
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

    @Test
    public void listsTheAlbumsAndOpensOne() throws Exception {
        MainActivity activity = MainActivityTest.startAfterOnboarding();
        File first = AlbumTest.albumWithShot();
        AlbumTest.process(first);
        File second = AlbumTest.albumWithShot();
        AlbumTest.process(second);

        MyAlbumsController myAlbums = activity.getMyAlbumsController();
        myAlbums.refresh();
        settle();
        RecyclerView list = (RecyclerView) myAlbums.getView();
        List<AlbumView> cells = albumCells(list);
        // The albums load off the main thread.
        for (int i = 0; i < 20 && (cells.size() < 2 || cells.get(1).getTitleLabel().getText().length() == 0); i++) {
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            settle();
            cells = albumCells(list);
        }
        assertEquals(2, cells.size());
        assertTrue(cells.get(1).getTitleLabel().getText().length() > 0);

        cells.get(1).performClick();
        settle();
        AlbumController album = (AlbumController) activity.getControllerStack().getTopController();
        assertEquals(second, album.getAlbum().getFile());
        GridView grid = album.getAlbumView().getGridView();
        // two photos and the camera tile, in rows of the grid
        assertEquals(2, album.getAlbum().getQuads().size());
        assertTrue(grid.getAdapter().getItemCount(grid) >= 3);
    }

    @Test
    public void aSharedAlbumHidesTheCameraTile() throws Exception {
        MainActivity activity = MainActivityTest.startAfterOnboarding();
        File dir = AlbumTest.albumWithShot();
        try (FileOutputStream os = new FileOutputStream(new File(dir, "Album.plist"))) {
            os.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><dict><key>Owner</key><string>Bo</string></dict></plist>".getBytes("UTF-8"));
        }
        AlbumController album = new AlbumController(activity, AlbumTest.process(dir));
        activity.getControllerStack().push(album, null);
        settle();
        assertTrue(album.getAlbum().isSharedAlbum());
        GridView grid = album.getAlbumView().getGridView();
        assertTrue(((com.dordanor.Album.GridViewAdapter) grid.getAdapter()).isCameraTileHidden());
    }
}
