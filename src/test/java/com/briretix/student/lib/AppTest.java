/*
 * Each test gets its own StubServer, started on the port the app's properties asset configures and
 * stopped when the test ends. Logins go through the real Login screen: typeLogin fills it in and
 * taps the button, waitForStarted polls for the activity that screen launches, and loginToMain
 * builds Main from that intent. All waiting goes through waitUntil, which runs the main looper
 * between checks.
 */
package com.briretix.student.lib;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.briretix.student.lib.activity.Login;
import com.briretix.student.lib.activity.Main;
import com.briretix.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the server stand-in runs in-process where assets/briretix.properties
 * points, with fresh sample data for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/briretix.properties")) {
            settings.load(in);
        }
        // Only the port of the thrift_server URL is taken, so the app reaches the stub without any
        // change to the asset.
        server = StubServer.start(new URL(settings.getProperty("thrift_server")).getPort(), "stubs/server/sample-data.json");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds (the DataService answers on its own thread). */
    protected static void waitUntil(Callable<Boolean> condition) {
        // Ten-second budget. Each round idles, checks, then sleeps 20 ms, so the condition is
        // still checked once more after the deadline has passed before the timeout fails.
        long end = System.currentTimeMillis() + 10000;
        try {
            while (true) {
                // Callbacks posted from the worker thread stay queued until the main looper is
                // idled, so this step must come before each check.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call())
                    return;
                if (System.currentTimeMillis() > end)
                    fail("timed out");
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Exceptions from the condition or from the sleep become an AssertionError. The
            // timeout's own AssertionError is not an Exception, so it passes through unwrapped.
            throw new AssertionError(e);
        }
    }

    /** The next activity the given one started, or fails after the timeout. */
    protected static Intent waitForStarted(final Activity from) {
        // A one-element array lets the anonymous class pass back the intent it found.
        final Intent[] started = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                started[0] = shadowOf(from).getNextStartedActivity();
                return started[0] != null;
            }
        });
        return started[0];
    }

    /** Launcher → Login → types the name and password → the Main that Login starts. */
    protected static Login typeLogin(String name, String password) {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.et_login_name)).setText(name);
        ((EditText) login.findViewById(R.id.et_password)).setText(password);
        login.findViewById(R.id.bt_login).performClick();
        return login;
    }

    protected static ActivityController<Main> loginToMain(String name) {
        // Every login here uses the password "123456". The started intent must name a component
        // before Main is built from it.
        Intent main = waitForStarted(typeLogin(name, "123456"));
        assertNotNull(main.getComponent());
        return Robolectric.buildActivity(Main.class, main).setup();
    }
}
