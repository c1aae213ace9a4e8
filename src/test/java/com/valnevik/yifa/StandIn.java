package com.valnevik.yifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.valnevik.yifa.ui.activity.LoginActivity;
import com.valnevik.yifa.ui.activity.MainActivity;
import com.valnevik.yifa.util.Constants;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the stand-in server in its own process on this machine, waiting on the app's
 * asynchronous requests, and logging in through LoginActivity.
 */
public final class StandIn {

    private static Process process;
    private static int port;

    private StandIn() {
    }

    /** Starts a fresh server with the seed data; the app's demo and key-code addresses point at it. */
    public static synchronized int start() throws Exception {
        stop();
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "server.StandInServer", "0")
                .redirectErrorStream(true).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = reader.readLine()) != null && !line.startsWith("listening on ")) {
            System.out.println(line);
        }
        assertTrue("stand-in server did not start", line != null);
        port = Integer.parseInt(line.substring("listening on ".length()).trim());
        Thread drain = new Thread(() -> {
            try {
                while (reader.readLine() != null) {
                    // keep the pipe open
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        return port;
    }

    /** Points the app's demo and key-code addresses at the server (once the app exists). */
    public static void pointApp() {
        Constants.CUrl.EXPERIENCE_URL = "http://127.0.0.1:" + port + "/373/yifa.asmx";
        Constants.CUrl.PHONE_USER_INFO_URL = "http://127.0.0.1:" + port + "/yifa.asmx";
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }

    /** Runs the main looper until the condition holds (the app's HTTP answers arrive on it). */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.performClick());
    }

    /** Logs in as the seeded administrator with the key code and returns the home screen that opens. */
    public static MainActivity login() {
        pointApp();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.etKeyCode, "YIFA-373");
        click(login, R.id.btnKeyCode);
        await(() -> ((EditText) login.findViewById(R.id.etPort)).getText().length() > 0);
        type(login, R.id.etUserName, "admin");
        type(login, R.id.etPassword, "123456");
        click(login, R.id.btnLogin);
        await(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }
}
