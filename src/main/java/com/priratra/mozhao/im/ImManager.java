/*
 * Static wrapper around the Tencent IM SDK for the whole process. init stores the context and
 * starts the SDK with a fixed app id and log path; configure then registers a user config whose
 * listeners mostly just log. login takes the current user's id and signature from UserManager.
 * setMessageListener stores the app callback and registers an SDK message listener that forwards
 * to it. sendTextMessage posts online messages to a group conversation derived from a room number.
 * All state is static and shared: the logged-in flag, the app listener, and the cached
 * conversation with its room. Call init before login or sending, and set the listener before login
 * so onLoginResult reaches the app.
 */
package com.priratra.mozhao.im;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMConnListener;
import com.tencent.imsdk.TIMConversation;
import com.tencent.imsdk.TIMConversationType;
import com.tencent.imsdk.TIMFriendshipSettings;
import com.tencent.imsdk.TIMGroupEventListener;
import com.tencent.imsdk.TIMGroupMemberInfo;
import com.tencent.imsdk.TIMGroupSettings;
import com.tencent.imsdk.TIMGroupTipsElem;
import com.tencent.imsdk.TIMLogLevel;
import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMMessage;
import com.tencent.imsdk.TIMMessageListener;
import com.tencent.imsdk.TIMRefreshListener;
import com.tencent.imsdk.TIMSNSChangeInfo;
import com.tencent.imsdk.TIMSdkConfig;
import com.tencent.imsdk.TIMTextElem;
import com.tencent.imsdk.TIMUserConfig;
import com.tencent.imsdk.TIMUserProfile;
import com.tencent.imsdk.TIMUserStatusListener;
import com.tencent.imsdk.TIMValueCallBack;
import com.tencent.imsdk.ext.group.TIMGroupAssistantListener;
import com.tencent.imsdk.ext.group.TIMGroupCacheInfo;
import com.tencent.imsdk.ext.group.TIMUserConfigGroupExt;
import com.tencent.imsdk.ext.message.TIMUserConfigMsgExt;
import com.tencent.imsdk.ext.sns.TIMFriendshipProxyListener;
import com.tencent.imsdk.ext.sns.TIMUserConfigSnsExt;
import com.priratra.mozhao.bean.UserInfo;
import com.priratra.mozhao.manager.UserManager;
import com.priratra.mozhao.util.LogUtil2;

import java.util.List;

public class ImManager {
    private static final String TAG = ImManager.class.getSimpleName();

    /**
     * Kept from init and used only to start the SDK.
     */
    private static Context context;

    /**
     * True after a successful login and false after a successful logout. Forced offline and
     * signature expiry leave it unchanged.
     */
    private static boolean loggedIn;

    private static final int SDK_APP_ID = 0;//替换为申请到的sdkappid

    /**
     * A single app callback, replaced by each setMessageListener call and read by both login and
     * the message forwarder.
     */
    private static ImListener listener;

    /**
     * Cached lookup for conversationRoom. logout clears it, which forces a fresh lookup on the
     * next send.
     */
    private static TIMConversation groupConversation;
    /**
     * The room groupConversation was looked up for.
     */
    private static String conversationRoom;

    /**
     * Stores the context, starts the SDK and then calls configure() straight away, so the user
     * config is set before any login. SDK logs go to a folder on external storage.
     */
    public static void init(Context context) {
        ImManager.context = context;
        // Crash reporting and console printing are off, but DEBUG-level logs are still written to
        // the external storage directory plus "/mozhao/".
        TIMSdkConfig config = new TIMSdkConfig(SDK_APP_ID)
                .enableCrashReport(false)
                .enableLogPrint(false)
                .setLogLevel(TIMLogLevel.DEBUG)
                .setLogPath(Environment.getExternalStorageDirectory().getPath() + "/mozhao/");
        //初始化SDK基本配置
        TIMManager.getInstance().init(ImManager.context, config);
        //扩展配置
        configure();
    }

    /**
     * Attaches a default Options object, so group info fields are fetched with the SDK's defaults.
     */
    private static TIMGroupSettings createGroupSettings() {
        TIMGroupSettings groupSettings = new TIMGroupSettings();
        TIMGroupSettings.Options options = new TIMGroupSettings.Options();
        groupSettings.setGroupInfoOptions(options);
        return groupSettings;
    }

    private static TIMFriendshipSettings createFriendshipSettings() {
        return new TIMFriendshipSettings();
    }

    /**
     * Builds a chain: the message extension wraps the base config, the relationship extension
     * wraps that, and the group extension wraps that. Only the outermost object is passed to
     * setUserConfig, and it carries every layer.
     */
    public static void configure() {
        //基础配置
        TIMUserConfig userConfig = new TIMUserConfig()
                //设置群组资料拉取字段
                .setGroupSettings(createGroupSettings())
                //设置关系链资料拉取字段
                .setFriendshipSettings(createFriendshipSettings())
                //设置用户状态变更事件监听器
                .setUserStatusListener(new TIMUserStatusListener() {
                    // Only logs. loggedIn stays true and the app listener is not told.
                    @Override
                    public void onForceOffline() {
                        //被其他终端踢下线
                        LogUtil2.info(TAG, "onForceOffline");
                    }

                    // Only logs, so the app is not prompted to fetch a new signature and log in
                    // again.
                    @Override
                    public void onUserSigExpired() {
                        //用户签名过期了
                        LogUtil2.info(TAG, "onUserSigExpired");
                    }
                })
                //设置连接状态事件监听器
                .setConnectionListener(new TIMConnListener() {
                    @Override
                    public void onConnected() {
                        LogUtil2.info(TAG, "onConnected");
                    }

                    @Override
                    public void onDisconnected(int code, String desc) {
                        LogUtil2.info(TAG, "onDisconnected");
                    }

                    @Override
                    public void onWifiNeedAuth(String name) {
                        LogUtil2.info(TAG, "onWifiNeedAuth");
                    }
                })
                //设置群事件监听器
                .setGroupEventListener(new TIMGroupEventListener() {
                    @Override
                    public void onGroupTipsEvent(TIMGroupTipsElem elem) {
                        LogUtil2.info(TAG, "onGroupTipsEvent, type: " + elem.getTipsType());
                    }
                })
                //设置刷新监听
                .setRefreshListener(new TIMRefreshListener() {
                    @Override
                    public void onRefresh() {
                        LogUtil2.info(TAG, "onRefresh");
                    }

                    @Override
                    public void onRefreshConversation(List<TIMConversation> conversations) {
                        LogUtil2.info(TAG, "onRefreshConversation, conversation size: " + conversations.size());
                    }
                });

        //消息扩展用户配置
        TIMUserConfigMsgExt msgCfgExt = new TIMUserConfigMsgExt(userConfig);

        // Message storage and read receipts are turned on here. The relationship and group layers
        // below then turn their own local storage off.
        TIMUserConfigMsgExt ext = msgCfgExt.enableStorage(true).enableReadReceipt(true);


        //关系链扩展用户配置
        TIMUserConfigSnsExt snsCfgExt = new TIMUserConfigSnsExt(ext);
        //关系链本地存储
        TIMUserConfigSnsExt configSnsExt = snsCfgExt.enableFriendshipStorage(false)
                //设置关系链变更事件监听器
                .setFriendshipProxyListener(new TIMFriendshipProxyListener() {
                    // The friendship callbacks below only log; no app state or listener is
                    // updated.
                    @Override
                    public void OnAddFriends(List<TIMUserProfile> users) {
                        //本地好友列表发生变更
                        LogUtil2.info(TAG, "OnAddFriends");
                    }

                    @Override
                    public void OnDelFriends(List<String> identifiers) {
                        //本地好友列表发生变更
                        LogUtil2.info(TAG, "OnDelFriends");
                    }

                    @Override
                    public void OnFriendProfileUpdate(List<TIMUserProfile> profiles) {
                        //本地好友列表发生变更
                        LogUtil2.info(TAG, "OnFriendProfileUpdate");
                    }

                    @Override
                    public void OnAddFriendReqs(List<TIMSNSChangeInfo> reqs) {
                       //收到关系链好友申请的回调
                        LogUtil2.info(TAG, "OnAddFriendReqs");

                    }
                });


        //群关系链配置
        TIMUserConfigGroupExt groupCfgExt = new TIMUserConfigGroupExt(configSnsExt);
        //群关系链本地存储
        groupCfgExt.enableGroupStorage(false)
                //群关系链助手
                .setGroupAssistantListener(new TIMGroupAssistantListener() {
                    // The group assistant callbacks below only log as well.
                    @Override
                    public void onMemberJoin(String groupId, List<TIMGroupMemberInfo> memberInfos) {
                        //群成员增加
                        LogUtil2.info(TAG, "onMemberJoin");
                    }

                    @Override
                    public void onMemberQuit(String groupId, List<String> members) {
                        //群成员退出
                        LogUtil2.info(TAG, "onMemberQuit");

                    }

                    @Override
                    public void onMemberUpdate(String groupId, List<TIMGroupMemberInfo> memberInfos) {
                        //群成员资料变更
                        LogUtil2.info(TAG, "onMemberUpdate");
                    }

                    @Override
                    public void onGroupAdd(TIMGroupCacheInfo groupInfo) {
                        //群增加
                        LogUtil2.info(TAG, "onGroupAdd");
                    }

                    @Override
                    public void onGroupDelete(String groupId) {
                        //群删除
                        LogUtil2.info(TAG, "onGroupDelete");
                    }

                    @Override
                    public void onGroupUpdate(TIMGroupCacheInfo groupInfo) {
                        //群资料和群属性变更带来的更新通知
                        LogUtil2.info(TAG, "onGroupUpdate");
                    }
                });

        //设置IM SDK配置
        TIMManager.getInstance().setUserConfig(groupCfgExt);
    }

    /**
     * Returns without calling the SDK, and without notifying the listener, when the user id is 0
     * or less or the signature is empty. User id 42 logs in as the identifier "42". Nothing stops
     * a second login while already logged in.
     */
    public static void login() {
        UserInfo userInfo = UserManager.getInstance().getUserInfo();
        if (userInfo.getUser_id() <= 0 || TextUtils.isEmpty(userInfo.getUsersig())) {
            return;
        }
        TIMManager.getInstance().login(String.valueOf(userInfo.getUser_id()), userInfo.getUsersig(), new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                // loggedIn is not touched on failure, so it keeps any earlier true value.
                LogUtil2.debug(TAG, "login failed:code:" + String.valueOf(code) + "------error:" + desc);
                if (listener != null) {
                    listener.onLoginResult(false);
                }
            }

            @Override
            public void onSuccess() {
                LogUtil2.debug(TAG, "login success!");
                // Set before the listener runs, so isLoggedIn already returns true inside
                // onLoginResult.
                loggedIn = true;
                if (listener != null) {
                    listener.onLoginResult(true);
                }
            }
        });
    }

    /**
     * Reflects the last login/logout result, not the live connection; the connection listener
     * never changes it.
     */
    public static boolean isLoggedIn() {
        return loggedIn;
    }

    public static void logout() {
        // The conversation cache is cleared right away, before the SDK answers. loggedIn flips
        // only on success, so a failed logout leaves it true.
        TIMManager.getInstance().logout(new TIMCallBack() {
            @Override
            public void onError(int code, String desc) {
                LogUtil2.debug(TAG, "logout:code:" + String.valueOf(code) + "------error:" + desc);
            }

            @Override
            public void onSuccess() {
                loggedIn = false;
                LogUtil2.debug(TAG, "logout:success!");
            }
        });
        groupConversation = null;
    }

    /**
     * The SDK result is only logged; the caller gets no success or failure callback.
     */
    public static void sendTextMessage(final TIMTextElem text, String roomNo) {
        TIMMessage msg = new TIMMessage();
        msg.addElement(text);
        // The cached conversation serves only the room it was looked up for.
        if (groupConversation == null || !TextUtils.equals(roomNo, conversationRoom)) {
            // Room "1001" maps to the group identifier "@tosee#1001". The room is stored with the
            // conversation so the next send can tell whether the cache fits.
            groupConversation = TIMManager.getInstance().getConversation(TIMConversationType.Group, "@tosee#" + roomNo);
            conversationRoom = roomNo;
        }
        groupConversation.sendOnlineMessage(msg, new TIMValueCallBack() {
            @Override
            public void onSuccess(Object o) {
                // The result object is cast to TIMMessage and only its text is logged.
                sendSuccess((TIMMessage) o);
            }

            @Override
            public void onError(int code, String desc) {
                LogUtil2.debug(TAG, "send msg failed-" + code + "---" + desc + "----" + text.getText());
            }

            public void sendSuccess(TIMMessage msg) {
                LogUtil2.debug(TAG, "send msg success!" + text.getText());
            }
        });
    }

    /**
     * Every call adds another SDK listener while the field keeps only the latest app listener, so
     * repeated calls make several SDK listeners forward to the same latest callback. Each one
     * returns true when it forwarded the messages and false when no app listener is set.
     */
    public static void setMessageListener(ImListener imListener) {
        listener = imListener;
        TIMManager.getInstance().addMessageListener(new TIMMessageListener() {
            @Override
            public boolean onNewMessages(List<TIMMessage> list) {
                if (listener != null) {
                    listener.onNewMessages(list);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * App-side callbacks. onLoginResult fires only after login has actually called the SDK.
     */
    public interface ImListener {
        /**
         * Receives the messages exactly as the SDK delivered them to the forwarder.
         */
        void onNewMessages(List<TIMMessage> list);

        void onLoginResult(boolean success);
    }

}
