/*
 * Plays quiz rounds in AnswerActivity end to end against the game server and the question data in
 * /game-data.json. The tests also read that file to find the right choice for whatever question is
 * on screen. A round is opened with begin, answered with answer, and run to its result with
 * clockOut. All three move the main looper's simulated clock and wait for asynchronous server
 * replies in between. Results are checked in the ResultSurpassDialog the round shows, in the
 * reports the server records, and in the intents the round starts.
 */
package com.priratra.mozhao;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.priratra.mozhao.activity.AnswerActivity;
import com.priratra.mozhao.activity.MainActivity;
import com.priratra.mozhao.activity.MyGradeForDouYinActivity;
import com.priratra.mozhao.activity.ShareActivity;
import com.priratra.mozhao.bean.CurrentRankInfo;
import com.priratra.mozhao.dialog.AnswerOutDialog;
import com.priratra.mozhao.dialog.ResultSurpassDialog;
import com.priratra.mozhao.server.GameServer;
import com.priratra.mozhao.util.PreferenceUtil;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;

import okio.Okio;

import static android.os.Looper.getMainLooper;
import static com.priratra.mozhao.LobbyTest.next;
import static com.priratra.mozhao.LobbyTest.openLobby;
import static com.priratra.mozhao.LobbyTest.otherPlayer;
import static com.priratra.mozhao.LobbyTest.spendHearts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Timed quiz rounds, their result and what follows (J13, J14). */
public class QuizRoundTest extends AppTestCase {

    private static void tick(int seconds) {
        // Advances the main looper one simulated second at a time, running whatever each second's
        // timers post.
        for (int i = 0; i < seconds; i++) shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String title(AnswerActivity round) {
        return ((TextView) round.findViewById(R.id.questions_title)).getText().toString();
    }

    /** The question shown, as the data file of the server stand-in gives it. */
    private static JsonObject question(AnswerActivity round) {
        // The data file is read again on each call. The shown title is matched against each
        // question's text, and a title that matches none fails the test.
        JsonObject data = new JsonParser().parse(new InputStreamReader(QuizRoundTest.class.getResourceAsStream("/game-data.json"))).getAsJsonObject();
        for (JsonElement q : data.getAsJsonArray("questions")) {
            if (q.getAsJsonObject().get("question").getAsString().equals(title(round))) return q.getAsJsonObject();
        }
        throw new AssertionError("no question " + title(round));
    }

    /**
     * Indices 0 to 3 hold the views for choices 1 to 4.
     */
    private static final int[] ANSWERS = {R.id.answer_1_layout, R.id.answer_2_layout, R.id.answer_3_layout, R.id.answer_4_layout};

    /** Taps the right answer, or a wrong one; the next question plays a second later. */
    private static void answer(AnswerActivity round, boolean right) throws Exception {
        int choice = question(round).get("true_choose").getAsInt();
        // choice is 1-based. A right tap uses index choice - 1. A wrong tap uses choice % 4, which
        // is always another option: choice 2 taps index 2 (choice 3), and choice 4 wraps to index
        // 0 (choice 1).
        round.findViewById(ANSWERS[right ? choice - 1 : choice % 4]).performClick();
        String before = title(round);
        // The next question comes one second after the tap, so one second is ticked and then the
        // title is awaited to change.
        tick(1);
        waitFor(() -> !title(round).equals(before));
    }

    /** Counts the cover in and waits for the first question. */
    private static ActivityController<AnswerActivity> begin(Intent intent) throws Exception {
        ActivityController<AnswerActivity> round = Robolectric.buildActivity(AnswerActivity.class, intent).setup();
        // Four simulated seconds carry the round past its opening cover. The title fills once the
        // questions arrive from the server.
        tick(4);
        waitFor(() -> title(round.get()).length() > 0);
        return round;
    }

    private static ResultSurpassDialog clockOut(AnswerActivity round) throws Exception {
        // Ticks up to 70 simulated seconds until the result dialog exists. The 20 ms of real time
        // per tick lets replies on network threads land between ticks.
        for (int i = 0; i < 70 && round.getSupportFragmentManager().findFragmentByTag(ResultSurpassDialog.class.getName()) == null; i++) {
            tick(1);
            Thread.sleep(20);
        }
        // If the loop ran out, the final wait still allows the dialog to appear before the lookup.
        waitFor(() -> round.getSupportFragmentManager().findFragmentByTag(ResultSurpassDialog.class.getName()) != null);
        return (ResultSurpassDialog) round.getSupportFragmentManager().findFragmentByTag(ResultSurpassDialog.class.getName());
    }

    private static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    @Test
    public void dailyRoundFromTheLobbyEndsInTheResult() throws Exception {
        // A rival with one right answer on tag 0 is the player this round must pass.
        otherPlayer("rival", 0, 1);
        loginAsQq("player");
        PreferenceUtil.putBoolean("install", true);
        MainActivity lobby = openLobby().get();
        lobby.findViewById(R.id.item_daily).performClick();
        // The lobby tap records the start, and begin builds the round from that same intent.
        AnswerActivity round = begin(next(lobby, AnswerActivity.class)).get();
        assertEquals("一年有多少个月？", title(round));
        answer(round, true);
        assertEquals(View.VISIBLE, round.findViewById(R.id.answer_right_layout).getVisibility());
        // The sequence is right, wrong, three right, then one more right on the sixth question:
        // six answers, five of them right.
        answer(round, false);
        for (int i = 0; i < 3; i++) answer(round, true);
        assertEquals("大熊猫最主要的食物是什么？", title(round));
        answer(round, true);
        // Each answer is reported on its own, so six reports are expected.
        waitFor(() -> server.getReports().size() == 6);
        assertEquals(new TreeSet<>(Arrays.asList(1, 2, 3, 4, 5, 6)), new TreeSet<>(server.getReports())); // the reports go out in parallel
        ResultSurpassDialog result = clockOut(round);
        // Five right answers give a score of 5. That is also the best score, so a new record, and
        // surpass reads 1, matching the one rival with a single right answer.
        assertEquals("5", text(result, R.id.score));
        assertEquals("5", text(result, R.id.best));
        assertEquals(View.VISIBLE, result.getView().findViewById(R.id.newRecord).getVisibility());
        assertEquals("1", text(result, R.id.surpass));
        assertEquals(View.VISIBLE, result.getView().findViewById(R.id.heart).getVisibility());
    }

    @Test
    public void aRoundStopsTakingAnswersWhenItsClockRunsOut() throws Exception {
        loginAsQq("late");
        // This round is built directly with type 0 rather than entered from the lobby.
        AnswerActivity round = begin(new Intent().putExtra("type", 0)).get();
        answer(round, true);
        answer(round, false);
        ResultSurpassDialog result = clockOut(round);
        // One right and one wrong answer give a score and an award of 1.
        assertEquals("1", text(result, R.id.score));
        assertEquals("1", text(result, R.id.award));
        // Once the result is up, tapping the right answer and close must add no report and open no
        // leave dialog. The report count stays at the two answers given before.
        round.findViewById(ANSWERS[question(round).get("true_choose").getAsInt() - 1]).performClick();
        round.findViewById(R.id.close).performClick();
        // The real sleep and the idle give any late report or dialog time to appear before the
        // checks.
        Thread.sleep(300);
        shadowOf(getMainLooper()).idle();
        assertEquals(2, server.getReports().size());
        assertNull(round.getSupportFragmentManager().findFragmentByTag(AnswerOutDialog.class.getName()));
    }

    @Test
    public void leavingARoundAsksFirst() throws Exception {
        loginAsQq("leaver");
        AnswerActivity round = begin(new Intent().putExtra("type", 1)).get();
        // Closing mid-round asks first, and cancel leaves the round running.
        round.findViewById(R.id.close).performClick();
        shadowOf(getMainLooper()).idle();
        AnswerOutDialog out = (AnswerOutDialog) round.getSupportFragmentManager().findFragmentByTag(AnswerOutDialog.class.getName());
        out.getView().findViewById(R.id.cancel).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(round.isFinishing());
        // The back key asks again with a new dialog, looked up afresh because the first one was
        // dismissed. Confirm then ends the round.
        round.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(getMainLooper()).idle();
        out = (AnswerOutDialog) round.getSupportFragmentManager().findFragmentByTag(AnswerOutDialog.class.getName());
        out.getView().findViewById(R.id.confirm).performClick();
        assertTrue(round.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void afterARoundAgainSharesAndSaves() throws Exception {
        loginAsQq("again");
        PreferenceUtil.putBoolean("install", true);
        ActivityController<MainActivity> lobby = openLobby();
        lobby.get().findViewById(R.id.item_football_layout).performClick();
        AnswerActivity round = begin(next(lobby.get(), AnswerActivity.class)).get();
        answer(round, true);
        ResultSurpassDialog result = clockOut(round);
        result.getView().findViewById(R.id.share_layout).performClick();
        Intent share = next(round, ShareActivity.class);
        assertEquals(1, share.getIntExtra("type", -1));
        // A share from a round result is marked with isAnswer and carries the round's type 1.
        assertTrue(share.getBooleanExtra("isAnswer", false));
        ShareActivity sheet = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        // The share picture is built asynchronously, so the test waits for a bitmap in the image
        // view. Only then does it tap a target, which closes the sheet.
        waitFor(() -> ((ImageView) sheet.findViewById(R.id.img)).getDrawable() instanceof BitmapDrawable);
        sheet.findViewById(R.id.weixin_layout).performClick();
        waitFor(sheet::isFinishing);
        result.getView().findViewById(R.id.save_layout).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size() > 0);
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertTrue(new File(scan.getData().getPath()).length() > 0);
        result.getView().findViewById(R.id.again_layout).performClick();
        waitFor(() -> shadowOf(round).peekNextStartedActivity() != null);
        // Again goes back to the lobby with an intent. The test hands that intent to the running
        // lobby with newIntent, and the lobby starts a round of the same type 1.
        Intent again = next(round, MainActivity.class);
        lobby.newIntent(again);
        assertEquals(1, next(lobby.get(), AnswerActivity.class).getIntExtra("type", -1));
    }

    @Test
    public void againWithoutStaminaStaysOnTheResult() throws Exception {
        loginAsQq("last");
        // Four spent rounds leave one heart. This round uses it, so again finds no stamina left.
        spendHearts(4);
        AnswerActivity round = begin(new Intent().putExtra("type", 0)).get();
        ResultSurpassDialog result = clockOut(round);
        result.getView().findViewById(R.id.again_layout).performClick();
        waitFor(() -> "体力值恢复后继续！".equals(toast()));
        assertNull(shadowOf(round).getNextStartedActivity());
    }

    @Test
    public void themeRoundEndsInTheGradeCertificate() throws Exception {
        loginAsQq("theme");
        // The type 28 round ends by opening the grade screen instead of the result dialog.
        AnswerActivity round = begin(new Intent().putExtra("type", 28)).get();
        answer(round, true);
        // Ticks up to 70 seconds until the start of the grade screen is recorded.
        for (int i = 0; i < 70 && shadowOf(round).peekNextStartedActivity() == null; i++) tick(1);
        waitFor(() -> shadowOf(round).peekNextStartedActivity() != null);
        Intent grade = next(round, MyGradeForDouYinActivity.class);
        // The grade intent carries tag 28, the origin flag and the heart flag. Its CurrentRankInfo
        // has the one right answer as best score and level D.
        assertEquals(28, grade.getIntExtra("tag_id", 0));
        assertTrue(grade.getBooleanExtra("isFromAnswer", false));
        assertEquals(1, grade.getIntExtra("showHeart", 0));
        CurrentRankInfo info = (CurrentRankInfo) grade.getSerializableExtra("info");
        assertEquals("1", info.best_score);
        assertEquals("D", info.level.level);
    }

    @Test
    public void replayPlaysTheTypeOfTheNewIntent() throws Exception {
        loginAsQq("replay");
        ActivityController<AnswerActivity> round = begin(new Intent().putExtra("type", 0));
        // The new intent switches the round to type 1. After the four seconds of the cover, the
        // question comes from tag 1's set, whose text starts as checked.
        round.newIntent(new Intent().putExtra("type", 1));
        tick(4);
        waitFor(() -> title(round.get()).startsWith("一支足球队"));
    }

    /** A server with no questions for tag 0 and only two, on page 1, for tag 1. */
    @Test
    public void roundsWhoseQuestionsRunOutWaitForTheirClock() throws Exception {
        loginAsQq("few");
        // The regular server is stopped so this handler can bind its port.
        server.stop();
        JsonArray all = new JsonParser().parse(new InputStreamReader(getClass().getResourceAsStream("/game-data.json"))).getAsJsonObject().getAsJsonArray("questions");
        HttpServer few = HttpServer.create(new InetSocketAddress("127.0.0.1", GameServer.PORT), 0);
        few.createContext("/", ex -> {
            // The form body is read whole. Only a request ending in page=1&tag_id=1 gets the first
            // two questions of the data file; every other request gets an empty question_list.
            boolean two = Okio.buffer(Okio.source(ex.getRequestBody())).readUtf8().endsWith("page=1&tag_id=1");
            // Each question element prints as JSON, so it goes into the body as it is.
            byte[] body = ("{\"code\":200,\"data\":{\"question_list\":[" + (two ? all.get(0) + "," + all.get(1) : "") + "]}}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        few.start();
        try {
            AnswerActivity none = Robolectric.buildActivity(AnswerActivity.class, new Intent().putExtra("type", 0)).setup().get();
            tick(4);
            Thread.sleep(500);
            shadowOf(getMainLooper()).idle();
            // With an empty list, the title stays empty after the cover and a wait.
            assertEquals("", title(none));
            AnswerActivity round = begin(new Intent().putExtra("type", 1)).get();
            answer(round, true);
            String last = title(round);
            // This right answer uses up tag 1's two questions. A second later the title must still
            // show the same question, since there is no next one and the round waits for its
            // clock.
            round.findViewById(ANSWERS[question(round).get("true_choose").getAsInt() - 1]).performClick();
            tick(1);
            Thread.sleep(500);
            shadowOf(getMainLooper()).idle();
            assertEquals(last, title(round));
        } finally {
            few.stop(0);
        }
    }

    @Test
    public void aResultThatCannotBeSentIsToldToThePlayer() throws Exception {
        loginAsQq("cut");
        AnswerActivity round = begin(new Intent().putExtra("type", 0)).get();
        answer(round, true);
        // Stopping the server after one answer makes the result upload at the round's end fail.
        server.stop();
        // 62 simulated seconds run the round past its clock, so the result is sent. The failed
        // upload shows the no-network toast.
        tick(62);
        waitFor(() -> "当前无网络，请检查网络！".equals(toast()));
    }
}
