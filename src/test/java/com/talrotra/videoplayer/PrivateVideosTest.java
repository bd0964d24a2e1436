/*
 * Tests the private page after setup has hidden two of three videos. Setup opens the Movies folder
 * row and hides row 0 twice, first a.mp4 and then b.mp4, since the list moves up after each hide,
 * then goes back to the folder list. Each test then opens the page from the drawer and works its
 * password prompt, and checks the list, the files on storage, VideoDao's records and the toasts. A
 * hidden file stays in its folder with .#vvuu# put before its name, and the page's rows show the
 * name without it.
 */
package com.talrotra.videoplayer;

import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.creativestudio.blueplayer.R;
import com.talrotra.videoplayer.activity.VideoPlayerActivity;
import com.talrotra.videoplayer.util.VideoDao;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The private page: password, list, play, rename, unhide, delete, change password. */
public class PrivateVideosTest extends AppTest {

    @Before
    public void hideTwoVideos() throws Exception {
        // The empty config keeps ad dialogs from standing between a drawer choice and the page.
        server.config = "<config></config>";
        file("Movies/a.mp4");
        file("Movies/b.mp4");
        file("Movies/c.mp4");
        start();
        click(list(), 0);
        rowMenu(0, "Hide");
        // Each hide makes the video page busy; the next row menu waits until it is done, so that
        // row 0 is the next video.
        waitFor(() -> !videoPage().isBusy());
        rowMenu(0, "Hide");
        waitFor(() -> !videoPage().isBusy());
        // Returns from the folder to the folder list through the page's own back handling, without
        // any key event.
        videoPage().handleBack();
    }

    private View page() {
        // Null until the drawer has opened the PRIVATE page.
        return activity.getSupportFragmentManager().findFragmentByTag("PRIVATE").getView();
    }

    private void enter(String password) {
        ((EditText) page().findViewById(R.id.password)).setText(password);
        page().findViewById(R.id.password_ok).performClick();
        idle();
    }

    /**
     * No password exists yet in a fresh test, so whatever is entered here becomes the password.
     */
    private void open(String password) {
        nav(R.id.nav_private);
        enter(password);
    }

    private void changePassword(String oldPassword, String newPassword) {
        option(R.id.action_change_password);
        ((EditText) dialog().findViewById(R.id.old_password)).setText(oldPassword);
        ((EditText) dialog().findViewById(R.id.new_password)).setText(newPassword);
        dialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void firstVisitSetsThePasswordLaterVisitsAskForIt() throws Exception {
        nav(R.id.nav_private);
        assertTrue(optionShown(R.id.action_change_password));
        assertEquals("Set a password for private videos", ((TextView) page().findViewById(R.id.password_prompt)).getText().toString());
        // An empty password is refused with a toast, and no password is set.
        enter("");
        assertEquals("The password is empty", ShadowToast.getTextOfLatestToast());
        enter("1234");
        assertEquals(2, list().getAdapter().getCount());
        assertTrue(row(list(), 0).startsWith("a.mp4 "));
        back();

        nav(R.id.nav_private);
        assertEquals("Enter your password", ((TextView) page().findViewById(R.id.password_prompt)).getText().toString());
        enter("12345");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        // A wrong password keeps the list hidden.
        assertEquals(View.GONE, list().getVisibility());
        enter("1234");
        assertEquals(View.VISIBLE, list().getVisibility());
        assertEquals("b.mp4", row(list(), 1).split(" ")[0]);
    }

    @Test
    public void replayPlaysThePrivateListFromZero() throws Exception {
        open("1");
        rowMenu(1, "Replay");
        assertEquals(1, shadowOf(activity).getNextStartedActivity().getIntExtra("index", -1));
        // The player's list keeps the private file name with its prefix and has the play position
        // reset to 0.
        assertEquals(".#vvuu#b.mp4", VideoPlayerActivity.videoList.get(1).getTitle());
        assertEquals(0, VideoPlayerActivity.videoList.get(1).getPlayPosition());
    }

    @Test
    public void renameKeepsThePrivateName() throws Exception {
        open("1");
        rowMenu(0, "Rename");
        // The box starts with the name without its prefix and extension: "a" for .#vvuu#a.mp4.
        assertEquals("a", ((EditText) dialog().findViewById(R.id.edit_text)).getText().toString());
        rename("");
        rowMenu(0, "Rename");
        rename("trip");
        // The new name keeps the private prefix and the old extension, so trip becomes
        // .#vvuu#trip.mp4.
        assertTrue(new File(storage, "Movies/.#vvuu#trip.mp4").exists());
        assertTrue(row(list(), 0).startsWith("trip.mp4 "));
        // The DAO's order differs from the page's: the renamed video is row 0 on the page but
        // index 1 here.
        assertEquals(".#vvuu#trip.mp4", VideoDao.getPrivateVideos(activity).get(1).getTitle());
    }

    @Test
    public void unhideReturnsTheVideoToTheList() throws Exception {
        open("1");
        rowMenu(0, "Unhide");
        assertTrue(new File(storage, "Movies/a.mp4").exists());
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(1, VideoDao.getPrivateVideos(activity).size());
        waitFor(() -> !videoPage().isBusy());
        back();
        // After unhide, Movies holds c.mp4 and a.mp4 again, so its row reads 2 Videos.
        assertEquals("Movies 2 Videos", row(list(), 0));

        nav(R.id.nav_private);
        enter("1");
        // With the hidden file deleted behind the page's back, unhide has nothing to move and
        // reports failure.
        new File(storage, "Movies/.#vvuu#b.mp4").delete();
        rowMenu(0, "Unhide");
        assertEquals("Unhide failed", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteRemovesTheFileRecordAndRow() throws Exception {
        open("1");
        rowMenu(0, "Delete");
        assertEquals("Delete a.mp4?", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // The delete dialog confirms through its negative button.
        dialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(new File(storage, "Movies/.#vvuu#a.mp4").exists());
        assertEquals(1, list().getAdapter().getCount());
        assertEquals(1, VideoDao.getPrivateVideos(activity).size());
    }

    @Test
    public void changePasswordNeedsTheOldOne() throws Exception {
        open("1");
        changePassword("2", "3");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        changePassword("1", "3");
        assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
        back();
        open("1");
        // After the change, the old password no longer shows the list.
        assertEquals(View.GONE, list().getVisibility());
        enter("3");
        assertEquals(View.VISIBLE, list().getVisibility());
    }
}
