/*
 * Stand-in for the live player SDK's IjkMediaPlayer (tv.danmaku.ijk.media.player), which no
 * package registry serves. Decoding into the engine's GL texture is a renderer's work and is not
 * rebuilt: the playing itself is handed on to the device's android.media.MediaPlayer, drawing into
 * a SurfaceTexture on the given texture id. Every event raised here comes from that player.
 */
package tv.danmaku.ijk.media.player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.view.Surface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Wraps one android.media.MediaPlayer: StartPlay wires its prepared, buffering, error and
 * completion events to the listeners set here, and points it at a SurfaceTexture built on the
 * given texture id, whose frame callback raises onRequestUpdateTexture. The values given to
 * setDevMode, setMediaCodecEnabled, setLogEnabled, setAvCodecOption and setFrameDrop, the
 * hard-decode flag and the Context of setOnReportStatics are only stored, and nothing in this stub
 * reads them, so they change nothing in playback.
 */
public class IjkMediaPlayer implements IMediaPlayer {

    private final MediaPlayer mPlayer = new MediaPlayer();
    private SurfaceTexture mSurfaceTexture;
    private Surface mSurface;

    private OnRequestUpdateTexture mTextureListener;
    private onGetVbrListListener mVbrListener;
    private onNotifyIsFreeStreamListener mFreeStreamListener;
    private OnBufferingUpdateListener mBufferingListener;
    private OnErrorListener mErrorListener;
    private OnCompletionListener mCompletionListener;
    private onReportStatics mStaticsListener;

    private int mDevMode;
    private int mTextureId;
    private boolean mHardDecode;
    private boolean mMediaCodecEnabled;
    private boolean mLogEnabled;
    private int mFrameDrop;
    private final Map<String, String> mAvCodecOptions = new HashMap<String, String>();
    private float mSpeed = 1.0f;
    private int mLoops = 1;
    private int mPlayed = 0;
    private boolean mMuted = false;
    private float mLeftVolume = 1.0f;
    private float mRightVolume = 1.0f;
    private boolean mPrepared = false;

    public void setDevMode(int mode) {
        mDevMode = mode;
    }

    public void setOnReUpdateTextureListener(OnRequestUpdateTexture listener) {
        mTextureListener = listener;
    }

    public void setOnGetVbrListListener(onGetVbrListListener listener) {
        mVbrListener = listener;
    }

    public void setNotifyIsFreeStreamListener(onNotifyIsFreeStreamListener listener) {
        mFreeStreamListener = listener;
    }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
        mBufferingListener = listener;
    }

    public void setOnErrorListener(OnErrorListener listener) {
        mErrorListener = listener;
    }

    public void setOnCompletionListener(OnCompletionListener listener) {
        mCompletionListener = listener;
    }

    public void setOnReportStatics(Context context, onReportStatics listener) {
        mStaticsListener = listener;
    }

    public void setTextureId(int textureId) {
        mTextureId = textureId;
        mHardDecode = false;
    }

    public void setHardDecodeTexture(int textureId) {
        mTextureId = textureId;
        mHardDecode = true;
    }

    public void setMediaCodecEnabled(boolean enabled) {
        mMediaCodecEnabled = enabled;
    }

    public void setLogEnabled(boolean enabled) {
        mLogEnabled = enabled;
    }

    public void setAvCodecOption(String key, String value) {
        mAvCodecOptions.put(key, value);
    }

    public void setFrameDrop(int value) {
        mFrameDrop = value;
    }

    /** How many times a local file plays before completion is reported. */
    public void setLoopLocalFileNumber(int loops) {
        mLoops = loops;
    }

    /** The playback rate; kept, and applied once the source is prepared. */
    public void setSpeed(float speed) {
        mSpeed = speed;
        if (mPrepared) {
            mPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    /** The live room's arguments reach no server here: the url is played, and vbr is the only rate. */
    public int StartPlay(String url, String sdk_version, String room_number, long app_id, String sig,
                         String vbr, String cdn, boolean flag) {
        if (mVbrListener != null) {
            mVbrListener.setVbrList(Collections.singletonList(vbr), vbr);
        }
        return StartPlay(url);
    }

    /** Returns 0 once the player takes the source and starts preparing, -1 when it refuses it. */
    public int StartPlay(final String url) {
        mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPrepared = true;
                setSpeed(mSpeed);
                mp.start();
                if (mStaticsListener != null) {
                    mStaticsListener.reportHttpStatics(url);
                }
            }
        });
        mPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                if (mBufferingListener != null) {
                    mBufferingListener.onBufferingUpdate(IjkMediaPlayer.this, percent);
                }
            }
        });
        mPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                return mErrorListener != null && mErrorListener.onError(IjkMediaPlayer.this, what, extra);
            }
        });
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mPlayed++;
                if (mPlayed < mLoops) {
                    mp.seekTo(0);
                    mp.start();
                } else if (mCompletionListener != null) {
                    mCompletionListener.onCompletion(IjkMediaPlayer.this);
                }
            }
        });
        try {
            mSurfaceTexture = new SurfaceTexture(mTextureId);
            mSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                    if (mTextureListener != null) {
                        mTextureListener.onRequestUpdateTexture();
                    }
                }
            });
            mSurface = new Surface(mSurfaceTexture);
            mPlayer.setSurface(mSurface);
            mPlayer.setDataSource(url);
            mPlayer.prepareAsync();
            return 0;
        } catch (Exception e) {
            if (mErrorListener != null) {
                mErrorListener.onError(this, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            return -1;
        }
    }

    /** Takes the frame that the player drew into the texture. */
    public void updateTextureContent() {
        if (mSurfaceTexture != null) {
            mSurfaceTexture.updateTexImage();
        }
    }

    public void start() {
        mPlayer.start();
    }

    public void pause() {
        mPlayer.pause();
    }

    public void stop() {
        mPlayer.stop();
    }

    public void release() {
        mPlayer.release();
        if (mSurface != null) {
            mSurface.release();
            mSurfaceTexture.release();
        }
    }

    public void seekTo(long msec) {
        mPlayer.seekTo((int) msec);
    }

    public long getDuration() {
        return mPlayer.getDuration();
    }

    public void setVolume(float left, float right) {
        mLeftVolume = left;
        mRightVolume = right;
        if (!mMuted) {
            mPlayer.setVolume(left, right);
        }
    }

    /** 1 mutes, 0 gives back the volume that was set. */
    public void setMuted(int muted) {
        mMuted = muted != 0;
        if (mMuted) {
            mPlayer.setVolume(0f, 0f);
        } else {
            mPlayer.setVolume(mLeftVolume, mRightVolume);
        }
    }

    public void OpenCCApp(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /** The name of the device's first H.264 decoder, "" when it has none. */
    public static String getPreferH264Decoder() {
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            if (info.isEncoder()) {
                continue;
            }
            for (String type : info.getSupportedTypes()) {
                if (type.equalsIgnoreCase("video/avc")) {
                    return info.getName();
                }
            }
        }
        return "";
    }
}
