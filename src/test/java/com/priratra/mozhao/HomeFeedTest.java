/*
 * Robolectric tests that start at the splash screen, follow it into the home feed and then into a
 * video red-packet screen, all backed by the test's `server`. Most tests add the VIDEO bag to the
 * server before building the home screen, so that bag becomes row 0, the row `openFirst` taps.
 * `home`, `openFirst` and `answer` are meant to be chained in that order. `text` and `shown` then
 * read what the screens display. Answering needs `loginAsQq` to have run first; otherwise the
 * login screen opens and no result dialog appears.
 */
package com.priratra.mozhao;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ksyun.media.player.KSYMediaPlayer;
import com.priratra.mozhao.activity.HomeActivity;
import com.priratra.mozhao.activity.LoginActivity;
import com.priratra.mozhao.activity.SplashActivity;
import com.priratra.mozhao.activity.VideoRedpacketActivity;
import com.priratra.mozhao.adapter.VideoListAdapter;
import com.priratra.mozhao.bean.HomeVideoBean;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.dialog.BaseBottomDialog;
import com.priratra.mozhao.dialog.RedpacketResultDialog;
import com.priratra.mozhao.dialog.ShareDialog;
import com.priratra.mozhao.fragment.RewardListDialog;
import com.priratra.mozhao.server.GameServer;
import com.priratra.mozhao.storage.StoragePaths;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home feed and the video red packets: browse, answer, who grabbed it, share or save. */
public class HomeFeedTest extends AppTestCase {

    /**
     * The question title is compared against this, so a screen only counts as loaded once the
     * bag's question has arrived.
     */
    private static final String QUESTION = "一年有几个月？";
    /**
     * In this bag, `true_choose` 3 points at the third choice: `choose[2]` is "十二", which the
     * screen shows in answer_3. `money` 0.8 is the amount the winner's result dialog and the
     * screen's total report.
     */
    private static final String VIDEO = "{title:'测试视频',nickname:'测试者',question:'" + QUESTION
            + "',choose:['十','十一','十二','十三'],true_choose:3,money:0.8,total_money:8}";

    /**
     * `setup()` takes the splash screen through create, start and resume. The wait ends only when
     * the feed holds at least one row, so callers can tap row 0 straight away.
     */
    private static HomeActivity home() throws Exception {
        HomeActivity home = follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), HomeActivity.class);
        waitFor(() -> feed(home).getAdapter().getItemCount() > 0);
        return home;
    }

    private static RecyclerView feed(Activity home) {
        return home.findViewById(R.id.listview);
    }

    /** Taps the feed's first video (the test's own) and opens the screen it starts, once loaded. */
    private static VideoRedpacketActivity openFirst(HomeActivity home) throws Exception {
        // Tapping the row only queues an intent. `follow` turns it into a running screen.
        row(feed(home), 0).performClick();
        VideoRedpacketActivity screen = follow(home, VideoRedpacketActivity.class);
        waitFor(() -> text(screen, R.id.questions_title).equals(QUESTION));
        return screen;
    }

    /**
     * `BaseBottomDialog` is tested before the fallback cast. Any other type is cast to View, so
     * passing something else throws ClassCastException. The found view must also be a TextView.
     */
    private static String text(Object in, int id) {
        View v = in instanceof Activity ? ((Activity) in).findViewById(id)
                : in instanceof BaseBottomDialog ? ((BaseBottomDialog) in).findView(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /**
     * This polls the fragment manager until the tag appears. The cast is unchecked, so the
     * caller's variable type decides `T`, and a mismatch fails at the caller's assignment.
     */
    @SuppressWarnings("unchecked")
    private static <T> T shown(VideoRedpacketActivity screen, String tag) throws Exception {
        waitFor(() -> screen.getSupportFragmentManager().findFragmentByTag(tag) != null);
        return (T) screen.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * `row` is a layout id such as `R.id.answer_3_layout`, not a position. The result dialog is
     * found by its class name used as the fragment tag.
     */
    private static RedpacketResultDialog answer(VideoRedpacketActivity screen, int row) throws Exception {
        screen.findViewById(row).performClick();
        return shown(screen, RedpacketResultDialog.class.getName());
    }


    /**
     * This reads the private `mediaPlayer` field by reflection, so renaming that field breaks
     * every test that calls it. The data source lets tests check the `/media/v<bag>.mp4` suffix.
     */
    private static String playing(VideoRedpacketActivity screen) throws Exception {
        Field player = VideoRedpacketActivity.class.getDeclaredField("mediaPlayer");
        player.setAccessible(true);
        return ((KSYMediaPlayer) player.get(screen)).getDataSource();
    }

    /** Drags the refresh layout by dy px: down (dy > 0) at the top reloads, up at the bottom loads more. */
    private static void pull(Activity home, int dy) {
        View refresh = home.findViewById(R.id.refresh);
        // An upward drag starts from the last row and a downward drag from row 0. This way the
        // list cannot scroll any further, and the refresh layout takes the gesture.
        feed(home).scrollToPosition(dy < 0 ? feed(home).getAdapter().getItemCount() - 1 : 0);
        // Idling lets the scroll lay out before the touches are sent.
        shadowOf(getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        // The three events share down time `t` and are 10 ms apart. With dy = -300 the finger goes
        // from y 200 to y -100.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 200 + dy, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 200 + dy, 0));
    }

    private static View row(RecyclerView list, int position) {
        // `findViewHolderForAdapterPosition` only finds bound rows, so the row is scrolled into
        // view and laid out first. A row that still isn't bound leads to a NullPointerException.
        list.scrollToPosition(position);
        shadowOf(getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static int bagAt(Activity home, int position) {
        // The click queues an intent but starts no screen. `getNextStartedActivity` takes that
        // intent off the queue, and `bag_id` is read from its serialized "info" extra.
        row(feed(home), position).performClick();
        return ((HomeVideoBean) shadowOf(home).getNextStartedActivity().getSerializableExtra("info")).bag_id;
    }

    @Test
    public void homeFeedLoadsPageByPageAndReloadsFromTheTop() throws Exception {
        // With the added bag the first load shows 4 rows, one more page brings 7, and pulling down
        // resets to 4. Reading row 0's bag proves the reload starts from the top again.
        int bag = server.addVideo(VIDEO);
        HomeActivity home = home();
        RecyclerView feed = feed(home);
        assertEquals(4, feed.getAdapter().getItemCount());
        assertEquals("测试视频", text(row(feed, 0), R.id.title));
        assertEquals("测试者", text(row(feed, 0), R.id.nickname));
        pull(home, -300);
        waitFor(() -> feed.getAdapter().getItemCount() == 7);
        pull(home, 300);
        waitFor(() -> feed.getAdapter().getItemCount() == 4);
        assertEquals(bag, bagAt(home, 0));
    }

    @Test
    public void feedPastItsLastPageKeepsItsVideos() throws Exception {
        HomeActivity home = home();
        pull(home, -300);
        waitFor(() -> feed(home).getAdapter().getItemCount() == 6);
        pull(home, -300);
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals(6, feed(home).getAdapter().getItemCount());
    }

    @Test
    public void loadMoreAfterAFailureAsksForTheMissedPage() throws Exception {
        HomeActivity home = home();
        server.stop();
        pull(home, -300);
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        server = GameServer.start(GameServer.PORT);
        feed(home).scrollToPosition(0);
        shadowOf(getMainLooper()).idle();
        pull(home, -300);
        waitFor(() -> feed(home).getAdapter().getItemCount() == 6);
    }

    /**
     * A standalone adapter binds a bean whose `userinfo` has only a nickname. The opaque red
     * drawable stands for an image left on a recycled row, and binding must replace it.
     */
    @Test
    public void aRecycledRowWithoutAnUploaderAvatarShowsTheDefaultOne() throws Exception {
        HomeActivity home = home();
        VideoListAdapter adapter = new VideoListAdapter(home);
        adapter.addVideos(new Gson().fromJson("[{userinfo:{nickname:'无头像'}}]",
                new TypeToken<ArrayList<HomeVideoBean>>() {}.getType()));
        RecyclerView.ViewHolder row = adapter.onCreateViewHolder(feed(home), 0);
        ImageView avatar = row.itemView.findViewById(R.id.avatar);
        Drawable previous = new ColorDrawable(0xFFFF0000);
        avatar.setImageDrawable(previous);
        adapter.onBindViewHolder(row, 0);
        assertTrue(avatar.getDrawable() != previous);
    }

    @Test
    public void feedWithoutNetworkHintsAndLoadsNothing() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        HomeActivity home = follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), HomeActivity.class);
        shadowOf(getMainLooper()).idle();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.hint_no_net), toast());
        assertEquals(0, feed(home).getAdapter().getItemCount());
    }

    @Test
    public void answerWinsTheRedPacket() throws Exception {
        loginAsQq("winner");
        int bag = server.addVideo(VIDEO);
        VideoRedpacketActivity screen = openFirst(home());
        assertEquals("测试者", text(screen, R.id.nickname));
        assertTrue(playing(screen).endsWith("/media/v" + bag + ".mp4"));
        assertEquals("十二", text(screen, R.id.answer_3));
        RedpacketResultDialog dialog = answer(screen, R.id.answer_3_layout);
        assertEquals("恭喜你获得现金红包", text(dialog, R.id.title));
        assertEquals("0.8", text(dialog, R.id.hint2_1));
        assertEquals("已有1人领取0.8元", text(screen, R.id.total));
        dialog.findView(R.id.publish).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("敬请期待！", toast());
        waitFor(() -> ((ViewGroup) screen.findViewById(R.id.viewers_layout)).getChildCount() == 1);
    }

    @Test
    public void wrongAnswerShowsTheRightOneAndAnotherTryIsARepeat() throws Exception {
        loginAsQq("loser");
        server.addVideo(VIDEO);
        HomeActivity home = home();
        VideoRedpacketActivity screen = openFirst(home);
        RedpacketResultDialog dialog = answer(screen, R.id.answer_1_layout);
        assertEquals("太可惜了，仅差一点", text(dialog, R.id.hint1_1));
        assertEquals(R.drawable.bg_answer_wrong, shadowOf(screen.findViewById(R.id.answer_1_layout).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_answer_right, shadowOf(screen.findViewById(R.id.answer_3_layout).getBackground()).getCreatedFromResId());
        assertEquals("已有1人领取0.0元", text(screen, R.id.total));

        VideoRedpacketActivity again = openFirst(home);
        assertEquals("已有1人领取0.0元", text(again, R.id.total));
        dialog = answer(again, R.id.answer_3_layout);
        assertEquals("你已经答过该题", text(dialog, R.id.hint1_1));
        assertEquals("已有1人领取0.0元", text(again, R.id.total));
    }

    @Test
    public void answerWhileNotLoggedInGoesToLoginFirst() throws Exception {
        server.addVideo(VIDEO);
        VideoRedpacketActivity screen = openFirst(home());
        screen.findViewById(R.id.answer_3_layout).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(getMainLooper()).idle();
        assertNull(screen.getSupportFragmentManager().findFragmentByTag(RedpacketResultDialog.class.getName()));
        loginAsQq("late");
        RedpacketResultDialog dialog = answer(screen, R.id.answer_3_layout);
        assertEquals("0.8", text(dialog, R.id.hint2_1));
    }

    @Test
    public void firstClaimUnderACommaDecimalLocaleAddsTheReward() throws Exception {
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            loginAsQq("komma");
            server.addVideo(VIDEO);
            VideoRedpacketActivity screen = openFirst(home());
            answer(screen, R.id.answer_3_layout);
            assertEquals("已有1人领取0.8元", text(screen, R.id.total));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void rewardListShowsWhoGrabbedItAndOpensARelatedVideo() throws Exception {
        UserInfo me = loginAsQq("grabber");
        server.addVideo(VIDEO);
        HomeActivity home = home();
        row(feed(home), 0).performClick();
        ActivityController<VideoRedpacketActivity> controller = Robolectric.buildActivity(VideoRedpacketActivity.class,
                shadowOf(home).getNextStartedActivity()).setup();
        VideoRedpacketActivity screen = controller.get();
        waitFor(() -> text(screen, R.id.questions_title).equals(QUESTION));
        answer(screen, R.id.answer_3_layout).dismiss();

        screen.findViewById(R.id.redpacket).performClick();
        RewardListDialog rewards = shown(screen, "tag");
        // The list has 2 rows: row 0 holds the nested `videos` list of related bags, and row 1 is
        // the grabber. In that nested list, row 1 is bag 101.
        RecyclerView list = rewards.getView().findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getItemCount() == 2);
        View user = row(list, 1);
        assertEquals(me.getNickname(), text(user, R.id.nickname));
        assertEquals("答对了", text(user, R.id.answer));
        assertEquals("0.8元", text(user, R.id.money));
        row((RecyclerView) row(list, 0).findViewById(R.id.videos), 1).performClick();
        Intent related = shadowOf(screen).getNextStartedActivity();
        assertEquals(VideoRedpacketActivity.class.getName(), related.getComponent().getClassName());
        assertEquals(101, ((HomeVideoBean) related.getSerializableExtra("info")).bag_id);

        // On the new intent the same screen must load bag 101's question and file and drop the
        // open reward dialog.
        controller.newIntent(related);
        waitFor(() -> text(screen, R.id.questions_title).equals("哪种水果外皮是黄色、形状弯弯的？"));
        assertFalse(rewards.isAdded());
        assertTrue(playing(screen).endsWith("/media/v101.mp4"));
    }

    @Test
    public void snapshotIsSavedOrSharedToWeChatOrQq() throws Exception {
        loginAsQq("sharer");
        server.addVideo(VIDEO);
        VideoRedpacketActivity screen = openFirst(home());
        screen.findViewById(R.id.redpacket).performClick();
        RewardListDialog rewards = shown(screen, "tag");
        RecyclerView list = rewards.getView().findViewById(R.id.listview);
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        File[] before = new File(StoragePaths.ROOT_DIR).listFiles();
        row(list, 0).findViewById(R.id.save).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("保存成功", toast());
        assertEquals((before == null ? 0 : before.length) + 1, new File(StoragePaths.ROOT_DIR).listFiles().length);

        // Sharing uses a freshly shown reward list and waits again for its single row.
        screen.findViewById(R.id.redpacket).performClick();
        RewardListDialog again = shown(screen, "tag");
        RecyclerView list2 = again.getView().findViewById(R.id.listview);
        waitFor(() -> list2.getAdapter().getItemCount() == 1);
        row(list2, 0).findViewById(R.id.share).performClick();
        ShareDialog share = shown(screen, ShareDialog.class.getName());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no WeChat app here
        share.findView(R.id.weixin_layout).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        boolean reported = false;
        // The WeChat SDK logs under this tag. Any entry starting "send fail" counts as a report.
        for (ShadowLog.LogItem log : ShadowLog.getLogsForTag("MicroMsg.SDK.MMessageAct")) {
            reported |= log.msg.startsWith("send fail");
        }
        assertTrue("the WeChat SDK reports that no WeChat app took the snapshot", reported);

        // Sharing from the answer's result dialog opens the share dialog again. Picking QQ must
        // end with the screen finishing.
        answer(screen, R.id.answer_3_layout).findView(R.id.share).performClick();
        share = shown(screen, ShareDialog.class.getName());
        share.findView(R.id.qq_layout).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(screen.isFinishing());
    }
}
