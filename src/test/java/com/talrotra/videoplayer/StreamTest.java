/*
 * Opens the network streams page with no ads and plays URLs through the page's text field and play
 * button. played() checks that the player was started and joins the first entry's path and title
 * back into a URL. The history is checked again after leaving and reopening the page, which shows
 * it was stored and not only held in the open list.
 */
package com.talrotra.videoplayer;

import android.view.View;
import android.widget.EditText;

import com.creativestudio.blueplayer.R;
import com.talrotra.videoplayer.activity.VideoPlayerActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The network streams page: play a URL, history, remove. */
public class StreamTest extends AppTest {

    @Before
    public void openThePage() throws Exception {
        server.config = "<config></config>";
        start();
        nav(R.id.nav_stream);
    }

    private void play(String url) {
        // The fragment tagged STREAM holds the URL field and the play button.
        View page = activity.getSupportFragmentManager().findFragmentByTag("STREAM").getView();
        ((EditText) page.findViewById(R.id.stream_url)).setText(url);
        page.findViewById(R.id.stream_play).performClick();
        idle();
    }

    private String played() {
        assertEquals(VideoPlayerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Joining path and title with a slash must give back the URL exactly as typed.
        return VideoPlayerActivity.videoList.get(0).getPath() + "/" + VideoPlayerActivity.videoList.get(0).getTitle();
    }

    private void reopen() {
        back();
        nav(R.id.nav_stream);
    }

    @Test
    public void playsUrlsAndKeepsThemNewestFirst() throws Exception {
        play("http://127.0.0.1/live/one.m3u8");
        assertEquals("http://127.0.0.1/live/one.m3u8", played());
        play("rtsp://camera.local/stream");
        assertEquals("rtsp://camera.local/stream", played());
        // The newest URL goes to the top of the history.
        assertTrue(row(list(), 0).startsWith("rtsp://camera.local/stream "));

        reopen();
        assertEquals(2, list().getAdapter().getCount());
        assertTrue(row(list(), 0).startsWith("rtsp://camera.local/stream "));
        assertTrue(row(list(), 1).startsWith("http://127.0.0.1/live/one.m3u8 "));
        click(list(), 1);
        assertEquals("http://127.0.0.1/live/one.m3u8", played());
    }

    @Test
    public void removeDeletesTheRecordAndRow() throws Exception {
        play("http://127.0.0.1/a.mp4");
        play("http://127.0.0.1/b.mp4");
        // Row 0 is the newest entry, b.mp4, so a.mp4 should be what remains.
        list().getChildAt(0).findViewById(R.id.remove_btn).performClick();
        assertEquals(1, list().getAdapter().getCount());
        reopen();
        assertEquals(1, list().getAdapter().getCount());
        assertTrue(row(list(), 0).startsWith("http://127.0.0.1/a.mp4 "));
    }

    @Test
    public void emptyOrNoUrlPlaysAndSavesNothing() throws Exception {
        // Each invalid input gives its own toast and starts no player.
        play("");
        assertEquals("Enter a URL", ShadowToast.getTextOfLatestToast());
        play("just words");
        assertEquals("Not a URL", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        reopen();
        // Nothing invalid was saved, so the reopened history is empty.
        assertEquals(0, list().getAdapter().getCount());
    }
}
