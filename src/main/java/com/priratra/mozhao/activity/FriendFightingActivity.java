/*
 * Runs a two-player quiz match between a room host and a friend who joins, with each device
 * running its own instance of this activity. isClient is fixed from the launch intent and picks
 * which branch of each callback runs. Fragment callbacks (onAction, onStateChanged, onReplay)
 * become JSON MessageFighting texts sent to the IM group, and onNewMessages parses incoming ones,
 * keeps only those for this groupId, and swaps screens or forwards scores. A countdown runs on the
 * selection screen. When a quiz ends, the two record ids meet in requestFightResult, which submits
 * them and shows the returned result through showFightResult; started, clientReady and
 * resultRequested hold the per-round state between these calls.
 */
package com.priratra.mozhao.activity;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.google.gson.reflect.TypeToken;
import com.tencent.imsdk.TIMElem;
import com.tencent.imsdk.TIMElemType;
import com.tencent.imsdk.TIMGroupSystemElem;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.ext.message.TIMMessageExt;
import com.priratra.mozhao.R;
import com.priratra.mozhao.api.ApiUrls;
import com.priratra.mozhao.bean.FightingMemberInfo;
import com.priratra.mozhao.bean.FightingResult;
import com.priratra.mozhao.bean.MessageFighting;
import com.priratra.mozhao.dialog.FriendFightingDialog;
import com.priratra.mozhao.dialog.SelectQuestionComplexityDialog;
import com.priratra.mozhao.fragment.FriendFighting1Fragment;
import com.priratra.mozhao.fragment.FriendFighting2Fragment;
import com.priratra.mozhao.fragment.FriendFightingErrorFragment;
import com.priratra.mozhao.fragment.FriendFightingResultFragment;
import com.priratra.mozhao.im.ImManager;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.LogUtil2;
import com.priratra.mozhao.util.ToastUtils;
import com.priratra.mozhao.util.TrustedHttpClients;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the listeners of the IM manager, the confirm dialog and the three fragments that
 * report back. Each fragment or dialog is given this activity through setListener, setCallback or
 * setResultListener when it is created.
 */
public class FriendFightingActivity extends BaseFriendFightingActivity implements ImManager.ImListener,
        FriendFightingDialog.OnConfirmListener, FriendFighting1Fragment.OnActionListener, FriendFighting2Fragment.FragmentListener, FriendFightingResultFragment.ResultListener {

    private static final String TAG = "FriendFightingActivity";

    /**
     * Screen stages kept in stage. onNewMessages and onBackPressed branch on them, and 0, the
     * field's value before onCreate assigns it, matches none of them.
     */
    public final static int STAGE_SELECT = 1; // 选关界面
    public final static int STAGE_ANSWER = 2; // 答题界面
    public final static int STAGE_RESULT = 3; // 结果界面
    public final static int STAGE_ERROR = 4; // 错误界面

    private RelativeLayout containerLayout;

    /**
     * IM group id and room code. The friend gets them from the intent and the host from
     * ACTION_CREATE_ROOM; groupId names every IM send and filters every incoming message.
     */
    private String groupId;
    private String roomId;
    /**
     * Set once in onCreate: true when the launch intent carries a groupid or code extra, otherwise
     * false (host).
     */
    private boolean isClient; // client or host

    /**
     * Seconds left on the selection countdown. Starts at 600, is lowered by the elapsed time on
     * ACTION_JOIN_ROOM, and is reset to 600 by onReplay.
     */
    private int countdownSeconds = 10 * 60;
    /**
     * Created while the activity is constructed, so it posts to the main thread. Network callbacks
     * use it to get back there, and removeCallbacksAndMessages(null) cancels the countdown, the
     * result fallback and any pending delayed result display at once.
     */
    private Handler handler = new Handler();
    /**
     * Record ids of the two finished quizzes in the current round; 0 means not yet known. Only the
     * host fills opponentRecordId, from a MSG_TYPE_RESULT message, and requestFightResult sends
     * whatever values are present.
     */
    private int opponentRecordId = 0;
    private int ownRecordId = 0;
    private int level = 1; // 比赛难度，默认1：低1，中3，高5

    /**
     * Members as last reported by ACTION_UPDATE_MEMBER. showFightResult matches index 0 to the
     * host entry and index 1 to the friend entry, and requestFightResult reads index 1 without a
     * size check.
     */
    private ArrayList<FightingMemberInfo> members;
    /**
     * True once the friend is back for a replay: MSG_TYPE_JOIN_AGAIN sets it on the host, onReplay
     * sets it on the friend. In a replayed round, ACTION_START refuses to start until it is true.
     */
    private boolean clientReady;

    /**
     * Kept so incoming messages can update whichever screen is showing. They are null until first
     * created, which is why each use is null-checked.
     */
    private FriendFighting1Fragment selectFragment;
    private FriendFightingResultFragment resultFragment;
    private FriendFighting2Fragment fightFragment;

    /**
     * Set by onReplay to mark a replayed round; while it is true, ACTION_START also waits for
     * clientReady. Cleared when a round actually starts.
     */
    private boolean started;
    private boolean hostReplayed;
    private boolean resultRequested;

    private FriendFightingDialog dialog;

    private int stage; // 记录所处阶段

    /**
     * Ticks once a second: it shows the current value, then decrements. Starting from 600 it shows
     * 600 down to 1 and acts when the value reaches 0, which is 599 s after the first immediate
     * run. A start value of 0 or less (pastTime of 600 or more) acts on the very first run.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (selectFragment != null) {
                selectFragment.updateCountdown(countdownSeconds);
            }

            countdownSeconds -= 1;

            if (countdownSeconds > 0) {
                handler.postDelayed(this, 1000);
            } else {
                // On expiry the friend only closes this screen. The host goes through
                // dissolveGroup, which removes the room on the server first, or simply finishes
                // when no group id is known yet.
                if (isClient) {
                    finish();
                } else {
                    dissolveGroup();
                }
            }
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Builds the selection screen for the side chosen from the intent and registers for IM
        // callbacks. IM login waits for ACTION_CREATE_ROOM or ACTION_JOIN_ROOM.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_friend_fighting_layout);

        containerLayout = (RelativeLayout) findViewById(R.id.container);

        // Either extra alone makes this the friend's side, so the other field may stay null.
        if (getIntent().hasExtra("groupid") || getIntent().hasExtra("code")) {
            groupId = getIntent().getStringExtra("groupid");
            roomId = getIntent().getStringExtra("code");
            isClient = true;
        }

        // 初始化界面
        if (isClient) { // client
            // The friend's selection screen is marked as a member and given the room code; the
            // host's gets empty arguments.
            Bundle bundle = new Bundle();
            bundle.putBoolean("isMember", true);
            bundle.putString("code", roomId);

            selectFragment = FriendFighting1Fragment.newInstance(bundle);
            selectFragment.setListener(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, selectFragment).commit();
            stage = STAGE_SELECT;
        } else { // host
            selectFragment = FriendFighting1Fragment.newInstance(new Bundle());
            selectFragment.setListener(this);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, selectFragment).commit();
            stage = STAGE_SELECT;
        }

        // 初始化im
        ImManager.setMessageListener(this);
    }

    /**
     * Handles requests from the selection fragment. Creating or rejoining a room logs into IM and
     * starts the countdown. Start and level-change broadcasts happen only while IM is logged in;
     * otherwise they are just logged.
     */
    @Override
    public void onAction(int type, Bundle bundle) {
        // The host created a room. Its ids are stored (empty strings when absent), IM login
        // starts, and the first countdown tick runs at once.
        if (type == FriendFighting1Fragment.ACTION_CREATE_ROOM) {
            groupId = bundle.getString("groupid", "");
            roomId = bundle.getString("chatroomid", "");

            // im sdk 登录
            ImManager.login();

            if (selectFragment != null) {
                selectFragment.setState(FriendFighting1Fragment.STATE_JOIN, false);
            }

            handler.post(countdownTask);
        } else if (type == FriendFighting1Fragment.ACTION_DISSOLVE) { // 解散房间
            // Both dialogs lead back to onConfirm, which picks dissolve or quit from isClient, not
            // from the dialog type.
            dialog = FriendFightingDialog.newInstance(FriendFightingDialog.TYPE_DISBAND);
            dialog.setListener(this);
            dialog.show(this);
        } else if (type == FriendFighting1Fragment.ACTION_EXIT) { // 退出房间
            dialog = FriendFightingDialog.newInstance(FriendFightingDialog.TYPE_PK);
            dialog.setListener(this);
            dialog.show(this);
        } else if (type == FriendFighting1Fragment.ACTION_JOIN_ROOM) { // client again
            // The friend is rejoining. The fragment reports seconds already elapsed, so the
            // countdown continues from the room's time: pastTime 120 gives 480, which expires 479
            // s after this post. roomId is not updated here.
            groupId = bundle.getString("groupid", "");

            int pastTime = bundle.getInt("pastTime", 0);
            countdownSeconds = 10 * 60 - pastTime;
            handler.post(countdownTask);

            if (selectFragment != null) {
                selectFragment.setState(FriendFighting1Fragment.STATE_EXIT, false);
            }

            // 登录IM，收消息
            ImManager.login();
        } else if (type == FriendFighting1Fragment.ACTION_START) {
            // Starting needs an IM login. Without it nothing is sent, the screen does not change
            // and the round state stays as it was. In a replayed round (started), the host must
            // also have heard the friend return (clientReady).
            if (ImManager.isLoggedIn()) {
                if (started) {
                    if (clientReady) {
                        // 发送im信息，通知开始，定义level
                        TIMTextElem textElem = new TIMTextElem();
                        MessageFighting fighting = new MessageFighting();
                        fighting.type = MessageFighting.MSG_TYPE_START;

                        // A missing level defaults to 0. The value is stored in level as well as
                        // sent, so the host's own fight screen uses the same difficulty as the
                        // friend's.
                        level = bundle.getInt("level", 0);
                        fighting.level = level;
                        fighting.TIMGroup = groupId;

                        textElem.setText(gson.toJson(fighting));
                        // Sent before the screen switch; the friend's onNewMessages opens its
                        // fight screen when it receives MSG_TYPE_START with this level.
                        ImManager.sendTextMessage(textElem, groupId);

                        // 开始答题界面
                        Bundle fightArgs = new Bundle();
                        fightArgs.putBoolean("isMember", false);
                        fightArgs.putString("groupid", groupId);
                        fightArgs.putString("room", roomId);
                        fightArgs.putString("members", gson.toJson(members));
                        fightArgs.putInt("level", level);
                        // Clears every pending task, including the countdown, so it cannot
                        // dissolve the room or close the screen during the quiz.
                        handler.removeCallbacksAndMessages(null);

                        fightFragment = FriendFighting2Fragment.newInstance(fightArgs);
                        fightFragment.setCallback(this);
                        getSupportFragmentManager().beginTransaction().replace(R.id.container, fightFragment).commit();
                        stage = STAGE_ANSWER;

                        LogUtil2.debug(TAG, "host send start!");
                    } else {
                        ToastUtils.postToast("好友还未回到房间，请稍等！");
                        // A refused start keeps the round's state, so the next press waits too.
                        return;
                    }
                } else {
                    // 发送im信息，通知开始，定义level
                    TIMTextElem textElem = new TIMTextElem();
                    // First round in a fresh room: there is no replay handshake, so the start goes
                    // out at once, with the same message and screen switch as the replayed case.
                    MessageFighting fighting = new MessageFighting();
                    fighting.type = MessageFighting.MSG_TYPE_START;

                    level = bundle.getInt("level", 0);
                    fighting.level = level;
                    fighting.TIMGroup = groupId;

                    textElem.setText(gson.toJson(fighting));
                    ImManager.sendTextMessage(textElem, groupId);

                    // 开始答题界面
                    Bundle fightArgs = new Bundle();
                    fightArgs.putBoolean("isMember", false);
                    fightArgs.putString("groupid", groupId);
                    fightArgs.putString("room", roomId);
                    fightArgs.putString("members", gson.toJson(members));
                    fightArgs.putInt("level", level);
                    handler.removeCallbacksAndMessages(null);

                    fightFragment = FriendFighting2Fragment.newInstance(fightArgs);
                    fightFragment.setCallback(this);
                    getSupportFragmentManager().beginTransaction().replace(R.id.container, fightFragment).commit();
                    stage = STAGE_ANSWER;

                    LogUtil2.debug(TAG, "host send start!");
                }

                // Clears the per-round state, so record ids, readiness and the one-shot submission
                // guard start fresh. Nothing is reset while IM is logged out or when the start is
                // refused.
                started = false;
                hostReplayed = false;
                clientReady = false;
                opponentRecordId = 0;
                ownRecordId = 0;
                resultRequested = false;
            } else {
                LogUtil2.debug(TAG, "not logined");
            }
        } else if (type == FriendFighting1Fragment.ACTION_UPDATE_GAME_LEVEL) { // 房主调整难度，通知好友
            // Only the host announces level changes, and the friend applies them under
            // MSG_TYPE_SWITCH_COMPLEXITYLEVEL. The host's own level field is not changed here; it
            // is set when the round starts.
            if (!isClient) {
                if (ImManager.isLoggedIn()) {
                    TIMTextElem textElem = new TIMTextElem();
                    MessageFighting fighting = new MessageFighting();
                    fighting.type = MessageFighting.MSG_TYPE_SWITCH_COMPLEXITYLEVEL;
                    fighting.level = bundle.getInt("level", 0);
                    fighting.TIMGroup = groupId;

                    textElem.setText(gson.toJson(fighting));
                    ImManager.sendTextMessage(textElem, groupId);
                } else {
                    LogUtil2.debug(TAG, "not logined");
                }
            }
        } else if (type == FriendFighting1Fragment.ACTION_ERROR) { // 网络错误
            // The error code is 0 when the fragment supplies none.
            showErrorPage(bundle.getInt("error", 0));
        } else if (type == FriendFighting1Fragment.ACTION_UPDATE_MEMBER) {
            // Replaces the member list with the JSON the fragment sends. A missing string makes
            // Gson return null.
            members = gson.fromJson(bundle.getString("members"), new TypeToken<ArrayList<FightingMemberInfo>>() {
            }.getType());
        }
    }

    /**
     * Receives progress from the fight screen: 1 when it is ready, 2 after each answer, 3 when the
     * quiz is done and has a record id. Both sides report answers (2) the same way; steps 1 and 3
     * differ.
     */
    @Override
    public void onStateChanged(int stateType, Bundle bundle) {
        if (isClient) {
            // The friend announces it is ready with MSG_TYPE_GET_QUESTION. When the friend's
            // onNewMessages receives that type, its fight screen loads questions for groupId and
            // level.
            if (stateType == 1) { // 客户端一来就说好友已准备
                if (ImManager.isLoggedIn()) {
                    // 发送im消息给host
                    TIMTextElem textElem = new TIMTextElem();
                    MessageFighting fighting = new MessageFighting();
                    fighting.type = MessageFighting.MSG_TYPE_GET_QUESTION;
                    fighting.TIMGroup = groupId;

                    textElem.setText(gson.toJson(fighting));
                    ImManager.sendTextMessage(textElem, groupId);
                } else {
                    LogUtil2.debug(TAG, "not logined");
                }
            } else if (stateType == 2) {
                if (ImManager.isLoggedIn()) {
                    TIMTextElem textElem = new TIMTextElem();
                    MessageFighting fighting = new MessageFighting();
                    fighting.type = MessageFighting.MSG_TYPE_ANSWER;
                    // Any field missing from the fragment's report is sent as 0.
                    fighting.score = bundle.getInt("score", 0);
                    fighting.index = bundle.getInt("index", 0);
                    fighting.totalScore = bundle.getInt("totalscore", 0);
                    fighting.answerSelected = bundle.getInt("answerSelected", 0);
                    fighting.TIMGroup = groupId;

                    textElem.setText(gson.toJson(fighting));
                    ImManager.sendTextMessage(textElem, groupId);

                    LogUtil2.debug(TAG, "send score:" + fighting.score);
                } else {
                    LogUtil2.debug(TAG, "not logined");
                }
            } else if (stateType == 3) {
                // The friend arms a 2 s fallback before reporting. Normally the host submits both
                // ids and replies with MSG_TYPE_RESULT_ID, which cancels the fallback. If that
                // reply has not arrived in time, the friend submits on its own, with
                // opponentRecordId still 0 because the friend's side never sets it.
                handler.postDelayed(resultTimeoutTask, 2 * 1000);

                if (ImManager.isLoggedIn()) {
                    // 消息告知对方自己打完了
                    TIMTextElem textElem = new TIMTextElem();
                    MessageFighting fighting = new MessageFighting();
                    fighting.type = MessageFighting.MSG_TYPE_RESULT;
                    // records_id is read without a default, so a missing key gives 0.
                    fighting.resultId = bundle.getInt("records_id");
                    ownRecordId = bundle.getInt("records_id");
                    fighting.TIMGroup = groupId;

                    textElem.setText(gson.toJson(fighting));
                    ImManager.sendTextMessage(textElem, groupId);
                } else {
                    LogUtil2.debug(TAG, "not logined");
                }
            }
        } else {
            // The host signals MSG_TYPE_START_QUESTION when its fight screen is ready.
            if (stateType == 1) { // 一来就说准备ok，等待开始
                if (ImManager.isLoggedIn()) {
                    // 发送im消息给好友
                    TIMTextElem textElem = new TIMTextElem();
                    MessageFighting fighting = new MessageFighting();
                    fighting.type = MessageFighting.MSG_TYPE_START_QUESTION;
                    fighting.TIMGroup = groupId;

                    textElem.setText(gson.toJson(fighting));
                    ImManager.sendTextMessage(textElem, groupId);
                } else {
                    LogUtil2.debug(TAG, "not logined");
                }
            } else if (stateType == 2) {
                if (ImManager.isLoggedIn()) {
                    TIMTextElem textElem = new TIMTextElem();
                    MessageFighting fighting = new MessageFighting();
                    fighting.type = MessageFighting.MSG_TYPE_ANSWER;
                    fighting.score = bundle.getInt("score", 0);
                    fighting.index = bundle.getInt("index", 0);
                    fighting.totalScore = bundle.getInt("totalscore", 0);
                    fighting.answerSelected = bundle.getInt("answerSelected", 0);
                    fighting.TIMGroup = groupId;

                    textElem.setText(gson.toJson(fighting));
                    ImManager.sendTextMessage(textElem, groupId);

                    LogUtil2.debug(TAG, "send score:" + fighting.score);
                } else {
                    LogUtil2.debug(TAG, "not logined");
                }
            } else if (stateType == 3) {
                // Whichever record id arrives second triggers the submission. Example: the host
                // finishes with id 57 first, so opponentRecordId is 0 and the 2 s fallback is
                // armed. If the friend's 63 arrives 1 s later, the RESULT case calls
                // requestFightResult, which cancels the fallback and sends 57 and 63. If it never
                // arrives, the fallback sends 57 and 0.
                ownRecordId = bundle.getInt("records_id", 0);
                if (opponentRecordId > 0) {
                    requestFightResult();
                } else {
                    handler.postDelayed(resultTimeoutTask, 2 * 1000);
                }
            }
        }
    }

    /**
     * Replaces the current screen with the error page and marks STAGE_ERROR. From then on, a
     * dissolve message changes nothing and back uses the default handling.
     */
    private void showErrorPage(int errorType) {
        FriendFightingErrorFragment errorFragment = FriendFightingErrorFragment.newInstance(errorType);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, errorFragment).commit();
        stage = STAGE_ERROR;
    }

    /**
     * Fetches the result with the given id by GET, appending friend_pk_id to the built URL, then
     * shows it 3 s later on the main thread. The server's houseHolder and friend entries become
     * the host and client results, each filled with an avatar and nickname from members.
     */
    private void showFightResult(int id) {
        OkHttpClient client = TrustedHttpClients.getClient(this);
        final String url = ApiUrls.buildUrl(ApiUrls.FRIEND_PK_RESULT)
                + "&friend_pk_id=" + id;

        LogUtil2.debug(TAG, url);

        Request request = new Request.Builder()
                .url(url)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Runs on OkHttp's worker thread. The body is read here, and all parsing and
                // fragment work happens in the posted runnable so UI changes stay on the main
                // thread.
                final String body = response.body().string();

                if (!TextUtils.isEmpty(body)) {
                    LogUtil2.debug(TAG, body);

                    // The 3 s delay holds the result display back. Any later
                    // removeCallbacksAndMessages(null), from a new round starting or from
                    // onDestroy, drops it.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject jsonObject = new JSONObject(body);
                                // A result is shown only for code 200 with a non-empty data value.
                                // Any other reply, or a parse error, leaves the current screen as
                                // it is.
                                if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                    if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                        // 解析data，得知结果
                                        JSONObject dataObj = jsonObject.getJSONObject("data");

                                        // 合并数据
                                        Bundle bundle = new Bundle();
                                        bundle.putBoolean("isMember", isClient);

                                        if (dataObj.has("houseHolder") && !TextUtils.isEmpty(dataObj.getString("houseHolder"))) {
                                            FightingResult resultHost = gson.fromJson(dataObj.getString("houseHolder"), FightingResult.class);
                                            // Profiles are copied only when members has exactly
                                            // two entries. The host entry is checked against
                                            // members[0] and otherwise takes members[1]; the
                                            // friend entry is checked against members[1] and
                                            // otherwise takes members[0]. Example: members with
                                            // ids 7 then 9 and houseHolder user_id 9 gives the
                                            // host entry member 9's profile, while friend user_id
                                            // 7 fails the check against 9 and takes member 7's.
                                            if (members != null && members.size() == 2) {
                                                if (resultHost.user_id == members.get(0).userinfo.id) {
                                                    resultHost.avatar = members.get(0).userinfo.avatar;
                                                    resultHost.nickname = members.get(0).userinfo.nickname;
                                                } else {
                                                    resultHost.avatar = members.get(1).userinfo.avatar;
                                                    resultHost.nickname = members.get(1).userinfo.nickname;
                                                }
                                            }

                                            bundle.putSerializable("host", resultHost);
                                        }

                                        if (dataObj.has("friend") && !TextUtils.isEmpty(dataObj.getString("friend"))) {
                                            FightingResult resultFriend = gson.fromJson(dataObj.getString("friend"), FightingResult.class);
                                            if (members != null && members.size() == 2) {
                                                if (resultFriend.user_id == members.get(1).userinfo.id) {
                                                    resultFriend.avatar = members.get(1).userinfo.avatar;
                                                    resultFriend.nickname = members.get(1).userinfo.nickname;
                                                } else {
                                                    resultFriend.avatar = members.get(0).userinfo.avatar;
                                                    resultFriend.nickname = members.get(0).userinfo.nickname;
                                                }
                                            }
                                            bundle.putSerializable("client", resultFriend);
                                        }

                                        // This activity is set as the result listener, so the
                                        // result screen reports back here.
                                        FriendFightingResultFragment resultFragment = FriendFightingResultFragment.newInstance(bundle);
                                        resultFragment.setResultListener(FriendFightingActivity.this);
                                        getSupportFragmentManager().beginTransaction().replace(R.id.container, resultFragment).commit();

                                        stage = STAGE_RESULT;
                                    }
                                }
                            } catch (JSONException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }, 3 * 1000);
                }
            }

            @Override
            public void onFailure(Call call, IOException e1) {

            }
        });
    }

    /**
     * Only a successful friend login produces traffic: it sends MSG_TYPE_JOIN, which the host's
     * onNewMessages uses to switch its selection screen to STATE_PLAYING. The host's login outcome
     * is only logged.
     */
    @Override
    public void onLoginResult(boolean success) {
        if (isClient) { //client
            if (success) {
                // 发送消息
                TIMTextElem textElem = new TIMTextElem();
                MessageFighting fighting = new MessageFighting();
                fighting.type = MessageFighting.MSG_TYPE_JOIN;
                fighting.TIMGroup = groupId;

                textElem.setText(gson.toJson(fighting));
                ImManager.sendTextMessage(textElem, groupId);

                LogUtil2.debug(TAG, "client login success!");
            } else {
                LogUtil2.debug(TAG, "client login failed!");
            }
        } else { //host
            if (success) {
                LogUtil2.debug(TAG, "host login success!");
            } else {
                LogUtil2.debug(TAG, "host login failed!");
            }
        }
    }

    /**
     * Both sides handle a batch the same way. Messages flagged as read are skipped, each text
     * element is parsed as MessageFighting JSON, and it is acted on only when its TIMGroup equals
     * this room's non-empty groupId. Group system elements are only logged. The two switches
     * differ in which message types they handle.
     */
    @Override
    public void onNewMessages(List<TIMMessage> msgs) {
        LogUtil2.debug(TAG, "received msg" + ((msgs != null) ? msgs.size() : 0));

        if (isClient) { // client
            if (msgs != null) {
                for (int i = 0; i < msgs.size(); i++) {
                    TIMMessage msg = msgs.get(i);
                    TIMMessageExt msgExt = new TIMMessageExt(msg);
                    // TIMMessageExt exposes the read flag; messages already read are logged and
                    // not processed again.
                    if (!msgExt.isRead()) {
                        for (int j = 0; j < msg.getElementCount(); j++) {
                            TIMElem elem = msg.getElement(j);

                            if (elem.getType() == TIMElemType.Text) {
                                LogUtil2.debug(TAG, "client received textelem:" + ((TIMTextElem) elem).getText());

                                // 根据数据，显示当前状态
                                final String json = ((TIMTextElem) elem).getText();
                                if (!TextUtils.isEmpty(json)) {
                                    MessageFighting messageFighting = gson.fromJson(json, MessageFighting.class);
                                    // Messages for another group are ignored, as is every message
                                    // that arrives before groupId is known.
                                    if (!TextUtils.isEmpty(groupId) && groupId.equals(messageFighting.TIMGroup)) {
                                        // 根据type做相应处理
                                        switch (messageFighting.type) {
                                            // The host's start opens the fight screen at the level
                                            // given in the message. That level goes only into the
                                            // fragment arguments; the level field is not updated
                                            // from this message.
                                            case MessageFighting.MSG_TYPE_START: // 锁定关卡，直接开始
                                                Bundle bundle = new Bundle();
                                                bundle.putBoolean("isMember", true);
                                                bundle.putString("groupid", groupId);
                                                bundle.putString("room", roomId);
                                                bundle.putString("members", gson.toJson(members));
                                                bundle.putInt("level", messageFighting.level);
                                                // Stops the countdown so it cannot close the screen
                                                // during the quiz.
                                                handler.removeCallbacksAndMessages(null);
                                                fightFragment = FriendFighting2Fragment.newInstance(bundle);
                                                fightFragment.setCallback(this);
                                                getSupportFragmentManager().beginTransaction().replace(R.id.container, fightFragment).commit();

                                                stage = STAGE_ANSWER;

                                                // 收到start将几个状态全部重置
                                                started = false;
                                                hostReplayed = false;
                                                clientReady = false;
                                                opponentRecordId = 0;
                                                ownRecordId = 0;
                                                resultRequested = false;
                                                break;
                                            case MessageFighting.MSG_TYPE_DISSOLVE:
                                                // During selection or results the friend lands on
                                                // the ended page. While answering, only a toast is
                                                // shown, so the quiz continues. In the error stage
                                                // nothing happens.
                                                if (stage == STAGE_SELECT) {
                                                    ToastUtils.postToast("房主已解散！");

                                                    showErrorPage(FriendFightingErrorFragment.TYPE_ENDED);
                                                } else if (stage == STAGE_ANSWER) {
                                                    ToastUtils.postToast("房主已解散！");
                                                } else if (stage == STAGE_RESULT) {
                                                    ToastUtils.postToast("房主已解散！");
                                                    showErrorPage(FriendFightingErrorFragment.TYPE_ENDED);
                                                }

                                                break;
                                            case MessageFighting.MSG_TYPE_ANSWER: // 用于显示好友信息
                                                if (fightFragment != null) {
                                                    // false marks this side as the friend when
                                                    // forwarding the opponent's answer; the host passes
                                                    // true.
                                                    fightFragment.onOpponentAnswer(false, messageFighting.score, messageFighting.index,
                                                            messageFighting.totalScore, messageFighting.answerSelected);
                                                }
                                                break;
                                            case MessageFighting.MSG_TYPE_RESULT:
                                                // Handled like an answer update: the message's score
                                                // fields are forwarded to the fight screen.
                                                if (fightFragment != null) {
                                                    fightFragment.onOpponentAnswer(false, messageFighting.score, messageFighting.index,
                                                            messageFighting.totalScore, messageFighting.answerSelected);
                                                }
                                                break;
                                            case MessageFighting.MSG_TYPE_GET_QUESTION:
                                                if (fightFragment != null) {
                                                    fightFragment.loadQuestions(groupId, level);
                                                }
                                                break;
                                            // The host's submitted result id has arrived. The 2 s
                                            // fallback is cancelled so this side does not submit a
                                            // second time, then the result is shown.
                                            case MessageFighting.MSG_TYPE_RESULT_ID:
                                                handler.removeCallbacks(resultTimeoutTask);
                                                showFightResult(messageFighting.resultId);
                                                break;
                                            case MessageFighting.MSG_TYPE_SWITCH_COMPLEXITYLEVEL:
                                                // The value is stored and passed to the selection
                                                // screen whatever it is; a toast appears only for
                                                // the three known levels.
                                                level = messageFighting.level;
                                                if (selectFragment != null) {
                                                    selectFragment.setGameLevel(level);
                                                }
                                                if (level == SelectQuestionComplexityDialog.LEVEL_EASY) {
                                                    ToastUtils.postToast("房主调整难度：低");
                                                } else if (level == SelectQuestionComplexityDialog.LEVEL_MEDIUM) {
                                                    ToastUtils.postToast("房主调整难度：中");
                                                } else if (level == SelectQuestionComplexityDialog.LEVEL_HARD) {
                                                    ToastUtils.postToast("房主调整难度：高");
                                                }
                                                break;
                                            case MessageFighting.MSG_TYPE_JOIN_AGAIN:
                                                ToastUtils.postToast("好友已返回对战");
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            } else if (elem.getType() == TIMElemType.GroupSystem) {
                                TIMGroupSystemElem groupSystemElem = (TIMGroupSystemElem) elem;
                                LogUtil2.debug(TAG, "client groupelem:" + groupSystemElem.getGroupId());
                            }
                        }
                    } else {
                        LogUtil2.debug(TAG, "received msg readed!");
                    }
                }
            }
        } else { // host
            if (msgs != null) {
                for (int i = 0; i < msgs.size(); i++) {
                    TIMMessage msg = msgs.get(i);
                    TIMMessageExt msgExt = new TIMMessageExt(msg);
                    if (!msgExt.isRead()) {
                        for (int j = 0; j < msg.getElementCount(); j++) {
                            TIMElem elem = msg.getElement(j);

                            if (elem.getType() == TIMElemType.Text) {
                                LogUtil2.debug(TAG, "host received textelem:" + ((TIMTextElem) elem).getText() + "---" + msg.timestamp());

                                // 根据数据，显示当前状态
                                final String json = ((TIMTextElem) elem).getText();
                                if (!TextUtils.isEmpty(json)) {
                                    MessageFighting messageFighting = gson.fromJson(json, MessageFighting.class);
                                    if (!TextUtils.isEmpty(groupId) && groupId.equals(messageFighting.TIMGroup)) {
                                        // 根据type做相应处理
                                        switch (messageFighting.type) {
                                            // The friend's IM login succeeded, so the room is
                                            // shown as occupied.
                                            case MessageFighting.MSG_TYPE_JOIN:
                                                if (selectFragment != null) {
                                                    selectFragment.setState(FriendFighting1Fragment.STATE_PLAYING, false);
                                                }
                                                break;
                                            case MessageFighting.MSG_TYPE_EXIT:
                                                // An exit during the quiz only shows a warning; at
                                                // any other stage the selection screen returns to
                                                // its waiting state.
                                                if (stage == STAGE_ANSWER) {
                                                    ToastUtils.postToast("好友退出房间！");
                                                } else {
                                                    if (selectFragment != null) {
                                                        selectFragment.setState(FriendFighting1Fragment.STATE_RESET, false);
                                                    }
                                                }
                                                break;
                                            case MessageFighting.MSG_TYPE_ANSWER:
                                                if (fightFragment != null) {
                                                    fightFragment.onOpponentAnswer(true, messageFighting.score, messageFighting.index,
                                                            messageFighting.totalScore, messageFighting.answerSelected);
                                                }
                                                break;
                                            case MessageFighting.MSG_TYPE_RESULT:
                                                // Stores the friend's record id. If this side has
                                                // already finished, the submission happens now;
                                                // otherwise onStateChanged submits when this side's
                                                // quiz ends.
                                                opponentRecordId = messageFighting.resultId;
                                                if (ownRecordId > 0) {
                                                    requestFightResult();
                                                }
                                                break;
                                            case MessageFighting.MSG_TYPE_JOIN_AGAIN:
                                                ToastUtils.postToast("好友已返回对战");
                                                // Lets the host start a replayed round. setState(STATE_PLAYING,
                                                // true) is called only while selecting, and every
                                                // path into STAGE_SELECT sets selectFragment.
                                                clientReady = true;
                                                if (stage == STAGE_SELECT) {
                                                    selectFragment.setState(FriendFighting1Fragment.STATE_PLAYING, true);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                }
                            } else if (elem.getType() == TIMElemType.GroupSystem) {
                                TIMGroupSystemElem groupSystemElem = (TIMGroupSystemElem) elem;
                                LogUtil2.debug(TAG, "host groupelem:" + groupSystemElem.getGroupId());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fallback armed for 2 s by the quiz-finished report. It submits with whatever record ids are
     * known, and the guard in requestFightResult makes it do nothing if a submission already went
     * out.
     */
    private Runnable resultTimeoutTask = new Runnable() {
        @Override
        public void run() {
            requestFightResult();
        }
    };

    /**
     * Submits both record ids once per round and, on success, shows the result. resultRequested is
     * set before the call, so whichever trigger comes second is ignored: the friend's record
     * arriving, this side finishing, or the 2 s timeout. The flag is cleared when a new round
     * starts or when the request fails, so only a non-200 submission is not retried within the
     * round.
     */
    private void requestFightResult() {
        if (!resultRequested) {
            // Cancels the fallback in case this call came from one of the other triggers.
            handler.removeCallbacks(resultTimeoutTask);

            resultRequested = true;
            OkHttpClient client = TrustedHttpClients.getClient(this);
            final String url = ApiUrls.buildUrl(ApiUrls.SUBMIT_FIGHT_RESULT);

            String ownRecordKey = "u_record_id";
            String opponentRecordKey = "v_record_id";
            String friendIdKey = "value";

            // members must hold at least two entries, because index 1 supplies the value field.
            // The user id and token come from the logged-in user, and an unknown record id is sent
            // as "0".
            FormBody requestBody = new FormBody.Builder()
                    .add("user_id", String.valueOf(UserManager.getInstance().getUser().getUser_id()))
                    .add("token", UserManager.getInstance().getUser().getToken())
                    .add(ownRecordKey, String.valueOf(ownRecordId))
                    .add(opponentRecordKey, String.valueOf(opponentRecordId))
                    .add(friendIdKey, String.valueOf(members.get(1).userinfo.id))
                    .build();

            LogUtil2.debug(TAG, url);
            LogUtil2.debug(TAG, ownRecordKey + ":" + ownRecordId + "-----" + opponentRecordKey + ":" + opponentRecordId);

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Read on OkHttp's worker thread; the handling is posted to the main thread.
                    final String body = response.body().string();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil2.debug(TAG, "resp:" + body);
                            if (!TextUtils.isEmpty(body)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(body);

                                    if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                        if (jsonObject.has("data") && !TextUtils.isEmpty(jsonObject.getString("data"))) {
                                            // 解析data，得到result id
                                            JSONObject dataObj = jsonObject.getJSONObject("data");

                                            // The returned id names the result record. The host
                                            // relays it as MSG_TYPE_RESULT_ID so the friend shows
                                            // the same result, and each side that submits
                                            // successfully then shows it through showFightResult.
                                            if (dataObj.has("id")) {
                                                // 如果是房主，发送消息，显示战斗结果
                                                if (!isClient) {
                                                    if (ImManager.isLoggedIn()) {
                                                        // 发送im消息给好友
                                                        TIMTextElem textElem = new TIMTextElem();
                                                        MessageFighting fighting = new MessageFighting();
                                                        fighting.type = MessageFighting.MSG_TYPE_RESULT_ID;
                                                        fighting.resultId = dataObj.getInt("id");
                                                        fighting.TIMGroup = groupId;

                                                        textElem.setText(gson.toJson(fighting));
                                                        ImManager.sendTextMessage(textElem, groupId);

                                                    } else {
                                                        LogUtil2.debug(TAG, "not logined");
                                                    }
                                                }

                                                // 显示结果
                                                showFightResult(dataObj.getInt("id"));
                                            }
                                        }
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                ToastUtils.postToast("数据有误！");
                            }
                        }
                    });
                }

                @Override
                public void onFailure(Call call, IOException e1) {
                    // The user is told, and the guard is cleared so a later trigger submits again.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resultRequested = false;
                            ToastUtils.postToast("当前无网络，请检查网络！");
                        }
                    });
                }
            });
        }
    }

    /**
     * Logs out of IM and drops every pending handler task (countdown, result fallback, delayed
     * result display), so none of them runs on a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        ImManager.logout();

        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Host-side teardown. With a known group id it sends a DELETE carrying the group id as a form
     * body. Only a 200 reply shows success, notifies the friend with MSG_TYPE_DISSOLVE and
     * finishes; a failed or non-200 reply leaves the screen open. With no group id yet, it just
     * finishes.
     */
    private void dissolveGroup() {
        if (!TextUtils.isEmpty(groupId)) { // host dissolve the room
            OkHttpClient client = TrustedHttpClients.getClient(this);
            final String url = ApiUrls.buildUrl(ApiUrls.DISSOLVE_GROUP);

            FormBody requestBody = new FormBody.Builder()
                    .add("groupid", groupId)
                    .build();

            LogUtil2.debug(TAG, ApiUrls.buildUrl(ApiUrls.DISSOLVE_GROUP));

            Request request = new Request.Builder()
                    .url(url)
                    .delete(requestBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e1) {
                    LogUtil2.debug(TAG, "fail:" + e1.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String body = response.body().string();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil2.debug(TAG, "resp:" + body);
                            if (!TextUtils.isEmpty(body)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(body);

                                    if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                        ToastUtils.postToast("解散成功！");

                                        // send msg
                                        if (ImManager.isLoggedIn()) {
                                            // 发送im消息给好友
                                            TIMTextElem textElem = new TIMTextElem();
                                            MessageFighting fighting = new MessageFighting();
                                            fighting.type = MessageFighting.MSG_TYPE_DISSOLVE;
                                            fighting.TIMGroup = groupId;

                                            textElem.setText(gson.toJson(fighting));
                                            ImManager.sendTextMessage(textElem, groupId);
                                        } else {
                                            LogUtil2.debug(TAG, "not logined");
                                        }

                                        // finish comes after the IM send; the friend reacts to the
                                        // message according to its own stage.
                                        finish();
                                    } else {
                                        ToastUtils.postToast("解散失败！");
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                ToastUtils.postToast("解散失败！");
                            }
                        }
                    });
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Friend-side leave. It POSTs the group id and finishes only on a 200 reply; a failure leaves
     * the screen open with a toast or a log line. Without a group id it finishes at once.
     */
    private void quitGroup() {
        if (!TextUtils.isEmpty(groupId)) { // client quit the room
            OkHttpClient client = TrustedHttpClients.getClient(this);
            final String url = ApiUrls.buildUrl(ApiUrls.QUIT_GROUP);

            FormBody requestBody = new FormBody.Builder()
                    .add("groupid", groupId)
                    .build();

            LogUtil2.debug(TAG, ApiUrls.buildUrl(ApiUrls.QUIT_GROUP) + "---" + groupId);

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e1) {
                    LogUtil2.debug(TAG, "fail:" + e1.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String body = response.body().string();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LogUtil2.debug(TAG, "resp:" + body);
                            if (!TextUtils.isEmpty(body)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(body);

                                    if (jsonObject.has("code") && jsonObject.getInt("code") == 200) {
                                        ToastUtils.postToast("退出成功！");
                                        finish();
                                    } else {
                                        ToastUtils.postToast("退出失败！");
                                    }
                                } catch (JSONException e1) {
                                    e1.printStackTrace();
                                }
                            } else {
                                ToastUtils.postToast("退出失败！");
                            }
                        }
                    });
                }
            });
        } else {
            finish();
        }
    }

    /**
     * Confirmation from either dialog. The friend first sends MSG_TYPE_EXIT when logged in, which
     * the host shows as a toast or a reset, and then leaves the group. The host dissolves the
     * group.
     */
    @Override
    public void onConfirm() {
        if (isClient) { // client confirm quit
            // send msg
            if (ImManager.isLoggedIn()) {
                // 发送im消息给host
                TIMTextElem textElem = new TIMTextElem();
                MessageFighting fighting = new MessageFighting();
                fighting.type = MessageFighting.MSG_TYPE_EXIT;
                fighting.TIMGroup = groupId;

                textElem.setText(gson.toJson(fighting));
                ImManager.sendTextMessage(textElem, groupId);
            }

            quitGroup();
        } else { // host confirm dissolve
            dissolveGroup();
        }
    }

    /**
     * Tells the server that a new round begins in this group; the reply is only logged and does
     * not affect the flow. This endpoint gets the key groupId, spelled differently from the
     * groupid key the dissolve and quit calls send.
     */
    private void notifyRoundStart() {
        if (!TextUtils.isEmpty(groupId)) {
            OkHttpClient client = TrustedHttpClients.getClient(this);
            final String url = ApiUrls.buildUrl(ApiUrls.NOTIFY_ROUND_START);

            FormBody requestBody = new FormBody.Builder()
                    .add("groupId", groupId)
                    .build();

            LogUtil2.debug(TAG, ApiUrls.buildUrl(ApiUrls.NOTIFY_ROUND_START) + "---" + groupId);

            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e1) {
                    LogUtil2.debug(TAG, "fail:" + e1.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    final String body = response.body().string();
                    LogUtil2.debug(TAG, TextUtils.isEmpty(body) ? "null" : body);
                }
            });
        }
    }

    /**
     * Starts a new round from the result screen. Either side first broadcasts MSG_TYPE_JOIN_AGAIN,
     * which the other side shows as a toast and the host also records as clientReady. Then the
     * selection screen is shown again and the countdown restarts.
     */
    @Override
    public void onReplay(int type, Bundle bundle) {
        // send msg
        TIMTextElem textElem = new TIMTextElem();
        MessageFighting fighting = new MessageFighting();
        fighting.type = MessageFighting.MSG_TYPE_JOIN_AGAIN;
        fighting.TIMGroup = groupId;

        textElem.setText(gson.toJson(fighting));
        ImManager.sendTextMessage(textElem, groupId);

        LogUtil2.debug(TAG, "client send  success!");

        // 重置状态，再显示一遍选关界面
        if (isClient) {
            // The friend marks itself ready and rebuilds its selection screen in again mode. If IM
            // is logged out, the screen stays on the result page, but the countdown below still
            // restarts.
            notifyRoundStart();

            started = true;
            clientReady = true;

            if (ImManager.isLoggedIn()) {
                bundle = new Bundle();
                bundle.putBoolean("again", true);
                bundle.putBoolean("isMember", true);
                bundle.putString("groupid", groupId);
                bundle.putString("code", roomId);
                bundle.putString("members", gson.toJson(members));

                selectFragment = FriendFighting1Fragment.newInstance(bundle);
                selectFragment.setListener(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, selectFragment).commit();
                stage = STAGE_SELECT;
            } else {
                LogUtil2.debug(TAG, "client not logined!");
            }
        } else {
            // With a full two-member room, the host reopens selection in again mode and sets
            // started, so the next ACTION_START waits for the friend. Example: the host replays
            // first, clientReady is false and the screen opens in STATE_JOIN; when the friend's
            // JOIN_AGAIN arrives, clientReady turns true and the screen moves to STATE_PLAYING. If
            // the friend replayed first, the screen opens in STATE_PLAYING directly.
            if (members != null && members.size() == 2) {
                notifyRoundStart();

                started = true;
                hostReplayed = true;

                bundle = new Bundle();
                bundle.putBoolean("again", true);
                bundle.putString("groupid", groupId);
                bundle.putString("code", roomId);
                bundle.putString("members", gson.toJson(members));
                if (clientReady) {
                    bundle.putInt("state", FriendFighting1Fragment.STATE_PLAYING);
                } else {
                    bundle.putInt("state", FriendFighting1Fragment.STATE_JOIN);
                }

                selectFragment = FriendFighting1Fragment.newInstance(bundle);
                selectFragment.setListener(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, selectFragment).commit();
                stage = STAGE_SELECT;
            } else {
                // Without two known members, the host gets a fresh selection screen. started is
                // not set on this path, so the next start does not wait for the friend.
                selectFragment = FriendFighting1Fragment.newInstance(new Bundle());
                selectFragment.setListener(this);
                getSupportFragmentManager().beginTransaction().replace(R.id.container, selectFragment).commit();
                stage = STAGE_SELECT;
            }
        }

        // 重置计时器
        countdownSeconds = 10 * 60;
        // Resets to 600 and first ticks after 1 s, unlike room creation, which ticks at once. The
        // previous round's countdown was already removed when that round's start cleared the
        // handler.
        handler.postDelayed(countdownTask, 1000);
    }

    /**
     * On the selection screen, back asks for confirmation (leave for the friend, dissolve for the
     * host), which ends in onConfirm. At every other stage, and before a stage is set, it uses the
     * default back handling.
     */
    @Override
    public void onBackPressed() {
        if (stage > 0) {
            if (isClient) {
                if (stage == STAGE_SELECT) { // 选关界面，好友提示退出房间
                    dialog = FriendFightingDialog.newInstance(FriendFightingDialog.TYPE_PK);
                    dialog.setListener(this);
                    dialog.show(this);
                } else if (stage == STAGE_ANSWER) {
                    super.onBackPressed();
                } else if (stage == STAGE_RESULT) {
                    super.onBackPressed();
                } else {
                    super.onBackPressed();
                }
            } else {
                if (stage == STAGE_SELECT) { // 选关界面，房主提示解散房间
                    dialog = FriendFightingDialog.newInstance(FriendFightingDialog.TYPE_DISBAND);
                    dialog.setListener(this);
                    dialog.show(this);
                } else if (stage == STAGE_ANSWER) {
                    super.onBackPressed();
                } else if (stage == STAGE_RESULT) {
                    super.onBackPressed();
                } else {
                    super.onBackPressed();
                }
            }
        } else {
            super.onBackPressed();
        }
    }
}
