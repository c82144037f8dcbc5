// Stand-in for the KSY player SDK: decodes nothing; runs the app's callbacks as the player does:
// prepareAsync posts onPrepared, then (auto-play) onInfo(first frame rendered), or onError for an empty source.
package com.ksyun.media.player;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;

public class KSYMediaPlayer implements IMediaPlayer {
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT = 1;
    public static final int VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING = 2;
    private static final int MEDIA_ERROR_UNKNOWN = 1;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener onPrepared;
    private OnInfoListener onInfo;
    private OnErrorListener onError;
    private String dataSource;
    private long sourceTime, prepareCost;
    private boolean prepared, looping, screenOnWhilePlaying;
    private int scalingMode = VIDEO_SCALING_MODE_SCALE_TO_FIT;
    private SurfaceHolder holder;
    private Surface surface;

    private KSYMediaPlayer() {
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        onPrepared = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        onInfo = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        onError = l;
    }

    public void setDataSource(String path) throws IOException {
        dataSource = path;
        sourceTime = System.currentTimeMillis();
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDisplay(SurfaceHolder holder) {
        this.holder = holder;
    }

    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setLooping(boolean looping) {
        this.looping = looping;
    }

    public void setScreenOnWhilePlaying(boolean screenOn) {
        screenOnWhilePlaying = screenOn;
    }

    public void setVideoScalingMode(int mode) {
        scalingMode = mode;
    }

    public void prepareAsync() {
        if (TextUtils.isEmpty(dataSource)) {
            handler.post(() -> {
                if (onError != null) {
                    onError.onError(this, MEDIA_ERROR_UNKNOWN, 0);
                }
            });
            return;
        }
        handler.post(() -> {
            prepared = true;
            prepareCost = System.currentTimeMillis() - sourceTime;
            if (holder != null && screenOnWhilePlaying) {
                holder.setKeepScreenOn(true);
            }
            if (onPrepared != null) {
                onPrepared.onPrepared(this);
            }
        });
        handler.post(() -> {
            if (onInfo != null) {
                onInfo.onInfo(this, MEDIA_INFO_VIDEO_RENDERING_START, 0);
            }
        });
    }

    /** Nothing is decoded, so the video size stays unknown (0). */
    public int getVideoWidth() {
        return 0;
    }

    public int getVideoHeight() {
        return 0;
    }

    public Object getMediaMeta() {
        if (!prepared) {
            return null;
        }
        Bundle meta = new Bundle();
        meta.putLong(KSYMediaMeta.PREPARE_COST, prepareCost);
        return meta;
    }

    public MediaInfo getMediaInfo() {
        if (!prepared) {
            return null;
        }
        MediaInfo info = new MediaInfo();
        info.mMeta = KSYMediaMeta.parse(getMediaMeta());
        return info;
    }

    /** The blank (black) frame shown on the display, or null before prepared or without a display. */
    public Bitmap getScreenShot() {
        Rect frame = holder == null ? null : holder.getSurfaceFrame();
        if (!prepared || frame == null || frame.isEmpty()) {
            return null;
        }
        return Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.RGB_565);
    }

    /** Back to the idle state; listeners, display and settings are kept. */
    public void softReset() {
        handler.removeCallbacksAndMessages(null);
        prepared = false;
        dataSource = null;
    }

    public void reset() {
        softReset();
        holder = null;
        surface = null;
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        prepared = false;
    }

    public void release() {
        reset();
        onPrepared = null;
        onInfo = null;
        onError = null;
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public KSYMediaPlayer build() {
            return new KSYMediaPlayer();
        }
    }
}
