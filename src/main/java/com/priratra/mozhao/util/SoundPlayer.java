/*
 * Plays one start sound through a static SoundPool: init keeps the context and loads the clip,
 * play starts it, and stop halts the last stream played. init must run first, because play and
 * stop use the pool it creates.
 */
package com.priratra.mozhao.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.priratra.mozhao.R;

/**
 * 声音播放
 */

public class SoundPlayer {

    private static final String TAG = "SoundPlayer";
    private static SoundPool soundPool;
    private static int soundId;
    private static int streamId;
    private static Context context;

    public static void init(Context context) {
        SoundPlayer.context = context;
        loadSound();
    }

    private static void loadSound() {
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        soundId = soundPool.load(context, R.raw.music_game_start, 0);
    }

    public static void play() {
        streamId = soundPool.play(soundId, 1, 1, 0, 0, 1);
    }

    public static void stop() {
        // play stores 0 when it fails, for example while the clip is still loading, so stop acts
        // only on a stream that really started.
        if (streamId > 0) {
            soundPool.stop(streamId);
        }
    }

    public static void release() {

    }

}
