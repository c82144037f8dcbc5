/*
 * End-to-end Robolectric tests for theme challenges, the grade and certificate screens and the
 * ranking boards, driven through the app's screens against the GameServer kept by AppTestCase.
 * Server state is seeded directly over HTTP: player signs a user in and returns {user_id, token},
 * play uploads a round with a chosen number of right answers, and api sends any call and returns
 * its data object. Screens are opened with launch or by clicking and following started intents,
 * while next only checks the started class without creating it. openedBefore sets the "install"
 * preference before every test, and shiftClock moves the server's clock by reflection for the
 * date-bound boards.
 */
package com.priratra.mozhao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.priratra.mozhao.activity.AnswerActivity;
import com.priratra.mozhao.activity.LoginActivity;
import com.priratra.mozhao.activity.MainActivity;
import com.priratra.mozhao.activity.MyGradeActivity;
import com.priratra.mozhao.activity.MyGradeForDouYinActivity;
import com.priratra.mozhao.activity.RankActivity;
import com.priratra.mozhao.activity.ShareActivity;
import com.priratra.mozhao.activity.ShareForDouyinActivity;
import com.priratra.mozhao.activity.StartThemeGameActivity;
import com.priratra.mozhao.activity.ThemeGameListActivity;
import com.priratra.mozhao.adapter.ThemeGameAdapter;
import com.priratra.mozhao.bean.CurrentRankInfo;
import com.priratra.mozhao.bean.ThemeGameBean;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.server.GameServer;
import com.priratra.mozhao.util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Theme challenges, my grade and level certificate, and the rankings (jobs J16-J18). */
public class ThemeRankTest extends AppTestCase {

    @Test
    public void aRecycledThemeRowForAGameWithoutAnIdShowsNoGrade() throws Exception {
        // One ViewHolder is bound first to game id 1 with a rank name and grade image, then to
        // game id 0, so the second bind must clear what the first set.
        Activity screen = org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
        ThemeGameAdapter adapter = new ThemeGameAdapter(screen);
        adapter.addGames(new Gson().fromJson("[{id:1,rank_name:'青铜',rank_img:'" + server.getBaseUrl() + "img/grade.png'},{id:0}]",
                new TypeToken<ArrayList<ThemeGameBean>>() {}.getType()));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(screen), 0);
        adapter.onBindViewHolder(row, 0);
        adapter.onBindViewHolder(row, 1);
        // Gives an image request begun by the first bind time to post its result before the main
        // looper is drained, so a late arrival would show up in the final check.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals("", text(row.itemView, R.id.name));
        assertNull(((ImageView) row.itemView.findViewById(R.id.grade)).getDrawable());
    }

    /**
     * One shared client serves every direct server call made by api.
     */
    private static final OkHttpClient HTTP = new OkHttpClient();

    @Before
    public void openedBefore() {
        // Runs before each test and before any launch, so every screen starts with the "install"
        // preference already true.
        PreferenceUtil.putBoolean("install", true);
    }

    @Test
    public void themeChallengeShowsItsOwnBoardAndStartsItsRound() throws Exception {
        loginAsQq("me");
        // p2 scores 3 in tag 11 and p3 scores 5 in tag 0; the first theme row's board must list p2
        // alone, so p3's higher score in another tag must not reach it.
        String[] p2 = player("qq_login", "p2"), p3 = player("qq_login", "p3");
        play(p2, 11, 3);
        play(p3, 0, 5);
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.game_theme).performClick();
        ThemeGameListActivity list = follow(main, ThemeGameListActivity.class);
        RecyclerView themes = (RecyclerView) list.findViewById(R.id.themes);
        // Waits until the third row is bound, so the item count is read only after the list has
        // loaded.
        waitFor(() -> themes.findViewHolderForAdapterPosition(2) != null);
        assertEquals(3, themes.getAdapter().getItemCount());
        themes.findViewHolderForAdapterPosition(0).itemView.performClick();
        StartThemeGameActivity start = follow(list, StartThemeGameActivity.class);
        assertEquals("历史挑战赛", text(start, R.id.title));
        RecyclerView ranks = (RecyclerView) start.findViewById(R.id.ranks);
        waitFor(() -> ranks.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, ranks.getAdapter().getItemCount());
        assertEquals("玩家" + p2[0], text(ranks.findViewHolderForAdapterPosition(0).itemView, R.id.name));
        start.findViewById(R.id.start).performClick();
        // The next screen starts only after a server reply, so the intent is peeked without being
        // consumed until it exists.
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        // Type 11 is the tag p2 played, which ties the first theme row to tag 11.
        assertEquals(11, next(start, AnswerActivity.class).getIntExtra("type", 0));
        start.findViewById(R.id.more).performClick();
        RankActivity rank = follow(start, RankActivity.class);
        assertEquals("历史排行榜", text(rank, R.id.title));
        waitFor(() -> ((RecyclerView) rank.findViewById(R.id.rank_list)).getAdapter().getItemCount() == 1);
        // The board opened by "more" stays on the stack; the code button on the start screen must
        // still open the grade screen for the same tag 11.
        start.findViewById(R.id.code).performClick();
        assertEquals(11, next(start, MyGradeActivity.class).getIntExtra("tag_id", 0));
    }

    @Test
    public void themeRoundWaitsForStamina() throws Exception {
        String[] me = me(loginAsQq("tired"));
        // Five question_list calls for tag 11 come first, and the start click must then show the
        // stamina toast and start no round, so these calls are what use up the stamina.
        for (int i = 0; i < 5; i++) {
            api(me, "question_list", "&page=1&tag_id=11", null);
        }
        StartThemeGameActivity start = launch(StartThemeGameActivity.class, new Intent().putExtra("type", 11));
        start.findViewById(R.id.start).performClick();
        waitFor(() -> "体力值恢复后继续！".equals(toast()));
        // getNextStartedActivity gives null when no activity was started since the last one was
        // taken.
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void gradeFromTheLobbyShowsSavesAndShares() throws Exception {
        // One round of 4 right answers in tag 0 is what the grade screen must show as score "4"
        // with the expected grade name and text.
        play(me(loginAsQq("grade")), 0, 4);
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.avatar).performClick();
        MyGradeActivity grade = follow(main, MyGradeActivity.class);
        waitFor(() -> "4".equals(text(grade, R.id.score)));
        assertEquals("白银", text(grade, R.id.grade_name));
        assertEquals("超过了的玩家", text(grade, R.id.grade_text));
        // Saving downloads the grade image from the server, and the success toast confirms it
        // finished.
        grade.findViewById(R.id.save_layout).performClick();
        waitFor(() -> "保存成功".equals(toast()));
        grade.findViewById(R.id.share_layout).performClick();
        ShareActivity share = follow(grade, ShareActivity.class);
        // Share from the grade screen opens ShareActivity with type 0, the same type the lobby
        // rankings use further down.
        assertEquals(0, share.getIntent().getIntExtra("type", -1));
        waitFor(() -> ((ImageView) share.findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable);
        share.findViewById(R.id.weixin_layout).performClick();
        waitFor(share::isFinishing);
    }

    @Test
    public void certificateAfterAThemeRoundSharesItsSnapshotAndLeadsBackToTheTheme() throws Exception {
        loginAsQq("douyin");
        StartThemeGameActivity start = launch(StartThemeGameActivity.class, new Intent().putExtra("type", 28));
        start.findViewById(R.id.start).performClick();
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        AnswerActivity round = follow(start, AnswerActivity.class);
        // Five seconds of the round are run off before the answers are awaited, then one answer is
        // picked.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitFor(() -> ((TextView) round.findViewById(R.id.answer_1)).getText().length() > 0);
        round.findViewById(R.id.answer_1_layout).performClick();
        // 61 seconds of looper time let the round's timer run out, after which the certificate
        // screen is started.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(61));
        waitFor(() -> shadowOf(round).peekNextStartedActivity() != null);
        // The intent is kept so that the certificate can be relaunched later exactly as the round
        // opened it.
        Intent certificate = shadowOf(round).peekNextStartedActivity();
        MyGradeForDouYinActivity cert = follow(round, MyGradeForDouYinActivity.class);
        assertTrue(text(cert, R.id.content).contains("抖音神曲六级考试中共答对"));
        assertEquals(View.VISIBLE, cert.findViewById(R.id.again_layout).getVisibility());
        // Fonts are not on this machine and their download cannot finish here: the default font stays.
        assertEquals(new TextView(cert).getTypeface(), ((TextView) cert.findViewById(R.id.grade)).getTypeface());
        cert.findViewById(R.id.save_layout).performClick();
        waitFor(() -> "保存成功".equals(toast()));
        cert.findViewById(R.id.share_layout).performClick();
        ShareForDouyinActivity share = follow(cert, ShareForDouyinActivity.class);
        // The snapshot is the container's drawing cache, and the share screen must show this very
        // Bitmap object.
        Bitmap snapshot = cert.findViewById(R.id.container).getDrawingCache();
        assertNotNull(snapshot);
        assertSame(snapshot, ((BitmapDrawable) ((ImageView) share.findViewById(R.id.img)).getDrawable()).getBitmap());
        share.findViewById(R.id.weixin_layout).performClick();
        waitFor(share::isFinishing);
        // Closing the certificate leads to the theme start screen with the same tag 28.
        cert.findViewById(R.id.close).performClick();
        assertEquals(28, next(cert, StartThemeGameActivity.class).getIntExtra("type", 0));
        // Relaunched from the saved round intent, back leads to the start screen and again leads
        // to a new round, both for tag 28.
        MyGradeForDouYinActivity again = launch(MyGradeForDouYinActivity.class, certificate);
        again.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(28, next(again, StartThemeGameActivity.class).getIntExtra("type", 0));
        again.findViewById(R.id.again_layout).performClick();
        waitFor(() -> shadowOf(again).peekNextStartedActivity() != null);
        assertEquals(28, next(again, AnswerActivity.class).getIntExtra("type", 0));
        // Opened from the start screen's code button rather than from a round, the certificate
        // must hide the again button.
        start.findViewById(R.id.code).performClick();
        MyGradeForDouYinActivity mine = follow(start, MyGradeForDouYinActivity.class);
        waitFor(() -> text(mine, R.id.grade).length() > 0);
        assertEquals(View.GONE, mine.findViewById(R.id.again_layout).getVisibility());
    }

    @Test
    public void rankingsFromTheLobbyShowFriendsAndTheWorldCupWithMyPlace() throws Exception {
        // me signs in through weixin_login and is stored with from set to 1; here the friend tab
        // is expected visible, while the qq user of the later board test sees it hidden.
        String[] me = player("weixin_login", "wx-me"), friend = player("qq_login", "friend"), other = player("qq_login", "other");
        UserInfo user = new Gson().fromJson(api(me, "user_info", "", null).toString(), UserInfo.class);
        user.setFrom(1);
        UserManager.setUserInfo(user);
        // After me joins the room that friend created, the friends board is expected to hold just
        // these two, without other.
        api(me, "join_room", "&code=" + api(friend, "create_room", "", null).getString("code"), null);
        // Scores of 2, 3 and 5 give me place 2 on the friends board and place 3 on the world
        // board.
        play(me, 0, 2);
        play(friend, 0, 3);
        play(other, 0, 5);
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.item_ranking).performClick();
        RankActivity rank = follow(main, RankActivity.class);
        RecyclerView list = (RecyclerView) rank.findViewById(R.id.rank_list);
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        assertEquals(View.VISIBLE, rank.findViewById(R.id.tab_friend_layout).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("1", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.rank));
        assertEquals("2", text(rank.findViewById(R.id.rank_layout), R.id.rank));
        assertEquals("答对2道题", text(rank.findViewById(R.id.rank_layout), R.id.answer_count));
        rank.findViewById(R.id.tab_worldcup_layout).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 3);
        // The hint is checked after the tab switch to confirm that the daily world board is the
        // one shown.
        assertEquals("按今天最好成绩排名，每日凌晨刷新，只显示前100名", text(rank, R.id.hint));
        assertEquals("3", text(rank.findViewById(R.id.rank_layout), R.id.rank));
        rank.findViewById(R.id.share_layout).performClick();
        assertEquals(0, next(rank, ShareActivity.class).getIntExtra("type", -1));
    }

    @Test
    public void todayAndThisWeekAreSeparateBoardsAndMyPlaceOnlyShowsWhenIAmOnIt() throws Exception {
        // Seeds a score inside this week but not today: on a Wednesday it is dated Tuesday with no
        // later shift, while on a Monday it is dated Monday and the clock is then moved one day
        // on, so the week never spans two Mondays.
        boolean monday = LocalDate.now().getDayOfWeek() == DayOfWeek.MONDAY;
        shiftClock(monday ? 0 : -86400000L);
        play(player("qq_login", "earlier"), 0, 4);
        shiftClock(monday ? 86400000L : 0);
        loginAsQq("late");
        RankActivity rank = launch(RankActivity.class, new Intent().putExtra("type", 0));
        // Nobody has played on the current day, so today's board shows its empty view.
        waitFor(() -> rank.findViewById(R.id.empty_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, rank.findViewById(R.id.tab_friend_layout).getVisibility());
        rank.findViewById(R.id.rank_week).performClick();
        waitFor(() -> rank.findViewById(R.id.rank_list).getVisibility() == View.VISIBLE);
        assertEquals("按每周最好成绩排名，每周一凌晨刷新，只显示前100名", text(rank, R.id.hint));
        // The week board holds only "earlier"; "late" has no score, so the row with my own place
        // stays hidden.
        assertEquals(1, ((RecyclerView) rank.findViewById(R.id.rank_list)).getAdapter().getItemCount());
        assertEquals(View.GONE, rank.findViewById(R.id.rank_layout).getVisibility());
    }

    @Test
    public void guestsAreSentToLoginToShare() throws Exception {
        // No login happens in this test, so on each of the three screens share must lead to
        // LoginActivity instead of sharing.
        Activity[] screens = {launch(MyGradeActivity.class, new Intent()), launch(RankActivity.class, new Intent()),
                launch(MyGradeForDouYinActivity.class, new Intent().putExtra("tag_id", 28))};
        for (Activity screen : screens) {
            screen.findViewById(R.id.share_layout).performClick();
            next(screen, LoginActivity.class);
        }
    }

    @Test
    public void rankLeftRightAfterATabTapCloses() throws Exception {
        loginAsQq("leaver");
        RankActivity rank = launch(RankActivity.class, new Intent().putExtra("type", 0));
        rank.findViewById(R.id.rank_week).performClick();
        // Back is pressed right after a tab tap, while that tab's request may still be pending;
        // draining the looper must still leave the screen finishing.
        rank.findViewById(R.id.back).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(rank.isFinishing());
    }

    @Test
    public void certificateFromARoundWithoutALevelSaysSo() throws Exception {
        loginAsQq("no-level");
        // A blank CurrentRankInfo passed as if from a round gives the certificate no level, and
        // the "数据有误！" toast is expected.
        launch(MyGradeForDouYinActivity.class, new Intent().putExtra("tag_id", 28).putExtra("isFromAnswer", true)
                .putExtra("info", new CurrentRankInfo()));
        shadowOf(getMainLooper()).idle();
        assertEquals("数据有误！", toast());
    }

    @Test
    public void gradeImageThatFailsToDownloadStopsTheSpinnerAndCanBeSavedAgain() throws Exception {
        loginAsQq("grade-offline");
        MyGradeActivity grade = launch(MyGradeActivity.class, new Intent());
        // Stopping the server after launch makes the save download fail; the spinner must hide,
        // show again on a second save, and hide once that one fails too.
        server.stop();
        grade.findViewById(R.id.save_layout).performClick();
        waitFor(() -> "下载失败！".equals(toast()));
        assertEquals(View.GONE, grade.findViewById(R.id.avi).getVisibility());
        grade.findViewById(R.id.save_layout).performClick();
        assertEquals(View.VISIBLE, grade.findViewById(R.id.avi).getVisibility());
        waitFor(() -> grade.findViewById(R.id.avi).getVisibility() == View.GONE);
    }


    private static String text(Activity activity, int id) {
        // Reads from the window's decor view, so any view in the activity can be found by id.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        // The view must exist and be a TextView, otherwise this throws rather than returning an
        // empty string.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Intent next(Activity from, Class<?> expected) {
        // Consumes the next started intent and asserts its target class; a missing intent is
        // compared as null, so the assertion reports the missing screen instead of throwing.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }

    private void shiftClock(long ms) throws Exception {
        // clockShift is a private field of GameServer, written in milliseconds on this test's
        // server instance, so the boards read dates offset by that amount.
        java.lang.reflect.Field shift = GameServer.class.getDeclaredField("clockShift");
        shift.setAccessible(true);
        shift.setLong(server, ms);
    }

    private static String[] me(UserInfo user) {
        // Builds the same {user_id, token} pair that player returns, for a user already signed in
        // through the app.
        return new String[]{String.valueOf(user.getUser_id()), user.getToken()};
    }

    /** A player signed in on the stand-in server: {user_id, token}. */
    private static String[] player(String login, String key) throws Exception {
        // Login calls go out as user "0" with an empty token, and the same key is sent as both
        // openid and unionid.
        JSONObject data = api(new String[]{"0", ""}, login, "&openid=" + key + "&unionid=" + key, null);
        return new String[]{data.getString("user_id"), data.getString("token")};
    }

    /** A finished round of the given tag with the given number of right answers. */
    private static void play(String[] who, int tag, int right) throws Exception {
        StringBuilder data = new StringBuilder();
        for (int i = 0; i < right; i++) {
            // Every entry is question 1 with choice 3, and the number of entries is the
            // right-answer count; right = 2 with tag 11 uploads
            // {"tag_id":"11","data":[{...},{...}]}.
            data.append(i == 0 ? "" : ",").append("{\"question_id\":1,\"user_choose\":3}");
        }
        api(who, "result_upload", "", "{\"tag_id\":\"" + tag + "\",\"data\":[" + data + "]}");
    }

    private static JSONObject api(String[] who, String name, String query, String json) throws Exception {
        // User id and token ride in the query of every call, with extra parameters appended after
        // them.
        Request.Builder request = new Request.Builder().url("http://127.0.0.1:" + GameServer.PORT + "/api/" + name
                + "?user_id=" + who[0] + "&token=" + who[1] + query);
        if (json != null) {
            request.post(RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json));
        }
        // With a body the call is a POST of that JSON, otherwise a GET; the reply's "data" object
        // is returned, so a reply without it throws JSONException.
        return new JSONObject(HTTP.newCall(request.build()).execute().body().string()).getJSONObject("data");
    }
}
