package com.talrotra.videoplayer;

import android.Manifest;
import android.os.Environment;
import android.os.Looper;

import com.rensara.smartsystem.SmartSystemHelper;
import com.talrotra.videoplayer.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

import promoserver.PromoServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the tests: external storage mounted and granted, the promotion stand-in on
 * 127.0.0.1 with the SDK pointed at it, the SDK's and the app's singletons fresh for each test.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    protected PromoServer server;
    protected File storage;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void setUpHost() throws Exception {
        for (String name : new String[]{"com.rensara.smartsystem.SmartSystem", "com.rensara.smartsystem.FloatWindowManager",
                "com.rensara.smartsystem.PromoPanelManager", "com.rensara.smartsystem.PromoManager"}) {
            setStatic(Class.forName(name), "instance", null);
        }
        setStatic(Class.forName("com.talrotra.videoplayer.util.VideoDao"), "helper", null);
        setStatic(SmartSystemHelper.class, "pendingCount", 0);
        ((Map<?, ?>) getStatic(SmartSystemHelper.class, "clickIdMap")).clear();
        server = new PromoServer(0).start();
        SmartSystemHelper.configUrl = server.base + "/smartlist.php";
        SmartSystemHelper.plistUrl = server.base + "/mbstph.php";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        storage = Environment.getExternalStorageDirectory();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    protected static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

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
        for (int i = 0; i < 1000 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.call());
    }

    protected MainActivity start() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }
}
