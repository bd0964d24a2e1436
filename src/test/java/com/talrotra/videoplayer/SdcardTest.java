/*
 * Opens the SD card page with no ads over a Movies folder holding a video, a text file and a video
 * nested in Trips/Day1, and taps rows by their first word. At the top level, row 0 is the
 * third-party explorer entry; inside a folder, row 0 is the ".." parent row, with folders listed
 * before files. Only video files start the player, which gets the folder as its path and the file
 * name as its title.
 */
package com.talrotra.videoplayer;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.creativestudio.blueplayer.R;
import com.talrotra.videoplayer.activity.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The SD card page: browse, play, third-party explorer. */
public class SdcardTest extends AppTest {

    @Before
    public void openThePage() throws Exception {
        server.config = "<config></config>";
        file("Movies/a.mp4");
        file("Movies/readme.txt");
        file("Movies/Trips/Day1/b.mp4");
        start();
        nav(R.id.nav_sdcard);
    }

    private void tap(String name) {
        click(list(), indexOf(name));
    }

    @Test
    public void browsesDownAndUpByTheParentRowAndBack() throws Exception {
        // The explorer row comes first, ahead of the storage folders.
        assertEquals("Other apps Third-party explorer", row(list(), 0));
        tap("Movies");
        assertEquals("..", row(list(), 0));
        assertTrue(row(list(), 1).startsWith("Trips (1)"));
        // Files show a yyyy-MM-dd date and their size; readme.txt holds its own 17-character path,
        // hence 17 B.
        assertTrue(row(list(), 3).matches("readme.txt \\d{4}-\\d\\d-\\d\\d 17 B"));
        tap("Trips");
        tap("Day1");
        assertTrue(row(list(), 1).startsWith("b.mp4 "));
        tap("..");
        assertTrue(row(list(), 1).startsWith("Day1 "));
        // Back climbs one folder at a time, and only leaves the page once it is at the top.
        back();
        assertTrue(row(list(), 1).startsWith("Trips "));
        back();
        assertEquals("Other apps Third-party explorer", row(list(), 0));
        assertEquals("SD card", title());
        back();
        assertEquals("Video Player", title());
    }

    @Test
    public void playsVideosOnly() throws Exception {
        tap("Movies");
        tap("readme.txt");
        // Tapping a file that is not a video starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        tap("a.mp4");
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(new File(storage, "Movies").getPath(), VideoPlayerActivity.videoList.get(0).getPath());
        assertEquals("a.mp4", VideoPlayerActivity.videoList.get(0).getTitle());
    }

    @Test
    public void explorerRowPlaysThePickedVideo() throws Exception {
        click(list(), 0);
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("video/*", pick.getType());
        // The picked content URI is split at its last slash: the part before it becomes the path,
        // and the id 7 becomes the title.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/video/media/7")));
        idle();
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("content://media/external/video/media", VideoPlayerActivity.videoList.get(0).getPath());
        assertEquals("7", VideoPlayerActivity.videoList.get(0).getTitle());
    }
}
