/*
 * Plays the friend battle against a second player built from plain HTTP calls: Peer logs into the
 * relay, creates or joins rooms, and swaps JSON messages whose integer type names the event. The
 * app reaches FriendFightingActivity either as host from the lobby or as client by a peer's code.
 * The tests follow its fragments from waiting room to match to result. Frames stay paused, so
 * until and idle advance the main looper in 16 ms steps, and countdowns move only as far as a test
 * lets them. Right answers score 300 at once and 260 after 3 s, doubled on the fifth question.
 */
package com.priratra.mozhao;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.priratra.mozhao.activity.FightingRoleSelectActivity;
import com.priratra.mozhao.activity.FriendFightingActivity;
import com.priratra.mozhao.activity.MainActivity;
import com.priratra.mozhao.activity.ShareForInvestFriendActivity;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.dialog.FriendFightingDialog;
import com.priratra.mozhao.dialog.SelectQuestionComplexityDialog;
import com.priratra.mozhao.fragment.FriendFighting1Fragment;
import com.priratra.mozhao.fragment.FriendFighting2Fragment;
import com.priratra.mozhao.fragment.FriendFightingErrorFragment;
import com.priratra.mozhao.fragment.FriendFightingResultFragment;
import com.priratra.mozhao.im.ImManager;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.server.GameServer;
import com.priratra.mozhao.widgets.CoverFightingKillView;
import com.priratra.mozhao.widgets.CoverFriendFightingView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The friend battle, the app against a peer that plays the other side over the room endpoints and the IM relay. */
public class FriendBattleTest extends AppTestCase {
    /**
     * The relay and room endpoints share the server that AppTestCase starts on GameServer.PORT.
     */
    private static final String BASE = "http://127.0.0.1:" + GameServer.PORT + "/";
    private static final OkHttpClient HTTP = new OkHttpClient();
    /**
     * Index k holds the view of choice k+1, so a 1-based choice c is clicked or checked at index
     * c-1.
     */
    private static final int[] ANSWERS = {R.id.answer_1_layout, R.id.answer_2_layout, R.id.answer_3_layout, R.id.answer_4_layout};
    private static final int[] RIGHT_MARKS = {R.id.answer_1_right_indicator, R.id.answer_2_right_indicator, R.id.answer_3_right_indicator,
            R.id.answer_4_right_indicator};

    /**
     * A null form makes a GET; otherwise the form is posted with the given media type. The whole
     * body is parsed as JSON, so a reply that is not JSON throws.
     */
    private static JSONObject call(String path, String form, String type) throws Exception {
        Request.Builder b = new Request.Builder().url(BASE + path);
        if (form != null) b.post(RequestBody.create(MediaType.parse(type), form));
        return new JSONObject(HTTP.newCall(b.build()).execute().body().string());
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** The other player: a server user logged into the relay, who reads and sends the battle's messages. */
    private static class Peer {
        /**
         * id and token sign every room call. group is the room's IM group, after is the last relay
         * sequence read, and got keeps read messages that await has not yet claimed.
         */
        final long id;
        final String token;
        String group;
        long after;
        final List<JSONObject> got = new ArrayList<>();

        Peer(String openid) throws Exception {
            JSONObject d = call("api/qq_login", "openid=" + openid, "application/x-www-form-urlencoded").getJSONObject("data");
            id = d.getLong("user_id");
            token = d.getString("token");
            // The relay login uses the usersig from the same login reply and must answer code 200
            // before the peer can send or poll.
            assertEquals(200, call("im/login", "user_id=" + id + "&usersig=" + d.getString("usersig"), "application/x-www-form-urlencoded").getInt("code"));
        }

        /** Joins the room whose code the host's waiting room shows, and takes its group. */
        void joinRoomOf(Activity host) throws Exception {
            // The host's label reads "房间号：" followed by the code, so substring(4) leaves the
            // digits: "房间号：1234" gives "1234".
            group = api("join_room", "code=" + text(host, R.id.roomcode).substring(4)).getJSONObject("data").getString("groupid");
        }

        JSONObject api(String name, String form) throws Exception {
            return call("api/" + name + "?user_id=" + id + "&token=" + token, form, "application/x-www-form-urlencoded");
        }

        void send(String json) throws Exception {
            // Every "}" gets the TIMGroup field before it, so {"type":1} goes out as
            // {"type":1,"TIMGroup":"<group>"}. The relay group is the room group prefixed with
            // "@tosee#".
            call("im/send", "user_id=" + id + "&group=" + enc("@tosee#" + group) + "&text=" + enc(json.replace("}", ",\"TIMGroup\":\"" + group + "\"}")),
                    "application/x-www-form-urlencoded");
        }

        /** The first message of this type (and index, for answers) from the app, waiting for it. */
        JSONObject await(int type, int index) throws Exception {
            JSONObject[] hit = new JSONObject[1];
            until(() -> {
                // Each poll takes the messages after the last sequence seen and adds them to got,
                // so nothing read is lost between calls.
                JSONArray list = call("im/poll?user_id=" + id + "&after=" + after, null, null).getJSONObject("data").getJSONArray("list");
                for (int i = 0; i < list.length(); i++) {
                    after = list.getJSONObject(i).getLong("seq");
                    got.add(new JSONObject(list.getJSONObject(i).getString("text")));
                }
                // index < 0 matches any index. If several messages match, the last one in got is
                // taken, and only that one is removed.
                for (JSONObject m : got) if (m.getInt("type") == type && (index < 0 || m.getInt("index") == index)) hit[0] = m;
                return hit[0] != null;
            });
            got.remove(hit[0]);
            return hit[0];
        }

        JSONArray questions(int level) throws Exception {
            return api("friend_fighting_questions", "groupid=" + group + "&level=" + level).getJSONObject("data").getJSONArray("list");
        }

        /** Uploads this side's answers (right or not, each in ms), as the match screen does; returns the record id. */
        int submit(JSONArray qs, boolean[] right, int ms) throws Exception {
            return upload(id, token, qs, right, ms);
        }
    }

    private static int upload(long id, String token, JSONArray qs, boolean[] right, int ms) throws Exception {
        JSONArray data = new JSONArray();
        for (int i = 0; i < qs.length(); i++) {
            int t = qs.getJSONObject(i).getInt("true_choose");
            // A wrong answer is the next choice, wrapping from 4 to 1: with true_choose 2 it sends
            // 3, and with 4 it sends 1. Every answer gets the same time ms.
            data.put(new JSONObject().put("question_id", qs.getJSONObject(i).getInt("id")).put("user_choose", right[i] ? t : t % 4 + 1).put("answer_time", ms));
        }
        String json = new JSONObject().put("user_id", id).put("token", token).put("data", data).toString();
        // The credentials go both in the query and in the JSON body. records_id from the reply is
        // what type 7 and submit_fight_result refer to.
        return call("api/friend_fighting_submit?user_id=" + id + "&token=" + token, json, "application/json").getJSONObject("data").getInt("records_id");
    }

    /** Frames come only as the test moves the clock: the 20 s countdown ring must not run the clock on by itself. */
    @Before
    public void holdFrames() {
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void leaveIm() {
        // Logging out of the IM and idling lets its callbacks run before the next test starts a
        // fresh server and user.
        ImManager.logout();
        shadowOf(getMainLooper()).idle();
    }

    /** The peer's room: it creates it, as the host's waiting room does, and takes its group. */
    private static String hostRoom(Peer peer) throws Exception {
        // The peer becomes host. Its group is set here, and the returned code is what the app
        // types to join.
        JSONObject room = peer.api("create_room", "").getJSONObject("data");
        peer.group = room.getString("groupid");
        return room.getString("code");
    }

    /** The app joins the room by its code, from the lobby's battle entry, and says so (type 1). */
    private static FriendFightingActivity join(Peer host, String code) throws Exception {
        return join(host, code, fromLobby());
    }

    private static FriendFightingActivity join(Peer host, String code, FightingRoleSelectActivity select) throws Exception {
        ((TextView) select.findViewById(R.id.code)).setText(code);
        select.findViewById(R.id.join).performClick();
        FriendFightingActivity app = follow(select, FriendFightingActivity.class);
        // host is null where no peer is in the room, as in the join error cases. Otherwise the
        // wait makes sure the app has announced itself with type 1 before the test goes on.
        if (host != null) host.await(1, -1);
        return app;
    }

    /** A QQ user with the usersig its login gave, as LoginActivity keeps it. */
    private static UserInfo player(String openid) throws Exception {
        UserInfo me = loginAsQq(openid);
        // loginAsQq keeps no usersig, so a second qq_login for the same openid supplies it for the
        // app's IM login.
        me.setUsersig(call("api/qq_login", "openid=" + openid, "application/x-www-form-urlencoded").getJSONObject("data").getString("usersig"));
        return me;
    }

    /** The app as host: logged in, from the lobby's battle entry, a room created and its code shown. */
    private static FriendFightingActivity hostFromLobby() throws Exception {
        player("host");
        FightingRoleSelectActivity select = fromLobby();
        select.findViewById(R.id.create_fighting).performClick();
        FriendFightingActivity app = follow(select, FriendFightingActivity.class);
        // The label must show the prefix and exactly four digits, so the room exists on the server
        // before the test reads its code.
        until(() -> text(app, R.id.roomcode).matches("房间号：\\d{4}"));
        return app;
    }

    private static FightingRoleSelectActivity fromLobby() {
        // A null intent is enough for the lobby; its battle entry must start
        // FightingRoleSelectActivity.
        MainActivity main = launch(MainActivity.class, null);
        main.findViewById(R.id.game_fighting).performClick();
        return follow(main, FightingRoleSelectActivity.class);
    }

    /** As AppTestCase's, but a frame (16 ms) passes at each step: frames are held, and views wait on them. */
    private static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200; i++) {
            // Each round runs one frame's worth of clock and then checks. Frames are paused, so
            // without that step, views waiting on a frame would never update.
            idle(0.016);
            if (condition.call()) return;
            Thread.sleep(50);
        }
        fail("condition not met in 10 s");
    }

    /** Moves the clock frame by frame: a pending layout holds the looper's later tasks until its frame has run. */
    private static void idle(double seconds) {
        // Runs in steps of at most 16 ms: 0.05 s runs as 16, 16, 16 and 2 ms, so every frame in
        // between gets its turn.
        for (long ms = (long) (seconds * 1000); ms > 0; ms -= 16) shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, ms)));
    }

    private static Fragment screen(AppCompatActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }


    private static boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        // A missing view counts as not shown, so the check also works on screens that lack the
        // view.
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    private static void confirm(AppCompatActivity a, Class<?> dialog, int button) throws Exception {
        // The dialog is found by its class name as tag, and the button is clicked inside its
        // Dialog once it is attached.
        until(() -> a.getSupportFragmentManager().findFragmentByTag(dialog.getName()) != null);
        ((android.support.v4.app.DialogFragment) a.getSupportFragmentManager().findFragmentByTag(dialog.getName())).getDialog().findViewById(button).performClick();
    }

    /**
     * Plays the five questions. The app answers each as mine says: 1 right at once, 0 wrong, 2 right after 1.8 s, -1 not at
     * all (its 20 s run out). The peer answers after the app's own answer (type 6), right (in 3 s: 260) where theirs says so.
     */
    private static void play(FriendFightingActivity app, Peer peer, JSONArray qs, int[] mine, boolean[] theirs) throws Exception {
        int correct = 0, total = 0;
        for (int i = 0; i < qs.length(); i++) {
            JSONObject q = qs.getJSONObject(i);
            until(() -> text(app, R.id.questions_title).equals(q.getString("question")));
            int t = q.getInt("true_choose");
            // A value of -1 moves the clock 20.1 s without a click, past the 20 s answer limit.
            idle(mine[i] < 0 ? 20.1 : 0);
            // The 1.8 s is a real sleep, not looper time, and the app scores the answer as 280
            // instead of 300.
            if (mine[i] == 2) Thread.sleep(1800);
            // The clicked view is ANSWERS[choice-1]: with true_choose 3, a wrong answer picks
            // choice 4 at index 3.
            if (mine[i] >= 0) app.findViewById(ANSWERS[(mine[i] > 0 ? t : t % 4 + 1) - 1]).performClick();
            // Waiting here keeps the peer's reply from reaching the app before the app has
            // answered.
            peer.await(6, i);
            if (theirs[i]) {
                correct++;
                // These are the peer's running totals: 260 per right answer and twice that on the
                // last, so right on questions 1 and 5 gives 260 + 520 = 780.
                total += 260 * (i == qs.length() - 1 ? 2 : 1);
            }
            peer.send("{\"type\":6,\"index\":" + i + ",\"score\":" + correct + ",\"totalScore\":" + total + ",\"answerSelected\":" + (theirs[i] ? t : t % 4 + 1) + "}");
            int seen = RIGHT_MARKS[(theirs[i] ? t : t % 4 + 1) - 1];
            // The right mark on the peer's chosen option shows once the app has taken the peer's
            // message.
            until(() -> shown(app, seen));
            // The 2.5 s lets the app move on to the next question; after the last one, the caller
            // decides what happens.
            if (i < qs.length() - 1) idle(2.5);
        }
    }

    @Test
    public void hostCreatesARoomSetsTheLevelFightsSeesTheResultReplaysAndDissolves() throws Exception {
        FriendFightingActivity app = hostFromLobby();
        // The waiting room counts down ten minutes. One second of clock later it must read 09:59,
        // which also shows the clock moves only with idle.
        until(() -> text(app, R.id.countdown).startsWith("10:00"));
        idle(1);
        assertTrue(text(app, R.id.countdown).startsWith("09:59"));

        Peer peer = new Peer("friend");
        JSONObject joined = peer.api("join_room", "code=" + text(app, R.id.roomcode).substring(4)).getJSONObject("data");
        peer.group = joined.getString("groupid");
        // The peer joins on the server and then announces itself with type 1, after which the app
        // shows the start button and the peer's name.
        peer.send("{\"type\":1}");
        until(() -> shown(app, R.id.action) && text(app, R.id.right_name).equals("玩家" + peer.id));

        app.findViewById(R.id.game_level).performClick();
        // level_2 in the dialog is sent as level 3 in a type 10 message and shown as "中".
        confirm(app, SelectQuestionComplexityDialog.class, R.id.level_2);
        assertEquals(3, peer.await(10, -1).getInt("level"));
        assertEquals("游戏难度：中 >", text(app, R.id.game_level));

        // Starting sends type 3 with the chosen level and, later, type 5.
        app.findViewById(R.id.action).performClick();
        assertEquals(3, peer.await(3, -1).getInt("level"));
        until(() -> screen(app) instanceof FriendFighting2Fragment);
        peer.await(5, -1);
        // The match opens on a short countdown with an empty question title; 4 s of clock takes it
        // to the first question.
        assertTrue(shown(app, R.id.brief_down) && text(app, R.id.questions_title).isEmpty());
        idle(4);
        JSONArray qs = peer.questions(3);
        // The app is right at once on every question but the third, 300 × 3 + 600 = 1500, while
        // the peer scores 780.
        int[] mine = {1, 1, 0, 1, 1};
        boolean[] theirs = {true, false, false, false, true};
        play(app, peer, qs, mine, theirs);
        // The peer submits its record and sends its id as type 7. The app answers with type 9
        // carrying the battle result id.
        peer.send("{\"type\":7,\"resultId\":" + peer.submit(qs, theirs, 3000) + "}");
        int pk = peer.await(9, -1).getInt("resultId");
        idle(1.6);
        assertEquals("1500", text(app, R.id.left_score));
        assertEquals("780", text(app, R.id.right_score));
        // The asserted weight 4 equals the app's four right answers.
        assertEquals(4f, ((LinearLayout.LayoutParams) app.findViewById(R.id.left_score_indicator).getLayoutParams()).weight, 0.01);
        // Each round moves a further 0.2 s so the screen can move on to the result fragment.
        until(() -> { idle(0.2); return screen(app) instanceof FriendFightingResultFragment; });
        assertEquals("1500", text(app, R.id.left_score));
        assertEquals("780", text(app, R.id.right_score));
        assertTrue(shown(app, R.id.left_win_indicator));
        JSONObject result = peer.api("friend_pk_result", "friend_pk_id=" + pk).getJSONObject("data");
        // The server's stored result names the peer as the friend of the app's user.
        assertEquals(peer.id, result.getJSONObject("friend").getLong("user_id"));

        // Playing again sends type 11 and returns to the waiting room, where start stays hidden
        // until the peer also sends type 11.
        app.findViewById(R.id.again_layout).performClick();
        peer.await(11, -1);
        until(() -> screen(app) instanceof FriendFighting1Fragment);
        assertTrue(!shown(app, R.id.action));
        peer.send("{\"type\":11}");
        until(() -> shown(app, R.id.action));

        // Dissolving after the confirm dialog sends type 4 and closes the screen, and the server
        // then refuses the room code with 1001.
        app.findViewById(R.id.dissolve).performClick();
        confirm(app, FriendFightingDialog.class, R.id.confirm);
        peer.await(4, -1);
        until(app::isFinishing);
        assertEquals(1001, peer.api("join_room", "code=" + text(app, R.id.roomcode).substring(4)).getInt("code"));
    }

    @Test
    public void clientJoinsByCodeFightsSeesTheResultAndQuits() throws Exception {
        player("client");
        Peer host = new Peer("host");
        String code = hostRoom(host);
        FriendFightingActivity app = join(host, code);
        assertEquals("房间号：" + code, text(app, R.id.roomcode));
        until(() -> text(app, R.id.right_name).equals("玩家" + host.id) && text(app, R.id.countdown).contains(":"));
        assertTrue(shown(app, R.id.exit));

        // A type 10 from the host changes the client's level label to "高" and toasts the change.
        host.send("{\"type\":10,\"level\":5}");
        until(() -> text(app, R.id.game_level).equals("游戏难度：高"));
        assertEquals("房主调整难度：高", toast());
        host.send("{\"type\":3,\"level\":5}");
        // Type 3 starts the match and type 5 follows; the client then sends type 8.
        host.send("{\"type\":5}");
        until(() -> screen(app) instanceof FriendFighting2Fragment);
        host.await(8, -1);
        idle(4);
        JSONArray qs = host.questions(5);
        boolean[] theirs = {true, true, true, false, false};
        // The app scores 300 on questions 1, 3 and 4, for 900; the host scores 260 on each of the
        // first three, for 780.
        play(app, host, qs, new int[]{1, 0, 1, 1, 0}, theirs);
        // As client, the app sends its record id with type 7. The host pairs it with its own
        // record through submit_fight_result, naming the app's user in value, and returns the
        // result with type 9.
        int mine = host.await(7, -1).getInt("resultId");
        int own = host.submit(qs, theirs, 3000);
        int pk = host.api("submit_fight_result", "u_record_id=" + own + "&v_record_id=" + mine + "&value=" + UserManager.getInstance().getUser().getUser_id()).getJSONObject("data").getInt("id");
        host.send("{\"type\":9,\"resultId\":" + pk + "}");
        until(() -> { idle(0.2); return screen(app) instanceof FriendFightingResultFragment; });
        assertEquals("900", text(app, R.id.left_score));
        assertEquals("780", text(app, R.id.right_score));
        assertTrue(shown(app, R.id.left_win_indicator));

        app.findViewById(R.id.again_layout).performClick();
        host.await(11, -1);
        until(() -> screen(app) instanceof FriendFighting1Fragment && shown(app, R.id.exit));
        // Exit after the confirm sends type 2 and closes the screen, leaving the host alone in the
        // group.
        app.findViewById(R.id.exit).performClick();
        confirm(app, FriendFightingDialog.class, R.id.confirm);
        host.await(2, -1);
        until(app::isFinishing);
        assertEquals(1, host.api("group_members", "groupid=" + host.group).getJSONObject("data").getJSONArray("members").length());
    }

    @Test
    public void inviteSharesTheRoomCode() throws Exception {
        FriendFightingActivity app = hostFromLobby();
        // The share screen spreads the four-digit code over four views, and its invite text starts
        // with "[玩家".
        String code = text(app, R.id.roomcode).substring(4);
        app.findViewById(R.id.invest).performClick();
        ShareForInvestFriendActivity share = follow(app, ShareForInvestFriendActivity.class);
        assertEquals(code, text(share, R.id.digital1) + text(share, R.id.digital2) + text(share, R.id.digital3) + text(share, R.id.digital4));
        assertTrue(text(share, R.id.invest).startsWith("[玩家"));
        share.findViewById(R.id.weixin_layout).performClick();
        until(share::isFinishing);
    }

    @Test
    public void resultShowsTheKillTheLossByKillAndTheDraw() throws Exception {
        UserInfo me = player("client");
        Peer host = new Peer("host");
        FriendFightingActivity app = join(host, hostRoom(host));
        JSONArray qs = host.questions(1);
        // Each case holds the app's answers and time, the host's answers and time, the win
        // indicator expected and the kill view expected; 0 means neither, as in the draw.
        boolean[] lastOnly = {false, false, false, false, true}, firstOnly = {true, false, false, false, false};
        Object[][] cases = {{lastOnly, 1000, firstOnly, 3000, R.id.left_win_indicator, R.id.left_kill},
                {firstOnly, 3000, lastOnly, 1000, R.id.right_win_indicator, R.id.right_kill}, {firstOnly, 3000, firstOnly, 3000, 0, 0}};
        for (Object[] c : cases) {
            // The app's record is uploaded directly with its own id and token, without playing
            // through the screens.
            int mine = upload(me.getUser_id(), me.getToken(), qs, (boolean[]) c[0], (int) c[1]);
            int pk = host.api("submit_fight_result", "u_record_id=" + host.submit(qs, (boolean[]) c[2], (int) c[3]) + "&v_record_id=" + mine
                    + "&value=" + me.getUser_id()).getJSONObject("data").getInt("id");
            // Keeping the previous fragment makes each case wait for a new result screen, not the
            // one already shown.
            Fragment before = screen(app);
            host.send("{\"type\":9,\"resultId\":" + pk + "}");
            until(() -> { idle(0.2); return screen(app) != before && screen(app) instanceof FriendFightingResultFragment; });
            ViewGroup root = app.findViewById(R.id.rl);
            boolean cover = false;
            // The kill cover view is expected on the root only when the left side, the app, wins
            // by kill.
            for (int i = 0; i < root.getChildCount(); i++) cover |= root.getChildAt(i) instanceof CoverFightingKillView;
            assertEquals(c[5].equals(R.id.left_kill), cover);
            // 1.5 s later, exactly the expected win and kill views are shown and the other two are
            // hidden.
            idle(1.5);
            for (int id : new int[]{R.id.left_win_indicator, R.id.right_win_indicator, R.id.left_kill, R.id.right_kill}) {
                assertEquals(id == (int) c[4] || id == (int) c[5], shown(app, id));
            }
        }
        // After the draw, the app's score is 260, one right answer at 3 s, and its bar weight is
        // 1.
        assertEquals("260", text(app, R.id.left_score));
        assertEquals(1f, ((LinearLayout.LayoutParams) app.findViewById(R.id.left_layout).getLayoutParams()).weight, 0.01);
    }

    @Test
    public void coversTakenOffBeforeTheirEndReportNothing() throws Exception {
        Activity screen = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(screen);
        screen.setContentView(root);
        boolean[] reported = new boolean[2];
        CoverFriendFightingView countdown = new CoverFriendFightingView(screen);
        countdown.setTimeOverListener(() -> reported[0] = true);
        CoverFightingKillView kill = new CoverFightingKillView(screen);
        kill.setCoverFightingKillViewListener(() -> reported[1] = true);
        root.addView(countdown);
        root.addView(kill);
        idle(0.5);
        root.removeAllViews();
        // Both views are removed after 0.5 s and 4 more seconds pass; neither the time-over nor
        // the kill listener may fire.
        idle(4);
        assertEquals("[false, false]", Arrays.toString(reported));
    }

    @Test
    public void joinErrorsShowTheirPage() throws Exception {
        FightingRoleSelectActivity select = launch(FightingRoleSelectActivity.class, null);
        // With no code entered, join starts nothing and toasts a prompt.
        select.findViewById(R.id.join).performClick();
        assertEquals(null, shadowOf(select).getNextStartedActivity());
        until(() -> "请输入邀请码！".equals(toast()));
        // A user id the server does not know makes the joined screen toast and finish at once.
        UserInfo stale = new UserInfo();
        stale.setUser_id(999);
        stale.setToken("gone");
        UserManager.setUserInfo(stale);
        FriendFightingActivity guest = join(null, "1234", select);
        until(() -> guest.isFinishing() && "用户不存在！".equals(toast()));

        player("client");
        Peer host = new Peer("host"), other = new Peer("other");
        String code = hostRoom(host);
        // A second peer fills the host's room, so joining by that code meets a started battle,
        // while code 1 meets an ended one.
        other.api("join_room", "code=" + code);
        String[][] cases = {{"1", "好友对战已结束"}, {code, "好友对战已开始"}};
        for (String[] c : cases) {
            FriendFightingActivity app = join(null, c[0], launch(FightingRoleSelectActivity.class, null));
            until(() -> screen(app) instanceof FriendFightingErrorFragment);
            assertEquals(c[1], text(app, R.id.hint));
            app.findViewById(R.id.start).performClick();
            assertTrue(app.isFinishing());
            follow(app, FightingRoleSelectActivity.class);
        }
    }

    @Test
    public void theHostsDissolveEndsTheClientsRoom() throws Exception {
        player("client");
        Peer host = new Peer("host");
        FriendFightingActivity client = join(host, hostRoom(host));
        // Type 4 from the host moves the client to the error page, which says the battle has
        // ended, and shows a toast.
        host.send("{\"type\":4}");
        until(() -> screen(client) instanceof FriendFightingErrorFragment);
        assertEquals("好友对战已结束", text(client, R.id.hint));
        assertEquals("房主已解散！", toast());
    }

    @Test
    public void theClientsQuitReopensTheHostsRoomAndItsTenMinutesDissolveIt() throws Exception {
        FriendFightingActivity app = hostFromLobby();
        Peer friend = new Peer("friend");
        friend.joinRoomOf(app);
        friend.send("{\"type\":1}");
        until(() -> shown(app, R.id.action));
        friend.send("{\"type\":2}");
        // Type 2 empties the seat: start is hidden, invite shows again, and there is no name on
        // the right.
        until(() -> !shown(app, R.id.action) && shown(app, R.id.invest) && text(app, R.id.right_name).isEmpty());
        // 600 s of clock runs out the ten-minute room; the app dissolves it with type 4 and
        // closes.
        idle(600);
        friend.await(4, -1);
        until(app::isFinishing);
    }

    @Test
    public void answersScoreByTimeAndTheClientWithoutTheHostsResultSubmitsItsOwnRecord() throws Exception {
        player("client");
        Peer host = new Peer("host");
        FriendFightingActivity app = join(host, hostRoom(host));
        host.send("{\"type\":3,\"level\":1}");
        until(() -> screen(app) instanceof FriendFighting2Fragment);
        idle(4);
        // The app answers right after 1.8 s (280), lets question 2 time out, answers right at once
        // on 3 (300), wrong on 4, and right at once on the doubled 5 (600): 280 + 300 + 600 =
        // 1180.
        play(app, host, host.questions(1), new int[]{2, -1, 1, 0, 1}, new boolean[]{false, false, false, false, false});
        idle(1.6);
        assertEquals("1180", text(app, R.id.left_score));
        // The host sends no type 9 after the app's type 7; 2 s later the app shows the result on
        // its own, with the host at 0.
        host.await(7, -1);
        idle(2);
        until(() -> { idle(0.2); return screen(app) instanceof FriendFightingResultFragment; });
        assertEquals("1180", text(app, R.id.left_score));
        assertEquals("0", text(app, R.id.right_score));
    }

    /** The client in a match its host has just started (type 3), with the room's questions. */
    private static FriendFightingActivity matched(Peer host) throws Exception {
        player("client");
        FriendFightingActivity app = join(host, hostRoom(host));
        host.send("{\"type\":3,\"level\":1}");
        until(() -> screen(app) instanceof FriendFighting2Fragment);
        return app;
    }

    /**
     * Takes the first n questions, so play can run part of a match.
     */
    private static JSONArray firstOf(JSONArray qs, int n) throws Exception {
        JSONArray first = new JSONArray();
        for (int i = 0; i < n; i++) first.put(qs.get(i));
        return first;
    }

    @Test
    public void leavingTheMatchWhileItsQuestionsLoadStartsNoCountdown() throws Exception {
        Peer host = new Peer("host");
        FriendFightingActivity app = matched(host);
        FriendFighting2Fragment match = (FriendFighting2Fragment) screen(app);
        TextView down = app.findViewById(R.id.down);
        String before = down.getText().toString();
        // The questions are requested and the fragment is removed right after. 25 s of clock, past
        // the 4 s opening and a 20 s question, must leave the countdown text untouched.
        match.loadQuestions(host.group, 1);
        app.getSupportFragmentManager().beginTransaction().remove(match).commitNow();
        Thread.sleep(500);
        idle(25);
        assertEquals(before, down.getText().toString());
    }

    @Test
    public void questionsLostToTheNetworkAreReported() throws Exception {
        matched(new Peer("host"));
        // With the server stopped once the match is open, the questions can no longer load, and
        // the no-network toast must appear within the wait.
        server.stop();
        idle(4);
        until(() -> "当前无网络，请检查网络！".equals(toast()));
    }

    @Test
    public void resultsLostToTheNetworkAreReported() throws Exception {
        Peer host = new Peer("host");
        FriendFightingActivity app = matched(host);
        idle(4);
        JSONArray qs = host.questions(1);
        play(app, host, firstOf(qs, 4), new int[]{1, 1, 1, 1}, new boolean[4]);
        JSONObject last = qs.getJSONObject(4);
        until(() -> text(app, R.id.questions_title).equals(last.getString("question")));
        // On the fifth question the peer answers first, right, with total 520. Once the app shows
        // it, the server stops, so the app's last answer meets a stopped server and the no-network
        // toast follows.
        host.send("{\"type\":6,\"index\":4,\"score\":1,\"totalScore\":520,\"answerSelected\":" + last.getInt("true_choose") + "}");
        until(() -> text(app, R.id.right_score).equals("520"));
        // Clearing the toast means only a toast after the app's last answer can satisfy the wait.
        ShadowToast.reset();
        server.stop();
        app.findViewById(ANSWERS[last.getInt("true_choose") - 1]).performClick();
        until(() -> "当前无网络，请检查网络！".equals(toast()));
    }

    @Test
    public void anAnswerAfterTheTimeUpStandsAndAReplayStartsOnlyOnceTheFriendIsBack() throws Exception {
        FriendFightingActivity app = hostFromLobby();
        Peer peer = new Peer("friend");
        peer.joinRoomOf(app);
        peer.send("{\"type\":1}");
        until(() -> shown(app, R.id.action) && text(app, R.id.right_name).equals("玩家" + peer.id));
        app.findViewById(R.id.action).performClick();
        peer.await(3, -1);
        until(() -> screen(app) instanceof FriendFighting2Fragment);
        idle(4);
        JSONArray qs = peer.questions(1);
        play(app, peer, firstOf(qs, 3), new int[]{1, 1, 1}, new boolean[]{true, true, true});
        for (int i = 3; i < 5; i++) {
            JSONObject q = qs.getJSONObject(i);
            until(() -> text(app, R.id.questions_title).equals(q.getString("question")));
            app.findViewById(ANSWERS[q.getInt("true_choose") - 1]).performClick();
            // On question 4 the click comes first and then 21 s pass, beyond the 20 s limit; the
            // match still goes on with the peer's answer.
            if (i == 3) idle(21);
            peer.send("{\"type\":6,\"index\":" + i + ",\"score\":" + (i + 1) + ",\"totalScore\":" + (260 * i + 260) + ",\"answerSelected\":" + q.getInt("true_choose") + "}");
            until(() -> shown(app, RIGHT_MARKS[q.getInt("true_choose") - 1]));
        }
        peer.send("{\"type\":7,\"resultId\":" + peer.submit(qs, new boolean[]{true, true, true, true, true}, 3000) + "}");
        until(() -> { idle(0.2); return screen(app) instanceof FriendFightingResultFragment; });

        app.findViewById(R.id.again_layout).performClick();
        peer.await(11, -1);
        until(() -> screen(app) instanceof FriendFighting1Fragment);
        // Type 1 alone brings back the start button, but each start only toasts that the friend
        // has not returned, twice over, and the room stays.
        peer.send("{\"type\":1}");
        until(() -> shown(app, R.id.action));
        for (int i = 0; i < 2; i++) {
            ShadowToast.reset();
            app.findViewById(R.id.action).performClick();
            until(() -> "好友还未回到房间，请稍等！".equals(toast()));
        }
        assertTrue(screen(app) instanceof FriendFighting1Fragment);
        // Type 11 toasts the friend's return, and only then does start send type 3.
        peer.send("{\"type\":11}");
        until(() -> "好友已返回对战".equals(toast()));
        app.findViewById(R.id.action).performClick();
        peer.await(3, -1);
    }

    @Test
    public void aFriendWhoLeavesAsTheRoomFillsLeavesTheRoomOpen() throws Exception {
        FriendFightingActivity app = hostFromLobby();
        Peer friend = new Peer("friend");
        friend.joinRoomOf(app);
        // The friend leaves the group before announcing itself. The announcement still shows
        // start, but a second later the right name is empty again.
        friend.api("quit_group", "groupid=" + friend.group);
        friend.send("{\"type\":1}");
        until(() -> shown(app, R.id.action));
        Thread.sleep(500);
        idle(1);
        assertEquals("", text(app, R.id.right_name));
    }

    @Test
    public void imSendsToTheRoomItIsGivenEachTime() throws Exception {
        player("client");
        ImManager.login();
        until(ImManager::isLoggedIn);
        Peer a = new Peer("host"), b = new Peer("other");
        hostRoom(a);
        hostRoom(b);
        // Each text is sent to the group passed with it, and b must receive the type 1 addressed
        // to its own group.
        for (Peer p : new Peer[]{a, b}) {
            com.tencent.imsdk.TIMTextElem text = new com.tencent.imsdk.TIMTextElem();
            text.setText("{\"type\":1,\"TIMGroup\":\"" + p.group + "\"}");
            ImManager.sendTextMessage(text, p.group);
        }
        b.await(1, -1);
    }
}
