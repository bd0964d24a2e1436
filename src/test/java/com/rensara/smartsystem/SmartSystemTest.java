/*
 * Exercises the promotion SDK end to end against the test server, storage and Robolectric helpers
 * inherited from AppTest. Starting the app loads the config. The tests then check the app list and
 * badge callback, the floating icon, the app grid, the promotion dialog, screen ads, popups,
 * config parsing, promo jumps, the in-app browser and the alarm-driven notification. Many tests
 * call startAndLoad first, so the ads are ready and three app icons are on disk before they
 * assert. Some tests clear the SDK's static singletons with setStatic to force a fresh start, and
 * restoreSource resets sourceId after each test.
 */
package com.rensara.smartsystem;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.creativestudio.blueplayer.R;
import com.talrotra.videoplayer.AppTest;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The promotion SDK: config load, app grid, dialog, screen ad, promotions, browser, notifications. */
public class SmartSystemTest extends AppTest {

    @After
    public void restoreSource() {
        // sourceId is static SDK state. promotionDialogWhenBitOneIsClear changes it, so it is put
        // back to 101 after every test to keep that change from reaching later tests.
        SmartSystemHelper.sourceId = "101";
    }

    private Intent started() {
        // Pops the next started activity intent from the shadow application. Each call consumes
        // one intent, so a second call returns the one started after it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private String startedClass() {
        // Throws a NullPointerException when nothing was started or the started intent has no
        // component.
        return started().getComponent().getClassName();
    }

    private static ViewGroup content(Activity activity) {
        // The first child of the content frame is the root view the activity set as its content.
        return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static void touchUp(View view) {
        // A down event before the up makes a whole touch gesture at point (0, 0), for views that
        // react to touch events rather than clicks.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static View floatingIcon() {
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            View root = windows.getRootView(name);
            // Window roots of activities and dialogs are FrameLayout subclasses, so the exact
            // class check matches only a bare FrameLayout added to the window manager directly.
            if (root.getClass() == FrameLayout.class) {
                return root;
            }
        }
        throw new AssertionError("no floating icon");
    }

    private static ItemData promo(String jump, String url, String marketPackage) {
        ItemData item = new ItemData();
        item.setJumpType(jump);
        item.setUrl(url);
        item.setMarketPackage(marketPackage);
        return item;
    }

    /** Installs a launchable app, which also opens links of the scheme unless it is null. */
    private static void install(String pkg, String scheme) throws Exception {
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // The activity must be known to the shadow package manager before filters can be attached
        // to it. The launcher filter makes the package resolve as a launchable app.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, launcher);
        if (scheme != null) {
            IntentFilter links = new IntentFilter(Intent.ACTION_VIEW);
            links.addDataScheme(scheme);
            // CATEGORY_DEFAULT is required for an implicit VIEW intent to resolve to this
            // activity.
            links.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(main, links);
        }
    }

    private void startAndLoad() throws Exception {
        start();
        waitForAds();
        for (int i = 0; i < 3; i++) {
            File icon = new File(storage, "MBSTPH/" + SmartSystemHelper.md5(server.base + "/img/app" + (i + 1) + ".png"));
            // Each icon's file name is the md5 of its URL. The check is for length above zero
            // rather than existence, so a file still being written does not count.
            waitFor(() -> icon.length() > 0);
        }
    }

    /**
     * Expects the config served by the test server to give three apps, the first named Photo
     * Editor, and a welcome pref of Hello.
     */
    @Test
    public void configLoadFillsTheListsCachesAndTellsTheBadge() throws Exception {
        startAndLoad();
        assertEquals(3, SmartSystem.getInstance().getAppList().size());
        assertEquals("Photo Editor", SmartSystem.getInstance().getAppList().get(0).getName());
        assertEquals("Hello", SmartSystem.getInstance().getPref(activity, "welcome"));
        final int[] badge = {-1};
        SmartSystem.getInstance().addCallback(new BadgeListener() {
            public void onBadgeUpdated(boolean isVisible, int count) {
                badge[0] = isVisible ? count : -2;
            }
        });
        // The check runs right after addCallback with no wait, so it needs the listener to be
        // called during registration with the current count. -1 would mean it was never called,
        // and -2 would mean it was called with the badge hidden.
        assertEquals(3, badge[0]);
        assertTrue(optionShown(R.id.action_gift));
        // the floating icon shows the count, and a tap opens the app grid
        View icon = floatingIcon();
        // The floating icon is its own window of type TYPE_PHONE, outside any activity.
        assertEquals(WindowManager.LayoutParams.TYPE_PHONE, ((WindowManager.LayoutParams) icon.getLayoutParams()).type);
        assertEquals("3", find(icon, TextView.class).getText().toString());
        touchUp(icon);
        assertEquals(AppGridView.class.getName(), startedClass());

        // A truncated config must leave the earlier list of three untouched rather than clear it.
        SmartSystem.getInstance().parseConfig(activity, "<config><a id=\"9\"");
        assertEquals(3, SmartSystem.getInstance().getAppList().size());
    }

    @Test
    public void aSecondStartWithTheServerDownUsesTheCache() throws Exception {
        startAndLoad();
        // No test server listens at this address. Clearing both singletons makes start build a
        // fresh SDK whose lists can only come from what the first load cached.
        SmartSystemHelper.configUrl = "http://127.0.0.1:1/smartlist.php";
        setStatic(SmartSystem.class, "instance", null);
        setStatic(FloatWindowManager.class, "instance", null);
        start();
        waitFor(() -> optionShown(R.id.action_gift));
        assertEquals(3, SmartSystem.getInstance().getAppList().size());
    }

    @Test
    public void appGridShowsTheAppsAndATapOpensOneAndClearsItsFlag() throws Exception {
        startAndLoad();
        SmartSystem.getInstance().openAppGrid(activity);
        // The intent that openAppGrid started is fed to a real AppGridView, so the page is built
        // from the same extras.
        ActivityController<AppGridView> grid = Robolectric.buildActivity(AppGridView.class, started()).setup();
        GridView gridView = find(content(grid.get()), GridView.class);
        assertEquals(3, gridView.getAdapter().getCount());
        View cell = gridView.getAdapter().getView(0, null, gridView);
        assertEquals("Photo Editor", find(cell, TextView.class).getText().toString());
        // While the app's flag is set, the cell's inner layout has two children. After the tap it
        // has one, and the pending count drops from 3 to 2.
        assertEquals(2, ((ViewGroup) ((ViewGroup) ((ViewGroup) cell).getChildAt(0)).getChildAt(0)).getChildCount());

        gridView.performItemClick(cell, 0, 0);
        Intent web = started();
        assertEquals(Webview.class.getName(), web.getComponent().getClassName());
        assertEquals(server.base + "/app1.html", web.getStringExtra("url"));
        cell = gridView.getAdapter().getView(0, null, gridView);
        assertEquals(1, ((ViewGroup) ((ViewGroup) ((ViewGroup) cell).getChildAt(0)).getChildAt(0)).getChildCount());
        assertEquals(2, SmartSystemHelper.getPendingCount());

        // The first ImageView that find returns on the grid page is expected to close it.
        find(content(grid.get()), ImageView.class).performClick();
        assertTrue(grid.get().isFinishing());

        // with a market app, the first app's <m> link opens in it
        install("com.android.vending", "market");
        SmartSystem.getInstance().loadConfig(activity);
        // Reloading with the market app installed changes the first app's jump type to 4. The test
        // polls for that before reopening the grid.
        waitFor(() -> SmartSystem.getInstance().getAppList().get(0).getJumpType().equals("4"));
        SmartSystem.getInstance().openAppGrid(activity);
        gridView = find(content(Robolectric.buildActivity(AppGridView.class, started()).setup().get()), GridView.class);
        gridView.performItemClick(gridView.getAdapter().getView(0, null, gridView), 0, 0);
        Intent market = started();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.example.photos", market.getDataString());
        // With a market app present, the intent is pinned to that package and carries a market
        // link built from the first app's package.
        assertEquals("com.android.vending", market.getPackage());
    }

    @Test
    public void promotionDialogWhenBitOneIsClear() throws Exception {
        // Setting sourceId to 100 instead of 101 clears bit one, as the test name states, so the
        // gift option opens the promotion dialog.
        SmartSystemHelper.sourceId = "100";
        startAndLoad();
        option(R.id.action_gift);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
        assertEquals(3, list.getAdapter().getCount());
        // "111": icon, new flag, love, download and go, and the cut line; "001": no love, no download
        View first = list.getAdapter().getView(0, null, list);
        View third = list.getAdapter().getView(2, null, list);
        assertEquals(6, countImages(first));
        assertEquals(4, countImages(third));
        list.performItemClick(first, 0, 0);
        assertEquals(Webview.class.getName(), startedClass());

        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        // The second child of the dialog's root layout dismisses it.
        layout.getChildAt(1).performClick();
        assertFalse(dialog.isShowing());
    }

    /**
     * Counts this view if it is an ImageView, plus every ImageView beneath it, depth first. For
     * example, a row holding an icon and a group of two images gives 3.
     */
    private static int countImages(View view) {
        int count = view instanceof ImageView ? 1 : 0;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            count += countImages(((ViewGroup) view).getChildAt(i));
        }
        return count;
    }

    @Test
    public void screenviewShowsTheAdsInTurn() throws Exception {
        startAndLoad();
        // Built without an intent, the screen view takes its ad from the SDK loaded by
        // startAndLoad.
        ActivityController<Screenview> screen = Robolectric.buildActivity(Screenview.class).setup();
        ImageView ad = (ImageView) content(screen.get()).getChildAt(0);
        assertTrue(ad.getBackground() instanceof NinePatchDrawable);
        ad.performClick();
        // The first ad opens in the app's Webview with its URL as an extra. The second ad, shown
        // by a fresh Screenview, goes out as a VIEW intent, so successive screens move on to the
        // next ad.
        assertEquals(server.base + "/screen1.html", started().getStringExtra("url"));
        content(screen.get()).getChildAt(1).performClick();
        assertTrue(screen.get().isFinishing());

        screen = Robolectric.buildActivity(Screenview.class).setup();
        content(screen.get()).getChildAt(0).performClick();
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(server.base + "/screen2.html", view.getDataString());

        // with no external storage the ads are kept in memory, and each shows again
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setStatic(SmartSystem.class, "instance", null);
        start();
        // waitFor polls until the fresh SDK has an ad ready. The two calls after it must each
        // still return a view.
        waitFor(() -> SmartSystem.getInstance().createScreenView(activity) != null);
        assertNotNull(SmartSystem.getInstance().createScreenView(activity));
        assertNotNull(SmartSystem.getInstance().createScreenView(activity));
    }

    @Test
    public void popupCallsTheListenerOfHowItClosed() throws Exception {
        startAndLoad();
        final String[] closed = {""};
        // The three listeners append distinct words to one string, so the final text records which
        // listener ran, and in what order.
        AdListener first = d -> closed[0] += "closed ";
        AdListener second = d -> closed[0] += "tapped ";
        AdListener third = d -> closed[0] += "cancelled ";
        SmartSystem.getInstance().showPopup(activity, true, first, second, third);
        // A cancel with a third listener present must add "cancelled ". The last popup's tap adds
        // "tapped ", and the two popups in between together add only "closed ".
        ShadowDialog.getLatestDialog().cancel();
        idle();
        SmartSystem.getInstance().showPopup(activity, true, first, second, null);
        ShadowDialog.getLatestDialog().cancel();
        idle();
        SmartSystem.getInstance().showPopup(activity, true, first, second, third);
        closeAd();
        SmartSystem.getInstance().showPopup(activity, true, first, second, third);
        Dialog dialog = ShadowDialog.getLatestDialog();
        View ad = ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        touchUp(ad);
        idle();
        assertEquals("cancelled closed tapped ", closed[0]);
        assertFalse(dialog.isShowing());
        // the fourth popup shows the second ad, which jumps by a VIEW intent
        assertEquals(server.base + "/screen2.html", started().getDataString());
    }

    @Test
    public void configParserSkipsInstalledAppsAndKeepsPairs() throws Exception {
        // With com.example.photos installed, the parser skips that app, so two apps remain and the
        // second of them has id 13.
        install("com.example.photos", null);
        install("com.android.vending", "market");
        ConfigParser parser = new ConfigParser(RuntimeEnvironment.getApplication());
        // Runs ConfigParser as the handler of a plain SAX parse over the server's config text,
        // without any network load.
        javax.xml.parsers.SAXParserFactory.newInstance().newSAXParser().parse(
                new org.xml.sax.InputSource(new java.io.StringReader(server.config)), parser);
        assertEquals(2, parser.getScreenList().size());
        assertEquals(2, parser.getAppList().size());
        ItemData app = parser.getAppList().get(1);
        assertEquals("13", app.getId());
        assertEquals("7", app.getLabel());
        // Image names are the md5 of the image URL, the same names startAndLoad waits for under
        // MBSTPH.
        assertEquals(SmartSystemHelper.md5(server.base + "/img/app3.png"), app.getImageName());
        assertEquals(server.base + "/tj.php", app.getTjUrl());
        assertEquals("welcome", parser.getPrefPairs().get(0).getKey());
        // the skipped app's <m> changes no other item
        assertEquals("2", parser.getScreenList().get(1).getJumpType());
        assertEquals("3", parser.getAppList().get(0).getJumpType());
    }

    @Test
    public void screenviewWithNoConfigFinishes() throws Exception {
        // An empty config yields no ads, so Screenview finishes itself during setup.
        server.config = "<config></config>";
        start();
        assertTrue(Robolectric.buildActivity(Screenview.class).setup().get().isFinishing());
    }

    @Test
    public void openPromoFollowsTheJumpType() throws Exception {
        server.config = "<config></config>";
        Context context = start();
        // Jump type 1 opens Webview. This call, the only one passing true, is expected to set
        // FLAG_ACTIVITY_NEW_TASK.
        SmartSystemHelper.openPromo(context, promo("1", "http://127.0.0.1/p.html", ""), true);
        Intent intent = started();
        assertEquals(Webview.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Jump type 2 sends an implicit VIEW intent with no component. Jump type 3 is checked only
        // for its URL.
        SmartSystemHelper.openPromo(context, promo("2", "http://127.0.0.1/p.html", ""));
        intent = started();
        assertEquals("http://127.0.0.1/p.html", intent.getDataString());
        assertEquals(null, intent.getComponent());
        SmartSystemHelper.openPromo(context, promo("3", "http://127.0.0.1/q.html", ""));
        assertEquals("http://127.0.0.1/q.html", started().getDataString());
        // The market package is not installed in this test, so unlike the grid test, the intent
        // carries the market URL but no package.
        SmartSystemHelper.openPromo(context, promo("4", "market://details?id=a.b", "com.android.vending"));
        intent = started();
        assertEquals("market://details?id=a.b", intent.getDataString());
        assertEquals(null, intent.getPackage());
    }

    @Test
    public void webviewLoadsFollowsLinksAndItsButtonsWork() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Webview.class).putExtra("url", "http://127.0.0.1/a.html");
        Webview page = Robolectric.buildActivity(Webview.class, intent).setup().get();
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        assertEquals("http://127.0.0.1/a.html", shadowOf(web).getLastLoadedUrl());
        // The sibling next to the WebView is the loading indicator. onPageFinished hides it, and
        // loading a new link shows it again.
        View loading = ((ViewGroup) web.getParent()).getChildAt(1);
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1/a.html");
        assertEquals(View.INVISIBLE, loading.getVisibility());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/b.html");
        assertEquals("http://127.0.0.1/b.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, loading.getVisibility());
        // A link with mbapp_jump=2 is not loaded in the page. It is started as an outside activity
        // with the same URL.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/c.html?mbapp_jump=2");
        assertEquals("http://127.0.0.1/c.html?mbapp_jump=2", shadowOf(page).getNextStartedActivity().getDataString());
        // with no system browser, the external-browser link opens in any app that views it
        install("com.example.browser", "http");
        // checkActivities makes startActivity fail for intents that nothing resolves, so the
        // jump=3 link can only go to the installed http handler.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://127.0.0.1/d.html?mbapp_jump=3");
        assertEquals(null, shadowOf(page).getNextStartedActivity().getComponent());

        // The bar below the web view's container holds back at child 0, reload at child 2 and
        // close at child 3. setCanGoBack lets the back touch reach goBack.
        ViewGroup bar = (ViewGroup) ((ViewGroup) web.getParent().getParent()).getChildAt(1);
        shadowOf(web).setCanGoBack(true);
        touchUp(bar.getChildAt(0));
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        touchUp(bar.getChildAt(2));
        assertEquals(1, shadowOf(web).getReloadInvocations());
        touchUp(bar.getChildAt(3));
        assertTrue(page.isFinishing());
    }

    @Test
    public void alarmStartsTheServiceWhichPostsTheNotificationThatOpensThePromotion() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The boot action both schedules an alarm and starts MBSTPHService directly.
        new MBSTPHReceiver().onReceive(context, new Intent(SmartSystemHelper.actionHboot));
        assertTrue(shadowOf((android.app.AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm() != null);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(MBSTPHService.class.getName(), service.getComponent().getClassName());

        Robolectric.buildService(MBSTPHService.class, service).create().startCommand(0, 1);
        File icon = new File(storage, "MBSTPH/" + SmartSystemHelper.md5(server.base + "/img/note1.png"));
        // The service first downloads the note icon. No notification exists until the main looper
        // is advanced 170 seconds, so posting is delayed on that looper.
        waitFor(() -> icon.length() > 0);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(170));

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Daily tips", notification.tickerText.toString());
        assertEquals(R.layout.mbappss_mbstph, notification.contentView.getLayoutId());
        // The notification uses a custom layout. Applying it to real views shows the title and a
        // description with its line break kept.
        View shown = notification.contentView.apply(context, null);
        assertEquals("Daily tips", ((TextView) shown.findViewById(R.id.mbstph_title)).getText().toString());
        assertEquals("Read\ntoday", ((TextView) shown.findViewById(R.id.mbstph_desc)).getText().toString());

        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SmartSystemHelper.actionMbstph, tap.getAction());
        // A tap is replayed by giving the pending intent's saved intent to the receiver, which
        // opens the note's page in Webview.
        new MBSTPHReceiver().onReceive(context, tap);
        Intent web = started();
        assertEquals(Webview.class.getName(), web.getComponent().getClassName());
        assertEquals(server.base + "/note1.html", web.getStringExtra("url"));
    }
}
