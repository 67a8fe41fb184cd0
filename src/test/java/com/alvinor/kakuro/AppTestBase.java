package com.alvinor.kakuro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.alvinor.kakuro.server.GameServerStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Runs the game-server stand-in on the port of the kakuro.server setting for each test class,
 * and lets the main looper run while the app waits on the network or a background task.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static GameServerStandIn server;
    private static HttpServer replacement;

    @BeforeClass
    public static void startServer() {
        server = new GameServerStandIn(URI.create(System.getProperty("kakuro.server")).getPort());
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * The activities of a test stay alive in the sandbox, and AppCompat recreates every live one
     * when a later test's MainActivity sets the night mode: forget them.
     */
    @After
    public void forgetActivities() throws Exception {
        Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        delegates.setAccessible(true);
        ((Collection<?>) delegates.get(null)).clear();
    }

    /** Stops the server that replaceServer put in and starts the stand-in again. */
    @After
    public void restoreServer() {
        if (replacement != null) {
            replacement.stop(0);
            replacement = null;
            server.start();
        }
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the main menu, which creates the user and stores the first levels. */
    static MainActivity startMain() {
        return start(Robolectric.buildActivity(MainActivity.class));
    }

    /** Starts the given main menu and waits until it replaces the splash. */
    static MainActivity start(ActivityController<MainActivity> controller) {
        MainActivity main = controller.setup().get();
        waitFor(() -> main.findViewById(R.id.topAppBar) != null);
        return main;
    }

    /** Draws the activity's window into a PNG file (under @GraphicsMode NATIVE) and returns it. */
    static File savePng(Activity activity, String path) throws IOException {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(path).getAbsoluteFile();
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png;
    }

    /**
     * Stops the stand-in and puts in its place a server that answers every request with this
     * status and body once the gate is open, until the test ends.
     */
    static void replaceServer(int status, String body, CountDownLatch gate) throws IOException {
        server.stop();
        replacement = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                URI.create(System.getProperty("kakuro.server")).getPort()), 0);
        replacement.createContext("/", exchange -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        replacement.start();
    }
}
