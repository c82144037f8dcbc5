/*
 * Shows the waiting room of a two-player friend match, either for the player who creates a room or
 * for one who joins by room code, and reports each user step and server result to an
 * OnActionListener. initData picks the role from its arguments. It then creates or joins a room
 * over HTTP, or, on a rematch, restores the group id and members it was handed. Each HTTP reply is
 * read on OkHttp's thread and then posted to mHandler, where it updates the shared fields groupid,
 * code and members and redraws the seats. The host drives the view through setState,
 * updateCountdown and setGameLevel, and onDestroy drops any reply still queued.
 */
package com.priratra.mozhao.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.priratra.mozhao.R;
import com.priratra.mozhao.activity.FriendFightingActivity;
import com.priratra.mozhao.activity.ShareForInvestFriendActivity;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.FightingMemberInfo;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.dialog.SelectQuestionComplexityDialog;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.TrustedHttpClients;
import com.priratra.mozhao.util.Utils;
import com.priratra.mozhao.widgets.FilterImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create it through newInstance with a Bundle holding isMember and code; groupid and members are
 * read only when again is true, and state only for a creator's rematch.
 */
public class FriendFighting1Fragment extends BaseFragment implements View.OnClickListener {
    private static final String TAG = FriendFighting1Fragment.class.getSimpleName();
    /**
     * Action codes passed as the first argument of OnActionListener.onAction; each reporting site
     * builds its own Bundle for the code it sends.
     */
    public static final int ACTION_CREATE_ROOM = 1;
    public static final int ACTION_DISSOLVE = 2;
    public static final int ACTION_EXIT = 3;
    public static final int ACTION_JOIN_ROOM = 4;
    public static final int ACTION_START = 5;
    public static final int ACTION_UPDATE_MEMBER = 6;
    public static final int ACTION_UPDATE_GAME_LEVEL = 7;
    public static final int ACTION_ERROR = 8;

    /**
     * Values put under the "error" key of an ACTION_ERROR bundle; joinRoom maps server code 1002
     * to ERROR_TYPE_NET and both 1001 and 1003 to ERROR_TYPE_TIMEOUT.
     */
    public static final int ERROR_TYPE_NET = 1;
    public static final int ERROR_TYPE_TIMEOUT = 2;

    /**
     * Values accepted by setState; STATE_EXIT is the joined player's layout with only the exit
     * button, and a value outside these five is stored in mState without changing any view.
     */
    public static final int STATE_CREATED = 0;
    public static final int STATE_JOIN = 1;
    public static final int STATE_PLAYING = 2;
    public static final int STATE_RESET = 3;
    public static final int STATE_EXIT = 10;

    private CircleImageView leftAvatar;
    private CircleImageView rightAvatar;
    private TextView leftName;
    private TextView rightName;

    private TextView roomCode;
    private TextView countdown;
    private TextView waitingHint;

    private RelativeLayout leftNameIdentify;
    private RelativeLayout rightNameIdentify;

    private TextView action;
    private TextView exit;
    private TextView gameLevel;

    private View divider;
    private FilterImageView invest;
    private FilterImageView dissolve;

    private int mState;
    /**
     * Difficulty sent with ACTION_START and ACTION_UPDATE_GAME_LEVEL; setGameLevel has labels only
     * for 1, 3 and 5.
     */
    private int mGameLevel = 1;
    /**
     * True for a player who joined by room code, false for the room creator; fixed in initData and
     * used to choose the controls and the seat order of the members.
     */
    private boolean isMember;
    /**
     * Room number as text; it starts from the "code" argument, default "0", and for the creator is
     * replaced by the server's value once the room exists.
     */
    private String code;

    /**
     * Server group id, set by createRoom, joinRoom or the rematch arguments, and sent by
     * fetchMembers when setState enters STATE_PLAYING.
     */
    private String groupid;

    /**
     * Last parsed member list; index 0 is drawn with the creator badge, and a size of exactly two
     * switches the waiting hint to the host-start text.
     */
    private ArrayList<FightingMemberInfo> members;

    private OnActionListener actionListener;

    /**
     * True for a rematch: the room already exists, so initData restores it from its arguments
     * instead of asking the server.
     */
    private boolean again;

    public void setListener(OnActionListener listener) {
        this.actionListener = listener;
    }

    /**
     * Created with the fragment, so its posts run on the thread that created it; every HTTP
     * callback hands its work here before touching views or fields.
     */
    private Handler mHandler = new Handler();

    public static FriendFighting1Fragment newInstance(Bundle args) {
        FriendFighting1Fragment f = new FriendFighting1Fragment();
        f.setArguments(args);
        return f;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_friend_fighting_waiting_layout;
    }

    @Override
    protected void initData(Bundle arguments) {
        // Role and rematch flag are read first because every later branch depends on them.
        isMember = getArguments().getBoolean("isMember", false);
        again = getArguments().getBoolean("again", false);

        leftAvatar = (CircleImageView) findView(R.id.left_avatar);
        rightAvatar = (CircleImageView) findView(R.id.right_avatar);

        roomCode = (TextView) findView(R.id.roomcode);
        countdown = (TextView) findView(R.id.countdown);
        waitingHint = (TextView) findView(R.id.waiting_hint);

        leftName = (TextView) findView(R.id.left_name);
        rightName = (TextView) findView(R.id.right_name);

        leftNameIdentify = (RelativeLayout) findView(R.id.left_name_identify);
        rightNameIdentify = (RelativeLayout) findView(R.id.right_name_identify);

        invest = (FilterImageView) findView(R.id.invest);
        dissolve = (FilterImageView) findView(R.id.dissolve);
        divider = findView(R.id.divider);

        action = (TextView) findView(R.id.action);
        exit = (TextView) findView(R.id.exit);
        gameLevel = (TextView) findView(R.id.game_level);

        // Joined player: exit is the only clickable control, and the level label is shown without
        // a click listener, so only the creator can change difficulty.
        if (isMember) {
            code = getArguments().getString("code", "0");
            roomCode.setText("房间号：" + code);
            setState(STATE_EXIT, false);

            gameLevel.setVisibility(View.VISIBLE);

            exit.setOnClickListener(this);

            // A fresh join asks the server for the room; a rematch reuses the groupid and the
            // members JSON, in the same form that fetchMembers sends with ACTION_UPDATE_MEMBER.
            if (!again){
                joinRoom();
            }else{
                groupid = getArguments().getString("groupid", "");
                members = gson.fromJson(getArguments().getString("members"), new TypeToken<ArrayList<FightingMemberInfo>>() {
                }.getType());
                refreshMembers();
            }
        } else {
            // Creator: their own profile is drawn on the left before any server reply, falling
            // back to the default avatar when it has none.
            code = getArguments().getString("code", "0");
            roomCode.setText("房间号：" + code);
            UserInfo mUserInfo = UserManager.getInstance().getUserInfo();
            if (!TextUtils.isEmpty(mUserInfo.getAvatar())) {
                Glide.with(getActivity()).load(mUserInfo.getAvatar()).into(leftAvatar);
            } else {
                leftAvatar.setImageResource(R.drawable.icon_default_avatar);
            }
            if (!TextUtils.isEmpty(mUserInfo.getNickname())) {
                leftName.setText(mUserInfo.getNickname());
            }
            leftNameIdentify.setVisibility(View.VISIBLE);

            invest.setOnClickListener(this);
            dissolve.setOnClickListener(this);
            action.setOnClickListener(this);

            gameLevel.setOnClickListener(this);

            // STATE_CREATED first hides dissolve, start and exit; on a rematch the saved state is
            // applied on top with init true, which for STATE_JOIN also hides dissolve and invite
            // again.
            setState(STATE_CREATED, false);

            if (!again){
                createRoom();
            }else{
                groupid = getArguments().getString("groupid", "");
                members = gson.fromJson(getArguments().getString("members"), new TypeToken<ArrayList<FightingMemberInfo>>() {
                }.getType());
                refreshMembers();
                setState(getArguments().getInt("state"), true);
            }
        }
        // The level is reset to 1 on every path, a rematch included, so no earlier difficulty is
        // carried into this screen.
        setGameLevel(1);
    }

    /**
     * Called with the seconds left before the room dissolves itself; redraws the animated hint and
     * the mm:ss label. Example: 125 gives 125 % 3 = 2, so three dots, then min 2 and sec 5, shown
     * as "02:05  " in the highlight colour followed by the fixed suffix.
     */
    public void updateCountdown(int countdown) {
        // The number of trailing dots cycles with the remaining seconds
        if ((countdown % 3) == 0) {
            // With two members the hint waits for the host to start, otherwise for a friend to
            // join; a null list counts as not full.
            if (members != null && members.size() == 2) {
                waitingHint.setText("等待房主开始.");
            } else {
                waitingHint.setText("等待好友加入.");
            }
        } else if ((countdown % 3) == 1) {
            if (members != null && members.size() == 2) {
                waitingHint.setText("等待房主开始..");
            } else {
                waitingHint.setText("等待好友加入..");
            }
        } else if ((countdown % 3) == 2) {
            if (members != null && members.size() == 2) {
                waitingHint.setText("等待房主开始...");
            } else {
                waitingHint.setText("等待好友加入...");
            }
        }

        // Integer division splits the seconds; both parts are zero-padded to two digits but
        // minutes are not capped, so 600 gives min 10 and sec 0, shown as "10:00".
        int min = countdown / 60;
        int sec = countdown - (min * 60);
        String text = (min >= 10 ? String.valueOf(min) : "0" + min);
        text += ":";
        text += (sec >= 10 ? String.valueOf(sec) : "0" + sec) + "  ";
        SpannableStringBuilder builder = new SpannableStringBuilder();
        SpannableString countDown = new SpannableString(text);
        // The colour span covers exactly text.length(), so the two trailing spaces are included
        // and the suffix keeps the default colour.
        countDown.setSpan(new ForegroundColorSpan(Color.parseColor("#fff9da62")), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString endTxt = new SpannableString("秒后自动解散");
        builder.append(countDown).append(endTxt);

        this.countdown.setText(builder);
    }

    /**
     * Shows the buttons for a room state; each branch sets only some views, so the result also
     * depends on the state before it. init is read only in STATE_JOIN.
     */
    public void setState(int state, boolean init) {
        mState = state;
        if (mState == STATE_CREATED) {
            divider.setVisibility(View.GONE);
            dissolve.setVisibility(View.GONE);
            action.setVisibility(View.GONE);
            exit.setVisibility(View.GONE);
        } else if (mState == STATE_JOIN) {
            divider.setVisibility(View.VISIBLE);
            dissolve.setVisibility(View.VISIBLE);

            if (init) {
                dissolve.setVisibility(View.GONE);
                invest.setVisibility(View.GONE);
            }
        } else if (mState == STATE_PLAYING) {
            // Entering play also requests the member list again for the current groupid, and that
            // reply redraws the seats and sends ACTION_UPDATE_MEMBER.
            invest.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            dissolve.setVisibility(View.VISIBLE);
            action.setVisibility(View.VISIBLE);

            fetchMembers(groupid);
        } else if (mState == STATE_EXIT) {
            invest.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);
            dissolve.setVisibility(View.GONE);
            action.setVisibility(View.GONE);
            exit.setVisibility(View.VISIBLE);
        } else if (mState == STATE_RESET) {
            // Back to waiting for a friend: the right seat is blanked and the member list emptied,
            // so the next countdown tick shows the join hint again.
            invest.setVisibility(View.VISIBLE);
            divider.setVisibility(View.VISIBLE);
            dissolve.setVisibility(View.VISIBLE);
            action.setVisibility(View.GONE);
            exit.setVisibility(View.GONE);

            rightName.setText("");
            rightAvatar.setImageResource(R.drawable.icon_default_avatar);
            members.clear();
        }
    }

    /**
     * Creates a room for the current user with an empty POST; on success it stores groupid and
     * code, shows the room number and reports ACTION_CREATE_ROOM with groupid and, under
     * chatroomid, the room code.
     */
    private void createRoom() {
        // This request checks connectivity before sending; with no network it only shows a toast,
        // so no listener call or failure callback follows.
        if (Utils.getNetType() == Utils.NetType.NO_NET || Utils.getNetType() == Utils.NetType.UNKNOWN) {
            ToastUtils.postToast("当前无网络，请检查网络！");
            return;
        }
        OkHttpClient okHttpClient = TrustedHttpClients.getClient(getActivity());
        FormBody requestBody = new FormBody.Builder()
                .build();

        LogUtil2.debug(TAG, ApiUrls.buildUrl(ApiUrls.CREATE_ROOM));

        okHttpClient.newCall(new Request.Builder()
                .url(ApiUrls.buildUrl(ApiUrls.CREATE_ROOM))
                .post(requestBody)
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil2.debug(TAG, "fail:" + e.getMessage());
                // Posted like the replies, so it runs on the main thread, and only while the
                // fragment still has its activity.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (getActivity() != null) {
                            ((FriendFightingActivity) getActivity()).onCreateRoomFailed();
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here on OkHttp's thread; only the resulting string crosses to
                // the runnable.
                final String responseText = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil2.debug(TAG, "resp:" + responseText);

                        if (!TextUtils.isEmpty(responseText)) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseText);
                                // Any reply other than code 200 with a non-empty data field shows
                                // the failure toast; a 200 whose data lacks a groupid is dropped
                                // without a toast, and malformed JSON is only printed.
                                if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                    if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                        JSONObject dataObject = jsonObject.getJSONObject("data");

                                        if (dataObject.has("groupid") && !TextUtils.isEmpty(dataObject.optString("groupid", ""))) {
                                            groupid = dataObject.optString("groupid");
                                            // The room number comes from the reply, defaulting to
                                            // an empty string, and replaces the "0" taken from the
                                            // arguments.
                                            code = dataObject.optString("code", "");
                                            roomCode.setText("房间号：" + code);
                                            if (actionListener != null) {
                                                Bundle bundle = new Bundle();
                                                bundle.putString("groupid", groupid);
                                                bundle.putString("chatroomid", code);
                                                actionListener.onAction(ACTION_CREATE_ROOM, bundle);
                                            }
                                        }
                                    } else {
                                        ToastUtils.postToast("创建失败！");
                                    }
                                } else {
                                    ToastUtils.postToast("创建失败！");
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.postToast("创建失败！");
                        }
                    }
                });
            }
        });
    }

    /**
     * Joins the room whose number is in code; on success it stores groupid, loads the members and
     * reports ACTION_JOIN_ROOM with pastTime, defaulting to 0. A network failure is only logged,
     * so the listener hears nothing then.
     */
    private void joinRoom() {
        OkHttpClient okHttpClient = TrustedHttpClients.getClient(getActivity());
        FormBody requestBody = new FormBody.Builder()
                .add("code", code)
                .build();
        String api = ApiUrls.buildUrl(ApiUrls.JOIN_ROOM);
        LogUtil2.debug(TAG, api);
        okHttpClient.newCall(new Request.Builder()
                .url(api)
                .post(requestBody)
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil2.debug(TAG, "fail:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseText = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil2.debug(TAG, "resp:" + responseText);

                        if (!TextUtils.isEmpty(responseText)) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseText);
                                // Codes other than 200 go to the listener as errors: 1001 and 1003
                                // give ERROR_TYPE_TIMEOUT, 1002 gives ERROR_TYPE_NET, and 404
                                // shows a toast and finishes the activity; any other code is
                                // ignored.
                                if (jsonObject.has("code")) {
                                    if (jsonObject.getInt("code") == 200) {
                                        if (jsonObject.has("data")) {
                                            JSONObject dataObject = jsonObject.getJSONObject("data");

                                            if (dataObject.has("groupid") && !TextUtils.isEmpty(dataObject.getString("groupid"))) {
                                                groupid = dataObject.getString("groupid");
                                                // fetchMembers starts before ACTION_JOIN_ROOM is
                                                // sent, but its reply is posted to a later
                                                // main-thread turn, so ACTION_UPDATE_MEMBER always
                                                // arrives after the join action.
                                                fetchMembers(groupid);
                                                if (actionListener != null) {
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("groupid", groupid);
                                                    bundle.putInt("pastTime", dataObject.optInt("pastTime", 0));
                                                    actionListener.onAction(ACTION_JOIN_ROOM, bundle);
                                                }
                                            }
                                        }
                                    } else if (jsonObject.getInt("code") == 1001) {

                                        if (actionListener != null) {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("error", ERROR_TYPE_TIMEOUT);
                                            actionListener.onAction(ACTION_ERROR, bundle);
                                        }
                                    } else if (jsonObject.getInt("code") == 1002) {
                                        if (actionListener != null) {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("error", ERROR_TYPE_NET);
                                            actionListener.onAction(ACTION_ERROR, bundle);
                                        }
                                    } else if (jsonObject.getInt("code") == 1003) {
                                        if (actionListener != null) {
                                            Bundle bundle = new Bundle();
                                            bundle.putInt("error", ERROR_TYPE_TIMEOUT);
                                            actionListener.onAction(ACTION_ERROR, bundle);
                                        }
                                    }else if(jsonObject.getInt("code") == 404){
                                        ToastUtils.postToast("用户不存在！");
                                        getActivity().finish();
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.postToast("创建失败！");
                        }
                    }
                });
            }
        });
    }

    /**
     * Loads the group's members with a GET; on success it replaces members, redraws them while
     * attached, and reports ACTION_UPDATE_MEMBER with the members JSON array. A network failure
     * does nothing.
     */
    public void fetchMembers(String groupid) {
        OkHttpClient okHttpClient = TrustedHttpClients.getClient(getActivity());

        // The groupid is added to the built URL with "&" as one more query parameter.
        String api = ApiUrls.buildUrl(ApiUrls.GROUP_MEMBERS) + "&groupid=" + groupid;
        LogUtil2.debug(TAG, "url:" + api);

        okHttpClient.newCall(new Request.Builder()
                .url(api)
                .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final String responseText = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        LogUtil2.debug(TAG, "resp:" + responseText);

                        if (!TextUtils.isEmpty(responseText)) {
                            try {
                                JSONObject jsonObject = new JSONObject(responseText);
                                if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                    if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                        JSONObject dataObj = jsonObject.getJSONObject("data");

                                        if (dataObj.has("members")) {
                                            // The list is replaced as a whole, not merged, and may
                                            // hold fewer than two entries if the server returns
                                            // fewer; refreshMembers then draws nothing.
                                            members = gson.fromJson(dataObj.getJSONArray("members").toString(), new TypeToken<ArrayList<FightingMemberInfo>>() {
                                            }.getType());

                                            // A reply that comes after the fragment has left its
                                            // activity, e.g. once the match has started, draws nothing.
                                            if (getActivity() != null) {
                                                refreshMembers();
                                            }

                                            if (actionListener != null) {
                                                Bundle bundle = new Bundle();
                                                // The array travels as JSON text, the same form
                                                // initData parses back from the "members" argument
                                                // on a rematch.
                                                bundle.putString("members", dataObj.getString("members"));
                                                actionListener.onAction(ACTION_UPDATE_MEMBER, bundle);
                                            }
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            ToastUtils.postToast("获取成员失败！");
                        }
                    }
                });
            }
        });
    }

    /**
     * Entry 0 always gets the identify badge: it is drawn on the left for the creator and on the
     * right for a joined player. A list of fewer than two leaves the avatars as they are.
     */
    private void refreshMembers() {
        if (isMember) {
            // A joined member shows the second entry on the left and the first on the right
            if (members != null && members.size() >= 2) {
                leftNameIdentify.setVisibility(View.GONE);
                rightNameIdentify.setVisibility(View.VISIBLE);
                // Index 1 takes the left seat, mirroring the creator's layout, where the left seat
                // shows the user's own profile.
                FightingMemberInfo info = members.get(1);
                if (info.userinfo != null) {
                    if (!TextUtils.isEmpty(info.userinfo.avatar)) {
                        Glide.with(getActivity()).load(info.userinfo.avatar).into(leftAvatar);
                    } else {
                        leftAvatar.setImageResource(R.drawable.icon_default_avatar);
                    }

                    // An empty nickname keeps whatever name text is already shown instead of
                    // clearing it.
                    if (!TextUtils.isEmpty(info.userinfo.nickname)) {
                        leftName.setText(info.userinfo.nickname);
                    }
                }

                FightingMemberInfo rightInfo = members.get(0);
                if (rightInfo.userinfo != null) {
                    if (!TextUtils.isEmpty(rightInfo.userinfo.avatar)) {
                        Glide.with(getActivity()).load(rightInfo.userinfo.avatar).into(rightAvatar);
                    } else {
                        rightAvatar.setImageResource(R.drawable.icon_default_avatar);
                    }

                    if (!TextUtils.isEmpty(rightInfo.userinfo.nickname)) {
                        rightName.setText(rightInfo.userinfo.nickname);
                    }
                }
            }
        } else {
            // Creator: index 0 goes on the left with the badge, index 1 on the right.
            if (members != null && members.size() >= 2) {
                leftNameIdentify.setVisibility(View.VISIBLE);
                rightNameIdentify.setVisibility(View.GONE);
                FightingMemberInfo info = members.get(0);
                if (info.userinfo != null) {
                    if (!TextUtils.isEmpty(info.userinfo.avatar)) {
                        Glide.with(getActivity()).load(info.userinfo.avatar).into(leftAvatar);
                    } else {
                        leftAvatar.setImageResource(R.drawable.icon_default_avatar);
                    }

                    if (!TextUtils.isEmpty(info.userinfo.nickname)) {
                        leftName.setText(info.userinfo.nickname);
                    }
                }

                // The right seat is redrawn whenever two or more entries arrive, so later updates
                // replace an earlier friend's avatar.
                FightingMemberInfo rightInfo = members.get(1);
                if (rightInfo.userinfo != null) {
                    if (!TextUtils.isEmpty(rightInfo.userinfo.avatar)) {
                        Glide.with(getActivity()).load(rightInfo.userinfo.avatar).into(rightAvatar);
                    } else {
                        rightAvatar.setImageResource(R.drawable.icon_default_avatar);
                    }

                    if (!TextUtils.isEmpty(rightInfo.userinfo.nickname)) {
                        rightName.setText(rightInfo.userinfo.nickname);
                    }
                }
            }
        }
    }

    /**
     * Stores level and relabels it; only 1, 3 and 5 have labels, so any other value is stored but
     * leaves the text as it was. The trailing arrow appears only on the creator's clickable label.
     */
    public void setGameLevel(int level) {
        this.mGameLevel = level;
        if (mGameLevel == 1) {
            if (isMember) {
                gameLevel.setText("游戏难度：低");
            } else {
                gameLevel.setText("游戏难度：低 >");
            }
        } else if (mGameLevel == 3) {
            if (isMember) {
                gameLevel.setText("游戏难度：中");
            } else {
                gameLevel.setText("游戏难度：中 >");
            }
        } else if (mGameLevel == 5) {
            if (isMember) {
                gameLevel.setText("游戏难度：高");
            } else {
                gameLevel.setText("游戏难度：高 >");
            }
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Opens the difficulty dialog with the current level selected; a choice relabels, reports
        // ACTION_UPDATE_GAME_LEVEL with the new level and closes the dialog.
        if (id == R.id.game_level) {
            Bundle bundle = new Bundle();
            bundle.putInt("selected", mGameLevel);
            final SelectQuestionComplexityDialog dialog = SelectQuestionComplexityDialog.newInstance(bundle);
            dialog.setOnLevelSelectedListener(new SelectQuestionComplexityDialog.OnLevelSelectedListener() {
                @Override
                public void onLevelSelected(int level) {
                    setGameLevel(level);
                    if (actionListener != null) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("level", mGameLevel);
                        actionListener.onAction(ACTION_UPDATE_GAME_LEVEL, bundle);
                    }
                    dialog.dismiss();
                }
            });
            dialog.show(getActivity());
        } else if (id == R.id.invest) {
            // Invite opens the share screen only for a room number above zero, so the default "0"
            // before the room exists shows the error toast instead.
            if (!TextUtils.isEmpty(code) && Integer.parseInt(code) > 0) {
                Intent intent = new Intent();
                intent.putExtra("room", code);
                intent.setClass(getActivity(), ShareForInvestFriendActivity.class);
                startActivity(intent);
            } else {
                ToastUtils.postToast("房间号有误！");
            }
        } else if (id == R.id.dissolve) {
            if (actionListener != null) {
                // The listener must accept null args for ACTION_DISSOLVE and ACTION_EXIT.
                actionListener.onAction(ACTION_DISSOLVE, null);
            }
        } else if (id == R.id.action) {
            if (actionListener != null) {
                Bundle bundle = new Bundle();
                // Start reports ACTION_START with the difficulty currently stored in mGameLevel.
                bundle.putInt("level", mGameLevel);
                actionListener.onAction(ACTION_START, bundle);
            }
        } else if (id == R.id.exit) {
            if (actionListener != null) {
                actionListener.onAction(ACTION_EXIT, null);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any queued reply runnables so none touches views or the listener after
        // destruction; calls already sent are left to finish.
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * The action is one of the ACTION_* codes; args is null for ACTION_DISSOLVE and ACTION_EXIT.
     */
    public interface OnActionListener {
        void onAction(int action, Bundle args);
    }
}
