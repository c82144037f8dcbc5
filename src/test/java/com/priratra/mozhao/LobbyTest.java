/*
 * Drives the lobby and the screens around it through Robolectric, against the game server on
 * GameServer.PORT at the loopback address. The inherited server field holds that server, and some
 * tests stop it and bind their own HttpServer on the same port. The static helpers openLobby,
 * next, spendHearts, otherPlayer and replying are also used by QuizRoundTest and ReviveTest, so
 * their behaviour is part of those tests too. Server-side state is set up first with plain HTTP
 * calls, then the activity is opened. Asynchronous work is waited out with waitFor, or with a real
 * sleep followed by idling the main looper.
 */
package com.priratra.mozhao;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.priratra.mozhao.activity.AnswerActivity;
import com.priratra.mozhao.activity.ChallengeActivity;
import com.priratra.mozhao.activity.FightingRoleSelectActivity;
import com.priratra.mozhao.activity.GameBriefActivity;
import com.priratra.mozhao.activity.HomeActivity;
import com.priratra.mozhao.activity.MainActivity;
import com.priratra.mozhao.activity.MyGradeActivity;
import com.priratra.mozhao.activity.RankActivity;
import com.priratra.mozhao.activity.ReLiveAnswerActivity;
import com.priratra.mozhao.activity.SettingActivity;
import com.priratra.mozhao.activity.ShareActivity;
import com.priratra.mozhao.activity.ThemeGameListActivity;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.dialog.LoadingDialog;
import com.priratra.mozhao.dialog.UpdateDialog;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.server.GameServer;
import com.priratra.mozhao.util.PreferenceUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game lobby, its entries, the update, the guide and the challenge card (J11, J12, J22, J24). */
public class LobbyTest extends AppTestCase {

    /** Opens the lobby as the user does: the Mine tab of the home screen, then its game row. */
    static ActivityController<MainActivity> openLobby() {
        // The Mine tab is tapped and the looper idled first, so its page is in place before its
        // game row is tapped. The game row only records a start of MainActivity, which is then
        // built from that very intent.
        HomeActivity home = launch(HomeActivity.class, null);
        home.findViewById(R.id.mine_layout).performClick();
        shadowOf(getMainLooper()).idle();
        home.findViewById(R.id.game_layout).performClick();
        // setup() runs the lifecycle up to resumed. The controller is returned rather than the
        // activity, so callers can later deliver a new intent or drive its lifecycle.
        return Robolectric.buildActivity(MainActivity.class, next(home, MainActivity.class)).setup();
    }

    static Intent next(Activity from, Class<?> expected) {
        // getNextStartedActivity removes the intent it returns, so each start is checked once and
        // a following call sees the next start or null.
        Intent next = shadowOf(from).getNextStartedActivity();
        // The null guard turns a missing start into a failed comparison of the class name with
        // null, instead of a NullPointerException.
        assertEquals(expected.getName(), next == null ? null : next.getComponent().getClassName());
        return next;
    }


    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts rounds on the server for the current user, each costing one heart. */
    static void spendHearts(int n) throws Exception {
        // Each call is synchronous and its response is closed, so the server has handled all n
        // requests when this returns. The first test spends two hearts and then expects three of
        // five to be left.
        for (int i = 0; i < n; i++) {
            new OkHttpClient().newCall(new Request.Builder().url(ApiUrls.getUrl(ApiUrls.QUESTION_LIST))
                    .post(new FormBody.Builder().add("page", "1").build()).build()).execute().close();
        }
    }

    /** Another player who got {@code right} answers (question 1, answer 3) in a round of the tag. */
    static void otherPlayer(String openid, int tag, int right) throws Exception {
        // Logs in as that player, which makes them the current user, so callers log their own user
        // in again afterwards.
        UserInfo user = loginAsQq(openid);
        StringBuilder data = new StringBuilder();
        // Builds right copies of the answer object, joined by commas. With right = 2 this gives
        // two objects separated by one comma; right = 0 leaves the array empty, a round with no
        // right answers.
        for (int i = 0; i < right; i++) data.append(i == 0 ? "" : ",").append("{\"question_id\":1,\"user_choose\":3}");
        // Uses the id and token from the login just made, so the uploaded round counts for that
        // player.
        String json = "{\"user_id\":" + user.getUser_id() + ",\"token\":\"" + user.getToken() + "\",\"tag_id\":" + tag + ",\"data\":[" + data + "]}";
        new OkHttpClient().newCall(new Request.Builder().url(ApiUrls.getUrl(ApiUrls.RESULT_UPLOAD))
                .post(RequestBody.create(MediaType.parse("application/json"), json)).build()).execute().close();
    }

    static int hearts(Activity lobby) {
        int n = 0;
        for (int id : new int[]{R.id.heart_1, R.id.heart_2, R.id.heart_3, R.id.heart_4, R.id.heart_5}) {
            // A heart counts as full when its drawable was created from icon_heart_selected, so
            // the result runs from 0 to 5 over the five heart views.
            if (shadowOf(((ImageView) lobby.findViewById(id)).getDrawable()).getCreatedFromResId() == R.drawable.icon_heart_selected) n++;
        }
        return n;
    }

    @Test
    public void lobbyShowsStaminaAndItsRecoveryAndStartsTheFirstDailyRound() throws Exception {
        loginAsQq("lobby");
        // Two rounds started on the server before the lobby opens leave three hearts.
        spendHearts(2);
        MainActivity lobby = openLobby().get();
        // Opening the lobby starts the first daily round by itself, with type 0.
        assertEquals(0, next(lobby, AnswerActivity.class).getIntExtra("type", -1));
        // The heart count reaches the app's user info asynchronously, so the test waits for it.
        // The simulated second that follows lets the lobby redraw its views from it.
        waitFor(() -> UserManager.getInstance().getUserInfo().getHealth_point() == 3);
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, hearts(lobby));
        assertEquals("1", text(lobby, R.id.time));
        // The recovery countdown must read between 00:08:00 and 00:09:59 at this point.
        assertTrue(text(lobby, R.id.recover_time).matches("00:0[89]:\\d\\d"));
        // Steps through simulated seconds, at most 700, until a fourth heart shows, so the test
        // does not depend on the exact second of recovery.
        for (int i = 0; i < 700 && hearts(lobby) < 4; i++) shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, hearts(lobby));
        for (int i = 0; i < 3; i++) shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, hearts(lobby));
        // After a heart recovers, the countdown starts over for the next one. Three more seconds
        // take it to 00:09:57, which fits a restart at 00:10:00, and the count stays at 4.
        assertEquals("00:09:57", text(lobby, R.id.recover_time));
        // Recreating the lobby must not start another round. The automatic start was already
        // consumed by next above, so any intent found here would be a new one.
        lobby.recreate();
        assertNull(shadowOf(lobby).getNextStartedActivity());
    }

    @Test
    public void lobbyEntriesOpenTheirScreens() throws Exception {
        loginAsQq("entries");
        PreferenceUtil.putBoolean("install", true);
        MainActivity lobby = openLobby().get();
        // Each row holds a view id, the screen its tap must start and, optionally, the type extra
        // that start must carry.
        Object[][] entries = {{R.id.avatar, MyGradeActivity.class}, {R.id.header_right_icon, SettingActivity.class},
                {R.id.item_football_layout, AnswerActivity.class, 1}, {R.id.item_daily, AnswerActivity.class, 0},
                {R.id.item_ranking, RankActivity.class, 0}, {R.id.game_relive, ReLiveAnswerActivity.class},
                {R.id.game_theme, ThemeGameListActivity.class}, {R.id.game_rank, RankActivity.class},
                {R.id.game_fighting, FightingRoleSelectActivity.class}, {R.id.game_brief, GameBriefActivity.class}};
        for (Object[] e : entries) {
            lobby.findViewById((Integer) e[0]).performClick();
            Intent intent = next(lobby, (Class<?>) e[1]);
            // Only rows with a third element check the type. getIntExtra falls back to -1, so a
            // start without the extra fails the check.
            if (e.length > 2) assertEquals(e[2], intent.getIntExtra("type", -1));
        }
        // The time-limited entry starts its round only after an asynchronous step, so the test
        // waits for the start to be recorded instead of reading it right after the click.
        lobby.findViewById(R.id.game_timelimit).performClick();
        waitFor(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        assertEquals(0, next(lobby, AnswerActivity.class).getIntExtra("type", -1));
    }

    @Test
    public void outOfStaminaNoRoundStarts() throws Exception {
        loginAsQq("tired");
        // Five rounds spend all five hearts. The user is logged in again after the spending,
        // before the lobby opens with no stamina.
        spendHearts(5);
        loginAsQq("tired");
        MainActivity lobby = openLobby().get();
        // These three entries refuse at once: their toast is there after one idle. The toast is
        // reset before each tap so an earlier one cannot satisfy the check.
        for (int id : new int[]{R.id.item_daily, R.id.item_football_layout, R.id.game_relive}) {
            ShadowToast.reset();
            lobby.findViewById(id).performClick();
            shadowOf(getMainLooper()).idle();
            assertEquals("体力恢复后继续！", toast());
        }
        lobby.findViewById(R.id.game_timelimit).performClick();
        // The time-limited entry refuses only after an asynchronous step, and with a slightly
        // different message, so its toast is awaited.
        waitFor(() -> "体力值恢复后继续！".equals(toast()));
        assertNull(shadowOf(lobby).getNextStartedActivity());
    }

    @Test
    public void lobbyIsSingleTaskSoAgainReachesTheRunningLobby() throws Exception {
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager()
                .getActivityInfo(new android.content.ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class), 0);
        // Reads the launch mode from the manifest data the package manager holds, without starting
        // the lobby twice.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, info.launchMode);
    }

    /** The app is signed with {@code app}; the host reads {@code apk} from the downloaded archive. */
    private static File signedUpdate(String app, String apk) {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Sets the installed app's signatures to the hex string app, through the package info the
        // shadow package manager keeps.
        shadowOf(pm).getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).signatures = new Signature[]{new Signature(app)};
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "update.apk");
        PackageInfo archive = new PackageInfo();
        archive.packageName = RuntimeEnvironment.getApplication().getPackageName();
        archive.signatures = new Signature[]{new Signature(apk)};
        // Registers archive info for the update file's path, so reading that archive reports the
        // app's package name and the signature apk. Equal strings make the two signatures match;
        // different strings make them differ.
        shadowOf(pm).setPackageArchiveInfo(file.getPath(), archive);
        // Only the path is set up here; the file itself is written by the download.
        return file;
    }

    @Test
    public void updateDownloadsTheApkAgainAfterAFailureAndAsksToInstallIt() throws Exception {
        byte[] apk = "new version".getBytes();
        loginAsQq("updater");
        server.setUpdate(1, apk);
        File file = signedUpdate("0a0b", "0a0b");
        PreferenceUtil.putBoolean("install", true);
        MainActivity lobby = openLobby().get();
        // The update dialog appears after the lobby's asynchronous check and is looked up with its
        // class name as the fragment tag.
        waitFor(() -> lobby.getSupportFragmentManager().findFragmentByTag(UpdateDialog.class.getName()) != null);
        DialogFragment dialog = (DialogFragment) lobby.getSupportFragmentManager().findFragmentByTag(UpdateDialog.class.getName());
        assertEquals("发现新版本", ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
        // Stopping the server before the confirm tap makes the first download fail, which
        // exercises the retry path.
        server.stop();
        dialog.getView().findViewById(R.id.confirm).performClick();
        waitFor(() -> "下载失败！".equals(toast()));
        // After the failure the progress bar is hidden again, leaving the dialog ready for another
        // tap.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.progress).getVisibility());
        // A fresh server on the same port replaces the stopped one in the shared field and is
        // given the same update.
        server = GameServer.start(GameServer.PORT);
        server.setUpdate(1, apk);
        dialog.getView().findViewById(R.id.confirm).performClick();
        waitFor(() -> shadowOf(lobby).peekNextStartedActivity() != null);
        Intent install = shadowOf(lobby).getNextStartedActivity();
        // The second download ends in an install request: a view intent with the package-archive
        // MIME type that points at the update file, whose bytes must equal the served ones.
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(file.getPath(), install.getData().getPath());
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void forcedUpdateWithAnotherSignatureIsNotInstalled() throws Exception {
        loginAsQq("updater");
        server.setUpdate(2, "other signer".getBytes());
        // The app and the archive are given different signature strings.
        File file = signedUpdate("0a0b", "0c0d");
        PreferenceUtil.putBoolean("install", true);
        MainActivity lobby = openLobby().get();
        waitFor(() -> lobby.getSupportFragmentManager().findFragmentByTag(UpdateDialog.class.getName()) != null);
        DialogFragment dialog = (DialogFragment) lobby.getSupportFragmentManager().findFragmentByTag(UpdateDialog.class.getName());
        ProgressBar progress = (ProgressBar) dialog.getView().findViewById(R.id.progress);
        // The download starts without any tap and is followed until the bar reads 100 and the file
        // exists.
        waitFor(() -> progress.getProgress() == 100 && file.exists());
        // The real sleep lets the background work after the download finish and post to the main
        // thread; the idle then runs those posts.
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        // With the signatures differing, the dialog hides its button row and no install intent is
        // started.
        assertEquals(View.GONE, dialog.getView().findViewById(R.id.bottom_layout).getVisibility());
        assertNull(shadowOf(lobby).getNextStartedActivity());
    }

    @Test
    public void guideShowsTheGameRules() throws Exception {
        PreferenceUtil.putBoolean("install", true);
        loginAsQq("guide");
        MainActivity lobby = openLobby().get();
        lobby.findViewById(R.id.game_brief).performClick();
        GameBriefActivity brief = follow(lobby, GameBriefActivity.class);
        LinearLayout rules = (LinearLayout) brief.findViewById(R.id.container);
        // The rules arrive from the server. Six children read as three pairs of a title and its
        // text: indices 0 and 4 are titles, and index 1 is the first rule's body.
        waitFor(() -> rules.getChildCount() == 6);
        assertEquals("限时赛", ((TextView) rules.getChildAt(0)).getText().toString());
        assertTrue(((TextView) rules.getChildAt(1)).getText().toString().startsWith("在限定时间内答题"));
        assertEquals("好友对战", ((TextView) rules.getChildAt(4)).getText().toString());
    }

    /** Stands in for the game server: answers every request with this body once the gate opens. */
    static HttpServer replying(String body, CountDownLatch gate) throws Exception {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", GameServer.PORT), 0);
        // Every path gets the same body, whatever API the app called.
        http.createContext("/", ex -> {
            try {
                // The handler thread blocks until the latch reaches zero. A latch of 0 replies at
                // once; a latch of 1 holds the reply until the test counts down.
                gate.await();
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupted wait is wrapped in
                // one.
                throw new IOException(e);
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the UTF-8 byte count, not the string length, so bodies with
            // non-ASCII text are framed correctly.
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        // The server is returned already started. Callers stop it with stop(0) in a finally block,
        // which frees the port for the next test.
        http.start();
        return http;
    }

    @Test
    public void guideWithRulesItCannotReadStaysOpen() throws Exception {
        server.stop();
        // The rule comes back as an empty object, which gives the brief screen nothing to build
        // rules from.
        HttpServer odd = replying("{\"code\":200,\"data\":{\"rule\":{}}}", new CountDownLatch(0));
        try {
            GameBriefActivity brief = launch(GameBriefActivity.class, new Intent());
            // The sleep lets the response reach the app and the idle runs its callback. After
            // that, the loading dialog must be gone rather than left over the screen.
            Thread.sleep(500);
            shadowOf(getMainLooper()).idle();
            assertNull(brief.getSupportFragmentManager().findFragmentByTag(LoadingDialog.class.getName()));
        } finally {
            odd.stop(0);
        }
    }

    @Test
    public void challengeCardClosedBeforeItsTopThreeArrive() throws Exception {
        server.stop();
        // The latch holds the reply back until the card is closed.
        CountDownLatch closed = new CountDownLatch(1);
        HttpServer late = replying("{\"code\":200,\"data\":{\"list\":[{\"nickname\":\"first\"}]}}", closed);
        try {
            ActivityController<ChallengeActivity> card = Robolectric.buildActivity(ChallengeActivity.class,
                    new Intent().putExtra("type", ChallengeActivity.TYPE_WORLD_CUP)).setup();
            card.get().findViewById(R.id.back).performClick();
            // Back is tapped and the lifecycle is run through destroy before the reply is
            // released. The late callback therefore reaches a destroyed activity, and the test
            // passes if handling it throws nothing.
            card.pause().stop().destroy();
            closed.countDown();
            Thread.sleep(500);
            shadowOf(getMainLooper()).idle();
        } finally {
            late.stop(0);
        }
    }

    /**
     * Native graphics give the saved picture real pixels, so the saved file has a non-zero length.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void challengeCardShowsTopThreeSavesSharesStartsAndRanks() throws Exception {
        // Four other players on tag 1, with 3, 2, 1 and 0 right answers, give the ranking enough
        // entries to fill third place.
        otherPlayer("c1", 1, 3);
        otherPlayer("c2", 1, 2);
        otherPlayer("c3", 1, 1);
        otherPlayer("c4", 1, 0);
        loginAsQq("challenger");
        ChallengeActivity card = launch(ChallengeActivity.class, new Intent().putExtra("type", ChallengeActivity.TYPE_WORLD_CUP));
        assertEquals("世界杯挑战赛", text(card, R.id.header_title));
        assertEquals("开始挑战", text(card, R.id.start));
        waitFor(() -> card.findViewById(R.id.third_layout).getVisibility() == View.VISIBLE);
        card.findViewById(R.id.save_layout).performClick();
        // Saving ends in a media scanner broadcast that names the saved file, and that file must
        // not be empty.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() > 0);
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(new File(scan.getData().getPath()).length() > 0);
        card.findViewById(R.id.share_layout).performClick();
        // Share, start and rank each pass type 1 on from this card.
        assertEquals(1, next(card, ShareActivity.class).getIntExtra("type", -1));
        card.findViewById(R.id.start).performClick();
        assertEquals(1, next(card, AnswerActivity.class).getIntExtra("type", -1));
        card.findViewById(R.id.rank_layout).performClick();
        assertEquals(1, next(card, RankActivity.class).getIntExtra("type", -1));
    }
}
