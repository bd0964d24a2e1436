/*
 * Drives the video page through Robolectric. A fixed tree of files is written under storage and
 * the app is started. Each test then opens a folder and acts through rows, row menus, dialogs or
 * toolbar options. It checks the list, the files on disk, the saved records or the intents that
 * were started. Changes to files start a scan that finishes later, so tests wait until the page is
 * no longer busy before reading the list again.
 */
package com.talrotra.videoplayer;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.VideoView;

import com.creativestudio.blueplayer.R;
import com.talrotra.videoplayer.activity.VideoPlayerActivity;
import com.talrotra.videoplayer.bean.VideoItem;
import com.talrotra.videoplayer.util.VideoDao;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The video page: folders, videos, search, play, rename, delete, share, hide, delete selected. */
public class VideoLibraryTest extends AppTest {

    @Before
    public void makeVideos() throws Exception {
        // The server answers with a config that holds no entries before the app starts.
        server.config = "<config></config>";
        file("Movies/a.mp4");
        file("Movies/b.mkv");
        // A dot-prefixed video and a text file are written to show what the scan leaves out, so
        // Movies counts only a.mp4 and b.mkv.
        file("Movies/.c.mp4");
        file("Movies/notes.txt");
        file("Camera/d.mp4");
        // Trips sits inside Camera but is listed as a folder of its own, which gives three folder
        // rows: Movies, Camera and Trips.
        file("Camera/Trips/e.mp4");
        start();
    }

    private void openMovies() {
        // The folder row is found by its name, so the test does not rest on folder order.
        click(list(), indexOf("Movies"));
    }

    private void waitForScan() throws Exception {
        // A scan ends after the call that starts it, so reading the list before busy clears would
        // show the old rows.
        waitFor(() -> !videoPage().isBusy());
    }

    @Test
    public void foldersListVideosByFolderAndBackReturns() throws Exception {
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("Movies 2 Videos", row(list(), indexOf("Movies")));
        assertEquals("Trips 1 Video", row(list(), indexOf("Trips")));
        openMovies();
        assertTrue(optionShown(R.id.action_search));
        assertEquals(2, list().getAdapter().getCount());
        // The row text joins the name, a yyyy-MM-dd date and the size, so only the date is matched
        // loosely.
        assertTrue(row(list(), 0).matches("a\\.mp4 \\d{4}-\\d\\d-\\d\\d 12 B"));
        // Back inside a folder returns to the folder list and reports the key as handled; at the
        // folder list it returns false.
        assertTrue(videoPage().handleBack());
        assertEquals(3, list().getAdapter().getCount());
        assertFalse(videoPage().handleBack());
    }

    @Test
    public void fabRefreshAndResetReload() throws Exception {
        View fab = activity.findViewById(R.id.fab);
        assertTrue(fab.isShown());
        openMovies();
        file("Movies/f.mp4");
        // f.mp4 is written after the folder is open, so the count only rises to 3 after the FAB's
        // rescan. g.mp4 then shows that refresh does the same, and reset goes back to the folder
        // list with Movies now at 4.
        fab.performClick();
        assertTrue(videoPage().isBusy());
        waitForScan();
        assertEquals(3, list().getAdapter().getCount());
        file("Movies/g.mp4");
        videoPage().refresh();
        waitForScan();
        assertEquals(4, list().getAdapter().getCount());
        videoPage().reset();
        waitForScan();
        assertEquals("Movies 4 Videos", row(list(), indexOf("Movies")));
    }

    @Test
    public void searchFiltersTheFolderByTitle() throws Exception {
        openMovies();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_search);
        item.expandActionView();
        SearchView search = (SearchView) item.getActionView();
        // The upper-case query still picks b.mkv alone, so matching ignores case. A query that
        // matches nothing empties the list, and collapsing the view restores both rows.
        search.setQuery("B.M", false);
        assertEquals(1, list().getAdapter().getCount());
        search.setQuery("zzz", false);
        assertEquals(0, list().getAdapter().getCount());
        item.collapseActionView();
        assertEquals(2, list().getAdapter().getCount());
    }

    @Test
    public void playerPlaysListsSavesAndResumes() throws Exception {
        openMovies();
        // Row 1 is b.mkv, and its index travels in the intent so the player can pick it from the
        // list it shows.
        click(list(), 1);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(1, intent.getIntExtra("index", -1));
        ActivityController<VideoPlayerActivity> player = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        VideoView video = (VideoView) player.get().findViewById(R.id.video_view);
        assertEquals(new File(storage, "Movies/b.mkv").getPath(), shadowOf(video).getVideoPath());

        ListView menu = (ListView) player.get().findViewById(R.id.video_menu);
        assertEquals(2, menu.getAdapter().getCount());
        // The playing entry, index 1, is the one drawn with the highlight background.
        assertEquals(0xFF1E88E5, ((ColorDrawable) menu.getAdapter().getView(1, null, menu).getBackground()).getColor());
        menu.getAdapter().getView(0, null, menu).performClick();
        assertEquals(new File(storage, "Movies/a.mp4").getPath(), shadowOf(video).getVideoPath());
        // Pausing after the seek stores 4000 ms for a.mp4. A new player opened on that row after
        // the rescan resumes there.
        video.seekTo(4000);
        player.pause();

        videoPage().refresh();
        waitForScan();
        click(list(), 0);
        player = Robolectric.buildActivity(VideoPlayerActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        assertEquals(4000, ((VideoView) player.get().findViewById(R.id.video_view)).getCurrentPosition());

        // Replay clears the stored position to 0 and starts the player again at index 0.
        rowMenu(0, "Replay");
        assertEquals(0, VideoPlayerActivity.videoList.get(0).getPlayPosition());
        assertEquals(0, shadowOf(activity).getNextStartedActivity().getIntExtra("index", -1));
    }

    @Test
    public void renameKeepsTheExtension() throws Exception {
        openMovies();
        rowMenu(0, "Rename");
        // The dialog is filled with the name without its extension.
        assertEquals("a", ((EditText) dialog().findViewById(R.id.edit_text)).getText().toString());
        // A blank name and then the unchanged name are submitted, and a.mp4 is still there
        // afterwards. Typing trip then gives trip.mp4, keeping the old extension.
        rename("  ");
        rowMenu(0, "Rename");
        rename("a");
        assertTrue(new File(storage, "Movies/a.mp4").exists());
        rowMenu(0, "Rename");
        rename("trip");
        assertFalse(new File(storage, "Movies/a.mp4").exists());
        assertTrue(new File(storage, "Movies/trip.mp4").exists());
        waitForScan();
        // After the rescan, trip.mp4 sits after b.mkv at index 1.
        assertEquals(1, indexOf("trip.mp4"));
    }

    @Test
    public void renameToAnExistingNameSaysSo() throws Exception {
        // b.mp4 is added so that renaming a.mp4 to b builds b.mp4, which clashes; b.mkv alone
        // would not.
        file("Movies/b.mp4");
        videoPage().refresh();
        waitForScan();
        openMovies();
        rowMenu(indexOf("a.mp4"), "Rename");
        rename("b");
        assertEquals("A file with this name already exists", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(storage, "Movies/a.mp4").exists());
    }

    @Test
    public void deleteRemovesTheFileRecordAndRow() throws Exception {
        openMovies();
        // A record is saved first so that the delete has one to remove.
        VideoDao.save(activity, (VideoItem) list().getAdapter().getItem(0));
        rowMenu(0, "Delete");
        assertEquals("Delete a.mp4?", ((android.widget.TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The negative button is the one that confirms the deletion.
        dialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        waitForScan();
        assertFalse(new File(storage, "Movies/a.mp4").exists());
        assertEquals(1, list().getAdapter().getCount());
        VideoItem again = new VideoItem(new File(storage, "Movies").getPath(), "a.mp4", 0, null);
        VideoDao.load(activity, again);
        // Loading a fresh item for the same path leaves its id at 0, so no record was found.
        assertEquals(0, again.getId());
    }

    @Test
    public void shareSendsTheVideoFile() throws Exception {
        openMovies();
        rowMenu(0, "Share");
        // The started intent is a chooser. The send intent sits inside EXTRA_INTENT and carries
        // the file URI as its stream.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File(storage, "Movies/a.mp4")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void hideRenamesToThePrivateNameAndSavesTheRecord() throws Exception {
        openMovies();
        rowMenu(0, "Hide");
        assertEquals("Video hidden", ShadowToast.getTextOfLatestToast());
        // Hiding renames the file to the encoded private name and stores a record with that title.
        // The dot prefix keeps it out of the rescanned list.
        assertTrue(new File(storage, "Movies/.#vvuu#a.mp4").exists());
        assertEquals(".#vvuu#a.mp4", VideoDao.getPrivateVideos(activity).get(0).getTitle());
        waitForScan();
        assertEquals(1, list().getAdapter().getCount());

        // b.mkv is deleted without the page knowing, so hiding its row fails, shows the failure
        // toast and adds no record.
        new File(storage, "Movies/b.mkv").delete();
        rowMenu(0, "Hide");
        assertEquals("Hide failed", ShadowToast.getTextOfLatestToast());
        assertEquals(1, VideoDao.getPrivateVideos(activity).size());
    }

    @Test
    public void deleteSelectedRemovesTheCheckedVideos() throws Exception {
        file("Movies/f.mp4");
        videoPage().refresh();
        waitForScan();
        openMovies();
        ListView list = list();
        // A long press starts selection mode with row 0 (a.mp4) checked and swaps search for
        // delete.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        assertTrue(optionShown(R.id.action_delete));
        // Clicks now toggle rows instead of playing: f.mp4 is checked, and b.mkv is checked then
        // unchecked, which leaves a.mp4 and f.mp4.
        click(list, 2);
        click(list, 1);
        click(list, 1);
        option(R.id.action_delete);
        waitForScan();
        assertFalse(new File(storage, "Movies/a.mp4").exists());
        assertTrue(new File(storage, "Movies/b.mkv").exists());
        assertFalse(new File(storage, "Movies/f.mp4").exists());
        assertEquals(1, list().getAdapter().getCount());
        // Deleting ends selection mode so search returns, and none of the clicks above started the
        // player.
        assertTrue(optionShown(R.id.action_search));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
