/*
 * Runs the account screens end to end against the local game server: QQ and Weixin login, the Mine
 * tab refreshed from the server, the wallet's code image, the paged answer record, settings with
 * cache clearing and logout to a guest, and behaviour without a network. Each test logs a user in
 * through AppTestCase and seeds server state with answer or server.addVideo. It then drives real
 * activities by clicks and follows the intents they start. Results are checked both in
 * UserManager's in-memory user and in the copy saved under the "userInfo" preference.
 */
package com.priratra.mozhao;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.priratra.mozhao.activity.AboutUsActivity;
import com.priratra.mozhao.activity.BaseWebActivity;
import com.priratra.mozhao.activity.HomeActivity;
import com.priratra.mozhao.activity.LoginActivity;
import com.priratra.mozhao.activity.MainActivity;
import com.priratra.mozhao.activity.RecordActivity;
import com.priratra.mozhao.activity.SettingActivity;
import com.priratra.mozhao.activity.SplashActivity;
import com.priratra.mozhao.activity.VideoRedpacketActivity;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.HomeVideoBean;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.dialog.OfficialCodeDialog;
import com.priratra.mozhao.fragment.HomeMineFragment;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.storage.StoragePaths;
import com.priratra.mozhao.util.PreferenceUtil;
import com.priratra.mozhao.widgets.WebViewController;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends AppTestCase {

    /**
     * Runs the splash screen through setup and takes the HomeActivity it starts; the test fails if
     * the splash starts anything else.
     */
    private static HomeActivity home() {
        return follow(Robolectric.buildActivity(SplashActivity.class).setup().get(), HomeActivity.class);
    }

    /**
     * The Mine tab's fragment must already be attached to the home screen's fragment manager, or
     * the AssertionError names the missing tab.
     */
    private static View mine(HomeActivity home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeMineFragment) return f.getView();
        }
        throw new AssertionError("no Mine tab");
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }


    /**
     * Parses the saved preference on each call, so it shows what the app persisted and not the
     * user held in UserManager.
     */
    private static UserInfo saved() {
        return new Gson().fromJson(PreferenceUtil.getString("userInfo"), UserInfo.class);
    }

    /** The current user answers the given red-packet videos on the server, each with choice 2. */
    private static void answer(int... bags) throws Exception {
        OkHttpClient client = new OkHttpClient();
        for (int bag : bags) {
            // Each bag id is a separate request; the body is ignored, and close releases the
            // connection.
            client.newCall(new Request.Builder().url(ApiUrls.getUrl(ApiUrls.ANSWER_URL) + "&bag_id=" + bag + "&state=2").build()).execute().close();
        }
    }

    @Test
    public void qqLoginFromTheMineTabSetsAndSavesTheUser() throws Exception {
        HomeActivity home = home();
        home.findViewById(R.id.mine_layout).performClick();
        LoginActivity login = follow(home, LoginActivity.class);
        login.findViewById(R.id.protocol_hint).performClick();
        assertEquals(ApiUrls.PROTOCOL_URL, follow(login, BaseWebActivity.class).getIntent().getStringExtra("url"));
        login.findViewById(R.id.qq_layout).performClick();
        // The login reply arrives on another thread and the activity finishes once it has been
        // handled, so waiting for isFinishing waits for the user to be set.
        waitFor(login::isFinishing);
        UserInfo user = UserManager.getInstance().getUser();
        // from 2 marks a QQ login and is the value loginAsQq also sets; the Weixin test expects 1
        // and a guest 0.
        assertEquals(2, user.getFrom());
        assertFalse(user.getUsersig().isEmpty());
        assertNotNull(user.getRank());
        assertEquals(user.getUser_id(), saved().getUser_id());
        assertEquals(2, saved().getFrom());
        // Once logged in, the Mine tab switches the pager to page 1 instead of opening the login
        // screen again.
        home.findViewById(R.id.mine_layout).performClick();
        assertEquals(1, ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void mineTabShowsTheUserRefreshedFromTheServer() throws Exception {
        UserInfo user = loginAsQq("mine");
        // The answers are placed before the home screen opens, so the refresh it makes for the
        // Mine tab already sees them.
        answer(101, 102);
        HomeActivity home = home();
        home.findViewById(R.id.mine_layout).performClick();
        View mine = mine(home);
        // The balance text comes from the server refresh, so the test waits for it; the same 0.5
        // must then be saved in the preference.
        waitFor(() -> "0.5元".equals(text(mine, R.id.balance)));
        assertEquals(user.getNickname(), text(mine, R.id.nickname));
        assertEquals("0", text(mine, R.id.see));
        assertEquals(0.5f, saved().getMoney(), 0.001f);
        ImageView avatar = (ImageView) mine.findViewById(R.id.avatar);
        // Drawables from one resource share a ConstantState, so a different state means the avatar
        // has been replaced by a loaded image.
        Drawable.ConstantState none = home.getResources().getDrawable(R.drawable.icon_default_avatar).getConstantState();
        waitFor(() -> avatar.getDrawable() != null && avatar.getDrawable().getConstantState() != none);
    }

    @Test
    public void walletShowsTheOfficialCodeAndSavesIt() throws Exception {
        loginAsQq("wallet");
        HomeActivity home = home();
        home.findViewById(R.id.mine_layout).performClick();
        mine(home).findViewById(R.id.wallet_layout).performClick();
        waitFor(() -> home.getSupportFragmentManager().findFragmentByTag(OfficialCodeDialog.class.getName()) != null);
        OfficialCodeDialog dialog = (OfficialCodeDialog) home.getSupportFragmentManager().findFragmentByTag(OfficialCodeDialog.class.getName());
        assertNotNull(((ImageView) dialog.findView(R.id.code)).getDrawable());
        File dir = new File(StoragePaths.ROOT_DIR);
        // The folder may be absent or may already hold files from other runs, so only growth of
        // the count by one is checked.
        int before = dir.exists() ? dir.list().length : 0;
        dialog.findView(R.id.save).performClick();
        // Saving runs off the main thread. The toast marks its end, after which exactly one new
        // file must exist and the dialog must be closed.
        waitFor(() -> "保存成功".equals(toast()));
        assertEquals(before + 1, dir.list().length);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void recordListsAnsweredVideosPageByPageAndOpensOne() throws Exception {
        loginAsQq("record");
        // Six known bags plus five new videos make eleven answered records; last keeps the id of
        // the fifth added video.
        answer(101, 102, 103, 104, 105, 106);
        int last = 0;
        for (int i = 0; i < 5; i++) {
            answer(last = server.addVideo("{title:'t',nickname:'n',question:'q',choose:['a','b','c','d'],true_choose:2,money:0.1,total_money:1}"));
        }
        HomeActivity home = home();
        home.findViewById(R.id.mine_layout).performClick();
        mine(home).findViewById(R.id.record_layout).performClick();
        RecordActivity record = follow(home, RecordActivity.class);
        RecyclerView list = (RecyclerView) record.findViewById(R.id.listview);
        // The first page holds ten records; the eleventh only comes with the next page.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, scrolling to the end asks for the next page and gets only the
        // no-network toast.
        shadowOf(cm).setActiveNetworkInfo(null);
        list.scrollToPosition(9);
        waitFor(() -> record.getString(R.string.hint_no_net).equals(toast()));
        shadowOf(cm).setActiveNetworkInfo(network);
        // Scrolling back to the top and idling lets the list settle, so the next scroll to
        // position 9 triggers a fresh page load now that the network is back.
        list.scrollToPosition(0);
        shadowOf(getMainLooper()).idle();
        list.scrollToPosition(9);
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        assertEquals(View.GONE, record.findViewById(R.id.hint_layout).getVisibility());
        list.scrollToPosition(0);
        waitFor(() -> list.getChildCount() > 0);
        // The first row opens the last added video, so the list shows the newest answer first; the
        // intent carries it as a HomeVideoBean under "info".
        list.getChildAt(0).performClick();
        Intent video = shadowOf(record).getNextStartedActivity();
        assertEquals(VideoRedpacketActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(last, ((HomeVideoBean) video.getSerializableExtra("info")).bag_id);
    }

    @Test
    public void settingsClearCacheShowPagesUnbindToAGuestAndBindWithWeixin() throws Exception {
        // qqId is kept so the test can check that logout gives a different, guest user id.
        long qqId = loginAsQq("setting").getUser_id();
        MainActivity lobby = launch(MainActivity.class, new Intent());
        lobby.findViewById(R.id.header_right_icon).performClick();
        SettingActivity setting = follow(lobby, SettingActivity.class);
        // A 4096-byte file in the image cache folder gives the clear action something to delete.
        File cache = new File(setting.getCacheDir(), "image_manager_disk_cache");
        cache.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(cache, "a.0"))) {
            out.write(new byte[4096]);
        }
        setting.findViewById(R.id.clear_layout).performClick();
        assertFalse(new File(cache, "a.0").exists());
        assertEquals("0M", text(setting.getWindow().getDecorView(), R.id.cache));
        setting.findViewById(R.id.protocol_layout).performClick();
        assertEquals(ApiUrls.PROTOCOL, follow(setting, BaseWebActivity.class).getIntent().getStringExtra("url"));
        setting.findViewById(R.id.about_layout).performClick();
        assertEquals("版本 1.0.0", text(follow(setting, AboutUsActivity.class).getWindow().getDecorView(), R.id.version));

        // Logout turns the account into a guest: from becomes 0, the user gets a new id, and the
        // same user is saved in the preference.
        setting.findViewById(R.id.logout).performClick();
        waitFor(setting::isFinishing);
        UserInfo guest = UserManager.getInstance().getUser();
        assertEquals(0, guest.getFrom());
        assertNotEquals(qqId, guest.getUser_id());
        assertEquals(guest.getUser_id(), saved().getUser_id());
        assertEquals(0, saved().getFrom());

        lobby.findViewById(R.id.header_right_icon).performClick();
        SettingActivity again = follow(lobby, SettingActivity.class);
        // For a guest, the same button offers binding instead of logout and opens the login
        // screen.
        assertEquals("绑定微信或QQ", text(again.getWindow().getDecorView(), R.id.logout));
        again.findViewById(R.id.logout).performClick();
        LoginActivity login = follow(again, LoginActivity.class);
        login.findViewById(R.id.weixin_layout).performClick();
        // The Weixin login sets from to 1 asynchronously; after that the login screen starts
        // MainActivity.
        waitFor(() -> UserManager.getInstance().getUser().getFrom() == 1);
        follow(login, MainActivity.class);
        assertEquals(1, saved().getFrom());
    }

    @Test
    public void refusedLoginToastsAndLeavesTheGuest() throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        // The server refuses empty third-party credentials. The failure toast shows, the user
        // stays a guest, and the login screen stays open.
        login.loginThirdParty(2, "", "", "", "", 0);
        waitFor(() -> "注册失败！".equals(toast()));
        assertFalse(UserManager.getInstance().isLogin());
        assertFalse(login.isFinishing());
    }

    @Test
    public void withoutNetworkMineAndRecordOnlyHint() throws Exception {
        loginAsQq("offline");
        answer(101);
        // The network is removed only after the login and the answer, so the refreshes the screens
        // make are the first requests that fail.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HomeActivity home = home();
        home.findViewById(R.id.mine_layout).performClick();
        String hint = home.getString(R.string.hint_no_net);
        waitFor(() -> hint.equals(toast()));
        // Clearing the toast makes the next wait see the record screen's own hint and not the Mine
        // tab's.
        ShadowToast.reset();
        mine(home).findViewById(R.id.record_layout).performClick();
        RecordActivity record = follow(home, RecordActivity.class);
        waitFor(() -> hint.equals(toast()));
        assertEquals(0, ((RecyclerView) record.findViewById(R.id.listview)).getAdapter().getItemCount());
        // The balance stays at "0.0元" though bag 101 was answered, because no refresh reaches the
        // server.
        assertEquals("0.0元", text(mine(home), R.id.balance));
    }

    @Test
    public void protocolPageAnswersItsConfirmsAndOpensNewTabLinksInPlace() throws Exception {
        BaseWebActivity web = launch(BaseWebActivity.class, new Intent().putExtra("url", ApiUrls.PROTOCOL_URL));
        WebView view = ((WebViewController) web.findViewById(R.id.web_view)).getWebView();
        boolean[] answered = new boolean[1];
        // The page's confirm is answered without user action, so the JsResult callback must have
        // run by the time onJsConfirm returns.
        shadowOf(view).getWebChromeClient().onJsConfirm(view, ApiUrls.PROTOCOL_URL, "同意？", new JsResult(r -> answered[0] = true));
        assertTrue(answered[0]);
        String link = ApiUrls.PROTOCOL + "?part=2";
        // A link with the newtab: prefix is taken over, and the same WebView loads it with the
        // prefix removed.
        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "newtab:" + link));
        assertEquals(link, shadowOf(view).getLastLoadedUrl());
    }
}
