/*
 * Plays the revive challenge in ReLiveAnswerActivity, entered from the lobby's revive button,
 * against the game server and the questions in /game-data.json. Each question has its own
 * ten-second countdown. A miss or a timeout opens a failure dialog that offers one revive through
 * a share screen started for a result. A second failure opens the final dialog, and eight right
 * answers end in success. The tests move time in 100 ms steps with pass, return share results with
 * back, and read coin balances by logging in again with see. trueChoose is filled by enter and
 * used by answer, so enter must run before any answer.
 */
package com.priratra.mozhao;

import android.animation.ValueAnimator;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.priratra.mozhao.activity.LoginActivity;
import com.priratra.mozhao.activity.MainActivity;
import com.priratra.mozhao.activity.ReLiveAnswerActivity;
import com.priratra.mozhao.activity.ShareReLiveActivity;
import com.priratra.mozhao.dialog.TimeLimitFailedDialog;
import com.priratra.mozhao.dialog.TimeLimitFailedOverDialog;
import com.priratra.mozhao.dialog.TimeLimitSuccessDialog;
import com.priratra.mozhao.manager.UserManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ReviveTest extends AppTestCase {

    /**
     * Views for choices 1 to 4, at indices 0 to 3.
     */
    private static final int[] ANSWERS = {R.id.answer_1_layout, R.id.answer_2_layout, R.id.answer_3_layout, R.id.answer_4_layout};
    /**
     * Maps each question's text to its right choice, 1 to 4. JUnit creates a new instance for each
     * test, so the map is filled afresh every time.
     */
    private final Map<String, Integer> trueChoose = new HashMap<>();

    /** Lobby, revive button, the 3 s cover, then the first question on screen. */
    private ReLiveAnswerActivity enter(String openid) throws Exception {
        // Animations off, as a device can set: else the 10 s ring sweep runs at once and moves the clock past the limit.
        ValueAnimator.setDurationScale(0);
        loginAsQq(openid);
        // The file is read as UTF-8 so the question texts match what the screen shows.
        for (JsonElement q : new JsonParser().parse(new InputStreamReader(getClass().getResourceAsStream("/game-data.json"),
                StandardCharsets.UTF_8)).getAsJsonObject().getAsJsonArray("questions")) {
            trueChoose.put(q.getAsJsonObject().get("question").getAsString(), q.getAsJsonObject().get("true_choose").getAsInt());
        }
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.game_relive).performClick();
        final ReLiveAnswerActivity act = follow(main, ReLiveAnswerActivity.class);
        // Before it starts, the challenge shows 8, the same number of right answers that success
        // takes.
        assertEquals("8", ((TextView) act.findViewById(R.id.num)).getText().toString());
        // Three simulated seconds carry it past the cover. Then the first question arrives, the
        // cover's view is gone, and the countdown starts at 10.
        pass(3000);
        waitFor(() -> title(act).length() > 0);
        assertNull(act.findViewById(R.id.brief_down));
        assertEquals("10", countDown(act));
        return act;
    }

    /** Moves the clock on in small steps, so timers that post their next tick run in turn. */
    private static void pass(int ms) {
        // Steps of 100 ms, rounded up: pass(8500) takes 85 steps, and pass(50) still takes one.
        for (int t = 0; t < ms; t += 100) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static String title(ReLiveAnswerActivity act) {
        return ((TextView) act.findViewById(R.id.questions_title)).getText().toString();
    }

    private static String countDown(ReLiveAnswerActivity act) {
        return ((TextView) act.findViewById(R.id.count_down)).getText().toString();
    }

    private void answer(ReLiveAnswerActivity act, boolean right) {
        int choose = trueChoose.get(title(act));
        // A right tap uses index choose - 1. A wrong tap uses choose % 4, always another option;
        // for example, choice 4 taps index 0.
        act.findViewById(ANSWERS[right ? choose - 1 : choose % 4]).performClick();
    }

    /** Answers right and lets the next question come up after its 1 s. */
    private void answerRight(ReLiveAnswerActivity act, int times) {
        for (int i = 0; i < times; i++) {
            String before = title(act);
            answer(act, true);
            // The next question appears one second after a right answer, and the title must differ
            // afterwards.
            pass(1000);
            assertFalse(before.equals(title(act)));
        }
    }

    private static <T extends DialogFragment> T dialog(final ReLiveAnswerActivity act, final Class<T> type) throws Exception {
        waitFor(() -> act.getSupportFragmentManager().findFragmentByTag(type.getName()) != null);
        // The dialog is found with its class name as the tag and must be showing, not just added.
        T dialog = type.cast(act.getSupportFragmentManager().findFragmentByTag(type.getName()));
        assertTrue(dialog.getDialog().isShowing());
        return dialog;
    }

    private static String text(DialogFragment dialog, int id) {
        return ((TextView) dialog.getView().findViewById(id)).getText().toString();
    }

    /** Taps the dialog's button and returns the share screen it opens for a result. */
    private static ShareReLiveActivity share(ReLiveAnswerActivity act, DialogFragment dialog, int button, int shareType) {
        dialog.getView().findViewById(button).performClick();
        // peek leaves the request in place for back, which takes it later. Its shareType picks the
        // card: 1 after a failure, 2 after the final failure, 3 after success.
        ShadowActivity.IntentForResult sent = shadowOf(act).peekNextStartedActivityForResult();
        assertNotNull(sent);
        assertEquals(shareType, sent.intent.getIntExtra("shareType", 0));
        return follow(act, ShareReLiveActivity.class);
    }

    /** Taps a button on the share screen and hands the result it closes with back to the challenge. */
    private static void back(ReLiveAnswerActivity act, ShareReLiveActivity card, int button) {
        // The request is taken before the tap so its intent can be handed back together with the
        // result code the card finishes with.
        ShadowActivity.IntentForResult sent = shadowOf(act).getNextStartedActivityForResult();
        card.findViewById(button).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(card.isFinishing());
        // receiveResult delivers the card's result code to the challenge, as the system would.
        shadowOf(act).receiveResult(sent.intent, shadowOf(card).getResultCode(), null);
        shadowOf(getMainLooper()).idle();
    }

    private static String cardText(ShareReLiveActivity card, int snap, int id) {
        return ((TextView) card.findViewById(snap).findViewById(id)).getText().toString();
    }

    private static String see(String openid) throws Exception {
        // Logging in again returns the current coin balance, and it also makes that player the
        // current user.
        return loginAsQq(openid).getCoin();
    }

    @Test
    public void allRightFromTheLobbyEndsInSuccessAndItsShareCard() throws Exception {
        // Coins of its own first: a round of five right answers.
        LobbyTest.otherPlayer("revive-win", 0, 5);
        assertEquals("5", see("revive-win"));
        ReLiveAnswerActivity act = enter("revive-win");
        // Seven right answers, then the eighth right one ends the challenge in success.
        answerRight(act, 7);
        answer(act, true);
        TimeLimitSuccessDialog success = dialog(act, TimeLimitSuccessDialog.class);
        assertEquals("本次挑战共答对8题获得", text(success, R.id.num));
        // Eight right answers add 8 coins: 5 + 8 = 13.
        assertEquals("13", see("revive-win"));
        assertEquals("8", text(success, R.id.score));
        // The success share uses the snap3 card.
        ShareReLiveActivity card = share(act, success, R.id.share_layout, 3);
        assertEquals(View.VISIBLE, card.findViewById(R.id.snap3).getVisibility());
        assertEquals("本次挑战共答对8题获得", cardText(card, R.id.snap3, R.id.num));
        assertEquals("8", cardText(card, R.id.snap3, R.id.score));
        // Closing the success dialog ends the challenge.
        success.getView().findViewById(R.id.close).performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void aMissAsksGuestsToLogInThenASharedReviveReplaysItAndTheSecondMissIsOver() throws Exception {
        ReLiveAnswerActivity act = enter("revive-lose");
        answerRight(act, 2);
        String question = title(act);
        answer(act, false);
        TimeLimitFailedDialog failed = dialog(act, TimeLimitFailedDialog.class);
        // With from set to 0, the revive tap sends the player to log in; with 2, it goes on to the
        // share screen.
        UserManager.getInstance().getUser().setFrom(0);
        failed.getView().findViewById(R.id.relive_layout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        UserManager.getInstance().getUser().setFrom(2);

        // The failure card shows the question that was missed.
        ShareReLiveActivity card = share(act, failed, R.id.relive_layout, 1);
        assertEquals(question, cardText(card, R.id.snap1, R.id.question));
        // A share target closes the card with a result that revives. The failure dialog goes away,
        // and the same question comes back with a fresh countdown of 10.
        back(act, card, R.id.weixin_layout);
        assertFalse(failed.isAdded());
        assertEquals(question, title(act));
        assertEquals("10", countDown(act));

        answerRight(act, 1);
        // One more right answer, then a second miss: three right in all, shown on the final dialog
        // and on its snap2 card.
        answer(act, false);
        TimeLimitFailedOverDialog over = dialog(act, TimeLimitFailedOverDialog.class);
        assertEquals("本次挑战共答对3题获得", text(over, R.id.num));
        assertEquals("3", text(over, R.id.score));
        card = share(act, over, R.id.share_layout, 2);
        assertEquals("本次挑战共答对3题获得", cardText(card, R.id.snap2, R.id.num));
        // The three right answers are also the coins earned, 3.
        assertEquals("3", see("revive-lose"));
    }

    @Test
    public void eachQuestionHasTheLimitAndATimeoutCostsTheReviveButKeepsEarlierRightAnswers() throws Exception {
        ReLiveAnswerActivity act = enter("revive-clock");
        // 8.5 s into the first question, the countdown reads 2.
        pass(8500);
        assertEquals("2", countDown(act));
        answerRight(act, 1);
        // A right answer gives the next question a fresh 10.
        assertEquals("10", countDown(act));
        String question = title(act);
        pass(9000);
        // At 9 s the countdown reads 1 and nothing has failed yet; the tenth second brings the
        // failure dialog.
        assertEquals("1", countDown(act));
        assertNull(act.getSupportFragmentManager().findFragmentByTag(TimeLimitFailedDialog.class.getName()));
        pass(1000);
        TimeLimitFailedDialog failed = dialog(act, TimeLimitFailedDialog.class);

        // Cancel on the share card returns a result that keeps the dialog; qq_layout revives.
        back(act, share(act, failed, R.id.relive_layout, 1), R.id.cancel);
        assertTrue(failed.isAdded());
        back(act, share(act, failed, R.id.relive_layout, 1), R.id.qq_layout);
        assertFalse(failed.isAdded());
        assertEquals(question, title(act));
        assertEquals("10", countDown(act));

        // After the revive, 9.5 s is still within the limit, and the second that follows brings
        // the final dialog.
        pass(9500);
        assertNull(act.getSupportFragmentManager().findFragmentByTag(TimeLimitFailedOverDialog.class.getName()));
        pass(1000);
        TimeLimitFailedOverDialog over = dialog(act, TimeLimitFailedOverDialog.class);
        // The right answer given before the timeout still counts.
        assertEquals("本次挑战共答对1题获得", text(over, R.id.num));
        over.getView().findViewById(R.id.close).performClick();
        assertTrue(act.isFinishing());
    }

    @Test
    public void withoutItsQuestionsTheClockStopsAndSaysSo() throws Exception {
        ValueAnimator.setDurationScale(0);
        loginAsQq("revive-offline");
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.game_relive).performClick();
        ReLiveAnswerActivity act = follow(main, ReLiveAnswerActivity.class);
        // The server stops during the cover, so the question request fails with the no-network
        // toast.
        server.stop();
        pass(3000);
        waitFor(() -> "当前无网络，请检查网络！".equals(toast()));
        // Eleven more seconds, longer than a full countdown, bring no failure dialog, so the clock
        // never ran.
        pass(11000);
        assertNull(act.getSupportFragmentManager().findFragmentByTag(TimeLimitFailedDialog.class.getName()));
    }

    @Test
    public void anEmptyQuestionListStopsTheClockAndSaysSo() throws Exception {
        ValueAnimator.setDurationScale(0);
        loginAsQq("revive-empty");
        MainActivity main = launch(MainActivity.class, new Intent());
        main.findViewById(R.id.game_relive).performClick();
        ReLiveAnswerActivity act = follow(main, ReLiveAnswerActivity.class);
        server.stop();
        // A reply with an empty question list shows the data error toast instead, and again no
        // clock runs.
        HttpServer empty = LobbyTest.replying("{\"code\":200,\"data\":{\"question_list\":[]}}", new CountDownLatch(0));
        try {
            pass(3000);
            waitFor(() -> "数据有误！".equals(toast()));
            pass(11000);
            assertNull(act.getSupportFragmentManager().findFragmentByTag(TimeLimitFailedDialog.class.getName()));
        } finally {
            empty.stop(0);
        }
    }

    @Test
    public void aResultThatCannotBeSentSaysSo() throws Exception {
        ReLiveAnswerActivity act = enter("revive-cut");
        // Seven right answers, then the server stops, so the eighth right answer ends the run with
        // a result upload that fails.
        answerRight(act, 7);
        server.stop();
        answer(act, true);
        waitFor(() -> "当前无网络，请检查网络！".equals(toast()));
    }

    @Test
    public void aNewIntentStartsTheRunAfreshWithOneClock() throws Exception {
        ReLiveAnswerActivity act = enter("revive-again");
        answerRight(act, 1);
        // onNewIntent is protected, so it is called by reflection with an empty intent.
        ReflectionHelpers.callInstanceMethod(act, "onNewIntent", ClassParameter.from(Intent.class, new Intent()));
        pass(3000);
        assertEquals("10", countDown(act));
        // One second after the new cover, the countdown reads 9, not 8, so only one clock ticks. A
        // clock left over from the earlier question would make it drop twice.
        pass(1000);
        assertEquals("9", countDown(act));
    }
}
