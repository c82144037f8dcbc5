/*
 * Sets the ground for each Robolectric test: the game server runs on GameServer.PORT, and
 * UserManager starts from an empty UserInfo. loginAsQq builds a logged-in user from two server
 * calls. launch, follow, toast and waitFor let tests drive activities, take the intents those
 * activities start, and wait for replies that come on OkHttp's threads.
 */
package com.priratra.mozhao;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.server.GameServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's job tests: the game server stand-in on the address the manifest names, a fresh
 * guest user, and the host's part of running screens (launching, following, waiting for replies).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected GameServer server;

    @Before
    public void startServer() {
        server = GameServer.start(GameServer.PORT);
        // An empty UserInfo gives every test the same starting guest, whatever the previous test
        // left behind.
        UserManager.setUserInfo(new UserInfo());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs a QQ user in on the server, as LoginActivity does, and makes it the app's user. */
    protected static UserInfo loginAsQq(String openid) throws Exception {
        OkHttpClient client = new OkHttpClient();
        JSONObject login = post(client, ApiUrls.getUrl(ApiUrls.QQ_LOGIN), new FormBody.Builder().add("openid", openid).build());
        UserInfo user = new UserInfo();
        user.setUser_id(login.getLong("user_id"));
        user.setToken(login.getString("token"));
        // The id and token are made the app's user before the USER_INFO request, whose body has no
        // fields of its own.
        UserManager.setUserInfo(user);
        JSONObject info = post(client, ApiUrls.getUrl(ApiUrls.USER_INFO), new FormBody.Builder().build());
        user = new Gson().fromJson(info.toString(), UserInfo.class);
        // from is set after parsing, so the user is marked as QQ (2) whatever the profile reply
        // holds.
        user.setFrom(2);
        UserManager.setUserInfo(user);
        return user;
    }

    private static JSONObject post(OkHttpClient client, String url, FormBody body) throws Exception {
        Response response = client.newCall(new Request.Builder().url(url).post(body).build()).execute();
        // Only the reply's "data" object is returned; a reply without one throws JSONException.
        return new JSONObject(response.body().string()).getJSONObject("data");
    }

    protected static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Launches the screen that {@code from} started last, with its intent. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        // A null intent, or one for another class, fails with what was started, so callers never
        // get a screen of the wrong type.
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        // Launching with the started intent keeps its extras.
        return launch(expected, next);
    }

    /** The text of the latest toast: ToastUtils shows its own view. */
    protected static String toast() {
        // Returns null when no toast has been shown; otherwise the toast's view is read as a
        // TextView.
        return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    /** Idles the main looper until the condition holds: OkHttp replies come on their own threads. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 200 rounds with a 50 ms sleep each give at least 10 s. The looper is idled before each
        // check, so replies posted from other threads run first.
        for (int i = 0; i < 200; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("condition not met in 10 s");
    }
}
