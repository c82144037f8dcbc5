// Stand-in for the Tencent IM SDK: logs in, sends and polls through the game server's IM relay
// (/im/login, /im/send, /im/poll at the API_BASE_URL meta-data); callbacks run on the main thread.
package com.tencent.imsdk;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TIMManager {
    private static final String TAG = "TIMManager";
    /**
     * Incoming messages come from polling the relay every 250 ms, so they can arrive up to that
     * late. The SDK instead has them pushed over its own connection.
     */
    private static final long POLL_MS = 250;
    private static final TIMManager instance = new TIMManager();

    // login, send and logout run in order on one thread; polling has its own
    private final ExecutorService io = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "TIMManager");
        t.setDaemon(true);
        return t;
    });
    private final List<TIMMessageListener> listeners = new CopyOnWriteArrayList<>();
    private Context context;
    private TIMSdkConfig sdkConfig;
    private TIMUserConfig userConfig;
    private volatile String baseUrl;
    private volatile String identifier;
    private volatile int session;

    public static TIMManager getInstance() {
        return instance;
    }

    public void init(Context context, TIMSdkConfig config) {
        this.context = context.getApplicationContext();
        // The config's log and crash-report options are only stored and have no effect in this
        // stub, unlike the SDK, which acts on them.
        sdkConfig = config;
        try {
            baseUrl = this.context.getPackageManager().getApplicationInfo(this.context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData.getString("API_BASE_URL");
        } catch (Exception e) {
            Log.e(TAG, "no API_BASE_URL meta-data", e);
        }
    }

    /**
     * In this stub the user config is only stored, and none of its listeners (connection,
     * force-offline, group events, refresh) is ever called, unlike the SDK.
     */
    public void setUserConfig(TIMUserConfig config) {
        userConfig = config;
    }

    public void addMessageListener(TIMMessageListener listener) {
        listeners.add(listener);
    }

    public TIMConversation getConversation(TIMConversationType type, String peer) {
        return new TIMConversation(type, peer);
    }

    public void login(final String id, final String sig, final TIMCallBack cb) {
        io.execute(() -> {
            final int s = ++session;
            identifier = null;
            try {
                JSONObject r = call("im/login", "user_id=" + enc(id) + "&usersig=" + enc(sig));
                if (r.optInt("code") != 200) {
                    onMain(() -> cb.onError(r.optInt("code"), r.optString("msg", "login failed")));
                    return;
                }
                // online messages only: start after what the relay already holds for this user
                long after = 0;
                JSONArray old = poll(id, 0);
                for (int i = 0; i < old.length(); i++) {
                    after = Math.max(after, old.getJSONObject(i).getLong("seq"));
                }
                identifier = id;
                startPolling(s, id, after);
                onMain(cb::onSuccess);
            } catch (Exception e) {
                onMain(() -> cb.onError(-1, String.valueOf(e)));
            }
        });
    }

    public void logout(final TIMCallBack cb) {
        io.execute(() -> {
            session++;
            identifier = null;
            onMain(cb::onSuccess);
        });
    }

    void send(final String group, final TIMMessage msg, final TIMValueCallBack<TIMMessage> cb) {
        io.execute(() -> {
            String id = identifier;
            if (id == null) {
                onMain(() -> cb.onError(-1, "not logged in"));
                return;
            }
            try {
                for (int i = 0; i < msg.getElementCount(); i++) {
                    // Elements that are not text are skipped without being sent, unlike the SDK,
                    // which sends every element of the message.
                    if (!(msg.getElement(i) instanceof TIMTextElem)) {
                        continue;
                    }
                    String text = ((TIMTextElem) msg.getElement(i)).getText();
                    JSONObject r = call("im/send", "user_id=" + enc(id) + "&group=" + enc(group) + "&text=" + enc(text));
                    if (r.optInt("code") != 200) {
                        onMain(() -> cb.onError(r.optInt("code"), r.optString("msg", "send failed")));
                        return;
                    }
                }
                msg.read = true;
                onMain(() -> cb.onSuccess(msg));
            } catch (Exception e) {
                onMain(() -> cb.onError(-1, String.valueOf(e)));
            }
        });
    }

    private void startPolling(final int s, final String id, final long from) {
        Thread t = new Thread(() -> {
            long after = from;
            while (s == session) {
                try {
                    JSONArray list = poll(id, after);
                    final List<TIMMessage> msgs = new ArrayList<>();
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject m = list.getJSONObject(i);
                        after = Math.max(after, m.getLong("seq"));
                        TIMTextElem elem = new TIMTextElem();
                        elem.setText(m.optString("text"));
                        // A received message here holds only its text, with the time it was
                        // polled, and has no sender, unlike an SDK message.
                        TIMMessage msg = new TIMMessage();
                        msg.addElement(elem);
                        msgs.add(msg);
                    }
                    if (!msgs.isEmpty()) {
                        onMain(() -> {
                            if (s == session) {
                                for (TIMMessageListener l : listeners) {
                                    if (l.onNewMessages(msgs)) {
                                        break;
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.w(TAG, "poll: " + e);
                }
                try {
                    Thread.sleep(POLL_MS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "TIMPoll");
        t.setDaemon(true);
        t.start();
    }

    private JSONArray poll(String id, long after) throws Exception {
        return call("im/poll?user_id=" + enc(id) + "&after=" + after, null).getJSONObject("data").getJSONArray("list");
    }

    private JSONObject call(String path, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(baseUrl + path).openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(5000);
        if (form != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; in != null && (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
            return new JSONObject(buf.toString("UTF-8"));
        } finally {
            c.disconnect();
        }
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s == null ? "" : s, "UTF-8");
    }

    private static void onMain(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
