/*
 * Plays a success or fail sound for the answer and match callbacks of friend battles, and shows a
 * toast when a room cannot be created. Right answers and wins share the success sound; wrong
 * answers and losses share the fail sound. Subclass screens inherit these handlers.
 */
package com.priratra.mozhao.activity;

import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.priratra.mozhao.R;
import com.priratra.mozhao.util.ToastUtils;

/**
 * 好友对战基类：对战片段回调的音效与提示
 */
public class BaseFriendFightingActivity extends BaseActivity {
    private static final String TAG = "BaseFriendFightingActivity";
    private SoundPool soundPool;
    private int successSoundId;
    private int failSoundId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The pool has room for a single stream, so starting one sound may stop one that is still
        // playing, and quick callbacks do not overlap.
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        // load returns at once and decodes in the background, so a sound played right after
        // onCreate may be silent.
        successSoundId = soundPool.load(this, R.raw.success, 0);
        failSoundId = soundPool.load(this, R.raw.fail, 0);
    }

    public void onAnswerRight() {
        // Plays at full volume on both channels, priority 0, no loop (it plays once) and normal
        // rate 1.
        soundPool.play(successSoundId, 1, 1, 0, 0, 1);
    }

    public void onAnswerWrong() {
        soundPool.play(failSoundId, 1, 1, 0, 0, 1);
    }

    public void onWin() {
        soundPool.play(successSoundId, 1, 1, 0, 0, 1);
    }

    /**
     * A kill win sounds the same as an ordinary win.
     */
    public void onKillWin() {
        onWin();
    }

    public void onLose() {
        soundPool.play(failSoundId, 1, 1, 0, 0, 1);
    }

    /**
     * Called on the main thread when the create-room request fails.
     */
    public void onCreateRoomFailed() {
        ToastUtils.postToast("创建失败！");
    }
}
