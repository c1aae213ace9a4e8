package com.valnevik.yifa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.loopj.android.http.RequestParams;
import com.valnevik.yifa.net.core.entity.JsonEntity;
import com.valnevik.yifa.net.core.listener.RequestListener;
import com.valnevik.yifa.net.core.request.Requester;
import com.valnevik.yifa.ui.activity.LoginActivity;
import com.valnevik.yifa.ui.activity.MainActivity;
import com.valnevik.yifa.util.AppInfoUtil;
import com.valnevik.yifa.util.Constants;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Test helper: the stand-in server in its own process on this machine, waiting on the app's
 * asynchronous requests, calling the server as the app does, taking the next started screen, and
 * logging in through LoginActivity.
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

    /** Takes the screen the activity started (it must be of the given class) and builds it. */
    public static <A extends Activity> A next(Activity from, Class<A> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Any answer of the server, Value and Tag kept as JSON. */
    public static class Answer extends JsonEntity {
        public boolean HasError;
        public Object Information;
        public Object Value;
        public Object Tag;
    }

    /** One request as the app sends it (after login), parsed into the given class once it arrives. */
    public static <T extends JsonEntity> T call(String method, String type, String body, String param, Class<T> cls) {
        RequestParams params = new RequestParams();
        params.put("DataTypeName", type);
        params.put("Body", body);
        params.put("Param", param);
        params.put("PageInfo", "");
        params.put("Token", AppInfoUtil.getToken());
        AtomicReference<T> got = new AtomicReference<>();
        Requester.post(Constants.CUrl.BASE_URL + "/" + method, params, cls, new RequestListener<T>() {
            @Override
            public void onSuccess(T entity) {
                got.set(entity);
            }
        });
        await(() -> got.get() != null);
        return got.get();
    }

    /** One request that must not fail; returns the whole answer (HasError, Information, Value, Tag...) as JSON. */
    public static JSONObject call(String method, String type, String body, String param) {
        Answer answer = call(method, type, body, param, Answer.class);
        assertFalse(String.valueOf(answer.Information), answer.HasError);
        return (JSONObject) JSON.toJSON(answer);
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
