/*
 * Drives MainActivity through AppTest's helpers: every test starts it against the PromoServer,
 * either with the server's default config, where screen ads get cached, or with an empty config,
 * where none are. The tests then check titles, drawer state, dialogs, toasts, started intents and
 * the back stack. Once ads are cached, a drawer choice and a back on the video page each show an
 * ad dialog, and the page only changes after closeAd dismisses it.
 */
package com.talrotra.videoplayer;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.creativestudio.blueplayer.R;
import com.rensara.smartsystem.AppGridView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen: start, drawer, lottery, gift, forget password and back. */
public class MainActivityTest extends AppTest {

    @Test
    public void startShowsTheVideoPageAndAsksForStorage() throws Exception {
        // Written before start() so the first scan has a file; denying the permission makes the
        // activity ask for it with request code 100.
        file("Movies/a.mp4");
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        start();
        assertEquals("Video Player", title());
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(GravityCompat.START));
        assertEquals(View.GONE, activity.findViewById(R.id.lottery_layout).getVisibility());
        // The lottery layout starts hidden, and the permission request carries code 100, the code
        // fed back below.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Robolectric shows no system permission dialog, so the result is handed to the activity
        // directly; a denial only shows a toast.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Read SdCard Denied", ShadowToast.getTextOfLatestToast());

        // The list shows folders, so the count of 2 below means both Movies and this Camera folder
        // were found, including the one written after start.
        file("Camera/b.mp4");
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // The grant starts a scan at once, so the page is busy even before any idle.
        assertTrue(videoPage().isBusy());
        waitFor(() -> list().getAdapter().getCount() == 2);
    }

    @Test
    public void drawerPagesOpenAfterTheAd() throws Exception {
        start();
        waitForAds();
        // With ads cached, the drawer choice first shows an ad, and the title stays unchanged
        // until closeAd.
        nav(R.id.nav_private);
        assertEquals("Video Player", title());
        closeAd();
        assertEquals("Private videos", title());
        nav(R.id.nav_sdcard);
        closeAd();
        assertEquals("SD card", title());
        nav(R.id.nav_stream);
        closeAd();
        assertEquals("Network streams", title());
        // Three pages opened in turn leave one back stack entry, not three; choosing Video Player
        // pops it back to 0.
        assertEquals(1, activity.getSupportFragmentManager().getBackStackEntryCount());
        nav(R.id.nav_video);
        closeAd();
        assertEquals("Video Player", title());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void drawerPagesOpenAtOnceWithNoAd() throws Exception {
        // An empty config leaves the app with no promotions: no ad dialog comes up, and the gift
        // option stays hidden.
        server.config = "<config></config>";
        start();
        nav(R.id.nav_stream);
        assertEquals("Network streams", title());
        assertNull(ShadowDialog.getLatestDialog());
        assertFalse(optionShown(R.id.action_gift));
    }

    @Test
    public void shareSendsTheAppLink() throws Exception {
        start();
        nav(R.id.nav_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Only the end of the shared text is checked: it must end with the app's package id as the
        // id query.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=com.creativestudio.blueplayer"));
    }

    @Test
    public void dualSpaceDialogOpensTheMarketOnGoOnly() throws Exception {
        // Registering a resolver for this market link gives the package manager an app to open it
        // with.
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.creativestudio.combinespace"));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new android.content.pm.ActivityInfo();
        info.activityInfo.packageName = "com.android.vending";
        info.activityInfo.name = "Store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(market, info);
        start();
        nav(R.id.nav_vip);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
        // The negative button only closes the dialog; the positive one below starts the market
        // link.
        assertNull(shadowOf(activity).getNextStartedActivity());

        nav(R.id.nav_vip);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void lotteryShowsThreeSecondsThenTheAd() throws Exception {
        start();
        waitForAds();
        option(R.id.action_lottery);
        View lottery = activity.findViewById(R.id.lottery_layout);
        assertEquals(View.VISIBLE, lottery.getVisibility());
        // Moving the main looper's clock on by three seconds runs the lottery's delayed step: the
        // layout hides and the ad dialog shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, lottery.getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lotteryWithNoAdSaysSo() throws Exception {
        server.config = "<config></config>";
        start();
        option(R.id.action_lottery);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // With no ad, the same three seconds end in this toast instead.
        assertEquals("No Resource, try later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void giftShowsWithPromotionsAndOpensTheAppGrid() throws Exception {
        start();
        // The gift option appears only after the promotions have loaded, so a plain check right
        // after start could run too early.
        waitFor(() -> optionShown(R.id.action_gift));
        option(R.id.action_gift);
        assertEquals(AppGridView.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void forgetPasswordShowsTheResetHint() throws Exception {
        server.config = "<config></config>";
        start();
        nav(R.id.nav_private);
        assertTrue(optionShown(R.id.action_forget_password));
        option(R.id.action_forget_password);
        // The hint is searched for in the text of the whole window, so the check does not depend
        // on which view shows it.
        assertTrue(texts(activity.getWindow().getDecorView()).contains("Reinstall the app to reset the password"));
    }

    @Test
    public void backClosesTheDrawerThenThePageThenExits() throws Exception {
        start();
        waitForAds();
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so it is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        back();
        // the drawer slides shut as frames are drawn: one frame after the slide's time ends it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // No frames are drawn here, so the slide is advanced by hand once its time has passed.
        drawer.computeScroll();
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Closing the drawer with back shows no ad.
        assertNull(ShadowDialog.getLatestDialog());

        nav(R.id.nav_sdcard);
        closeAd();
        // Back from a drawer page pops the back stack to the video page, and no ad shows.
        back();
        assertEquals("Video Player", title());
        assertEquals(0, activity.getSupportFragmentManager().getBackStackEntryCount());

        // Back on the video page brings two ad dialogs in turn; once both are closed, the activity
        // shows Exiting… on the lottery layout and exits within 1.5 seconds of looper time.
        back();
        closeAd();
        closeAd();
        TextView loading = (TextView) activity.findViewById(R.id.loading_text);
        assertEquals("Exiting…", loading.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lottery_layout).getVisibility());
        assertExits(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500)));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithNoAdExitsAtOnce() throws Exception {
        server.config = "<config></config>";
        start();
        // With no ad, the first back on the video page exits at once, with no looper time needed.
        assertExits(this::back);
        assertTrue(activity.isFinishing());
    }
}
