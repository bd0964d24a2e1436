/*
 * Base class for the Robolectric tests of the app. Before each test it uses reflection to clear
 * the static singletons of the promotion SDK and the video database, starts a PromoServer and
 * points SmartSystemHelper's two URLs at it, and mounts external storage with write access
 * granted; after each test it stops the server. Subclasses call start() to build MainActivity and
 * wait for its storage scan, then drive the UI through helpers. Each helper that clicks or types
 * idles the main looper afterwards, so posted work runs before the next assertion, while waitFor
 * polls for work done on other threads.
 */
package com.talrotra.videoplayer;

import android.Manifest;
import android.app.Dialog;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.creativestudio.blueplayer.R;

import com.rensara.smartsystem.SmartSystemHelper;
import com.talrotra.videoplayer.activity.MainActivity;
import com.talrotra.videoplayer.fragment.VideoListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import promoserver.PromoServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: external storage mounted and granted, the promotion stand-in on
 * 127.0.0.1 with the SDK pointed at it, the SDK's and the app's singletons fresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    /**
     * Started fresh in setUpHost and stopped in stopServer; tests set its config field before
     * start() to change what the app receives from it.
     */
    protected PromoServer server;
    /**
     * Robolectric's external storage directory; file() and the tests resolve their relative paths
     * against it.
     */
    protected File storage;
    /**
     * Set only by start(), so any helper that reads the activity needs start() to have run first.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpHost() throws Exception {
        // Nulling each class's static instance makes the next use build a new one, so state from
        // an earlier test in the same JVM does not carry over; a wrong class name makes
        // Class.forName throw.
        for (String name : new String[]{"com.rensara.smartsystem.SmartSystem", "com.rensara.smartsystem.FloatWindowManager",
                "com.rensara.smartsystem.PromoPanelManager", "com.rensara.smartsystem.PromoManager"}) {
            setStatic(Class.forName(name), "instance", null);
        }
        // The old helper is closed before its reference is dropped, so the previous test's
        // database connection is not left open.
        Class<?> dao = Class.forName("com.talrotra.videoplayer.util.VideoDao");
        if (getStatic(dao, "helper") != null) {
            ((SQLiteOpenHelper) getStatic(dao, "helper")).close();
        }
        setStatic(dao, "helper", null);
        // These statics are reset along with the singletons, so the counter and map start empty in
        // each test.
        setStatic(SmartSystemHelper.class, "pendingCount", 0);
        ((Map<?, ?>) getStatic(SmartSystemHelper.class, "clickIdMap")).clear();
        // The server has to be running before its base address is read, and both URLs have to be
        // set before start() so that the app's first requests reach this server.
        server = new PromoServer(0).start();
        SmartSystemHelper.configUrl = server.base + "/smartlist.php";
        SmartSystemHelper.plistUrl = server.base + "/mbstph.php";
        // Storage is marked mounted and the permission granted before any activity starts, so the
        // first scan sees files written by file().
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * getDeclaredField finds only fields declared on this exact class, not inherited ones;
     * setAccessible lifts private access, and a missing name throws NoSuchFieldException.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Same lookup as setStatic, but returns the static field's current value.
     */
    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /**
     * Creates missing parent folders and writes the relative path itself as the content, e.g.
     * "Movies/readme.txt" holds those 17 characters, the 17 B that the SD card test expects.
     */
    protected File file(String relative) throws IOException {
        File file = new File(storage, relative);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(relative.getBytes());
        out.close();
        return file;
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 1000 rounds of an idle plus a 10 ms sleep make the ten seconds; the sleep gives
        // background threads time, and the loop ends early once the condition holds.
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A last idle and check; if the condition still fails, the assertion fails the test
        // without a message.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts MainActivity and waits for its first scan of external storage. */
    protected MainActivity start() throws Exception {
        // setup() takes the activity through create, start and resume and makes it visible; the
        // wait then covers the scan that the video page begins.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        waitFor(() -> !videoPage().isBusy());
        return activity;
    }

    /** Waits until the stand-in's two screen ads are cached. */
    protected void waitForAds() throws Exception {
        // Ready means exactly two files in the md5-named folder, each of which decodes as a
        // bitmap, so a file that is not yet fully written does not count.
        File cache = new File(storage, "MBSTGO/" + SmartSystemHelper.md5("com.creativestudio.blueplayer"));
        waitFor(() -> cache.list() != null && cache.list().length == 2
                && BitmapFactory.decodeFile(cache.listFiles()[0].getPath()) != null
                && BitmapFactory.decodeFile(cache.listFiles()[1].getPath()) != null);
    }

    protected VideoListFragment videoPage() {
        // Looked up by the tag VIDEO, so this is null until start() has added the page.
        return (VideoListFragment) activity.getSupportFragmentManager().findFragmentByTag("VIDEO");
    }

    /** The visible page's list. */
    protected ListView list() {
        // Walks the fragments from the last added back towards the first and takes the first one
        // with a view, so a page pushed on top wins over the video page beneath.
        List<Fragment> pages = activity.getSupportFragmentManager().getFragments();
        for (int i = pages.size() - 1; ; i--) {
            if (pages.get(i).getView() != null) {
                return (ListView) pages.get(i).getView().findViewById(R.id.list_view);
            }
        }
    }

    /** The texts of row i of the list. */
    protected static String row(ListView list, int i) {
        // The row is built fresh from the adapter instead of read from the on-screen child, so
        // rows outside the screen can be read too; runs of spaces become one and the end is
        // trimmed, e.g. "Movies " and "2 Videos " give "Movies 2 Videos".
        return texts(list.getAdapter().getView(i, null, list)).replaceAll(" +", " ").trim();
    }

    /** The index of the visible list's row whose first word is this name. */
    protected int indexOf(String name) {
        for (int i = 0; i < list().getAdapter().getCount(); i++) {
            // The space added on both sides matches whole first words only: name "a" does not
            // match "a.mp4 …", and a row that is just ".." still matches "..".
            if ((row(list(), i) + " ").startsWith(name + " ")) {
                return i;
            }
        }
        throw new AssertionError("no row " + name);
    }

    /**
     * Depth first, in child order, it joins the text of every TextView (EditText and Button
     * included), each followed by a space; other leaf views add nothing.
     */
    protected static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + " ";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }

    protected void click(ListView list, int i) {
        // A freshly built row view is passed instead of the list's child, and the position doubles
        // as the id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle();
    }

    protected String title() {
        return String.valueOf(((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
    }

    /**
     * Runs the drawer menu item's action as a tap would, without the drawer having to be open.
     */
    protected void nav(int id) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    protected void option(int id) {
        // Robolectric's shadow calls the activity's options item handling as if the item had been
        // tapped.
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    protected boolean optionShown(int id) {
        // The id must be in the toolbar's current menu, or findItem gives null.
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id).isVisible();
    }

    protected void back() {
        // Only a key-down event is sent, straight to the activity's onKeyDown, so everything back
        // does here goes through that method.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /** Opens the menu of row i of the visible list and taps the item. */
    protected void rowMenu(int i, String item) {
        // getChildAt counts on-screen children, which match adapter positions only while the list
        // is scrolled to the top; the idle lets the popup open before popupItem looks for it.
        list().getChildAt(i).findViewById(R.id.more_btn).performClick();
        idle();
        popupItem(item);
    }

    protected static AlertDialog dialog() {
        // The latest dialog shown in this test; the cast fails if it is not a support AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types the name into the open rename dialog and confirms it. */
    protected static void rename(String name) {
        ((EditText) dialog().findViewById(R.id.edit_text)).setText(name);
        // The rename dialog accepts through its negative button.
        dialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Closes the open screen ad dialog with its close button. */
    protected static void closeAd() {
        // Fails at once when the latest dialog is already closed, so a missing ad shows up here.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
        // The close control is found by position, as the second child of the first child of the
        // content view, so this depends on the child order of the ad layout.
        idle();
    }

    /** Taps the item of the open popup menu with this title. */
    protected static void popupItem(String title) {
        // A popup menu has its own window, outside the activity's view tree, so the root view of
        // every window is searched.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            // Only the first ListView found depth first in each window is checked, and its items
            // must be MenuItems to match.
            ListView list = find(windows.getRootView(name), ListView.class);
            for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof MenuItem && title.equals(String.valueOf(((MenuItem) item).getTitle()))) {
                    // Clicked by position with no view, which is enough for the popup's item click
                    // handling.
                    list.performItemClick(null, i, i);
                    idle();
                    return;
                }
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    protected static <T extends View> T find(View view, Class<T> type) {
        // Returns the view itself when it has the type, otherwise the first match among its
        // children in order, depth first; null when there is none.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the action, which must end the app with System.exit. */
    protected static void assertExits(Runnable action) {
        // Every permission check is allowed, but System.exit becomes a SecurityException, so the
        // app's exit does not end the JVM that runs the tests.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit");
            }
        });
        try {
            action.run();
            // Reached only when the action returned; AssertionError is not a SecurityException, so
            // it gets past the catch.
            throw new AssertionError("the app did not exit");
        } catch (SecurityException e) {
            // Checking the message keeps any other SecurityException the app throws from passing
            // as an exit.
            assertEquals("exit", e.getMessage());
        } finally {
            // Removed in finally, so later tests run without it whether the action exited,
            // returned or failed.
            System.setSecurityManager(null);
        }
    }
}
