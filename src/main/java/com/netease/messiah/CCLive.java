/*
 * Plays a live stream or a local video through IjkMediaPlayer into a texture that the native side
 * supplies, and reports player events back to the native "Game" library. initialize stores the
 * static instance and calls NativeRegisterClass. StartLive or StartLiveWithLocalVideo then builds
 * the single player and attaches listeners that send "android:<kind>:<value>" strings to OnNotify
 * and bitrate lists to OnVbrsUpdate. The texture listener only raises the static updated flag, and
 * a per-frame UpdateFrame call consumes it. StopLive releases the player so a new start can
 * proceed, and the message calls pass straight through to CCMsgSdk.
 */
package com.netease.messiah;

import android.app.Activity;
import android.util.Log;

import com.CCMsgSdk.CCMsgSdk;

import java.util.List;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class CCLive {

  /**
   * When this is null, both start methods return 0 at once; it is also handed to the statistics
   * listener setup and to OpenCCApp.
   */
  private Activity mActivity = null;
  /**
   * Holds at most one player: while it is non-null, both start methods return 0 until StopLive
   * clears it.
   */
  public IjkMediaPlayer mPlayer = null;
  /**
   * Remembered so that a rate set before any player exists still applies to the next one started.
   */
  public float mSpeed = 1.0f;
  /**
   * Applied only when a local video starts, and to a running player through SetLoopCount.
   */
  public int mLoopCount = 1;

  /**
   * Assigned only by initialize, not by the constructor, so getInstance logs and returns null
   * until initialize has run.
   */
  public static CCLive instance = null;
  // Set by the player when a new frame is ready to be copied into the texture.
  public static boolean updated = false;

  public CCLive(Activity activity) {
    mActivity = activity;
  }
  public static CCLive getInstance() {
    if (instance == null) {
      Log.e("Messiah CCLive", "instance is null");
    }
    return instance;
  }
  public void initialize() {
    instance = this;
    NativeRegisterClass();
  }

  public void onDestroy() {
    StopLive();
  }

  /**
   * Gives true only when the preferred H.264 decoder name is neither null nor empty; callers can
   * use it to pick the hardDec argument.
   */
  public boolean IsSupportHardDec() {
    String name = IjkMediaPlayer.getPreferH264Decoder();
    if(name == null) {
      Log.e("Messiah CCLive", "IsSupportHardDec: null");
      return false;
    }
    Log.e("Messiah CCLive", "IsSupportHardDec: " + name);
    return !name.equals("");
  }

  /**
   * Returns 1 once StartPlay has been called, whatever it returns. Returns 0 when there is no
   * activity, when a player already exists, or when setup throws.
   */
  public int StartLive(String url, String sdk_version, String room_number, String sig, String vbr, String cdn, long app_id, int textureId, int net_free, boolean hardDec) {
    if (mActivity == null) return 0;
    try {
      if (mPlayer != null)
        return 0;
      Log.e("Messiah CCLive", "StartLive Begin : " + textureId);
      mPlayer = new IjkMediaPlayer();
      mPlayer.setDevMode(0);
      mPlayer.setOnReUpdateTextureListener(m_OnRequestRedraw);
      mPlayer.setOnGetVbrListListener(m_OnGetVideoUrlListener);
      mPlayer.setNotifyIsFreeStreamListener(m_NotifyIsFreeStreamListener);
      mPlayer.setOnBufferingUpdateListener(m_BufferingUpdateListener);
      mPlayer.setOnErrorListener(m_ErrorListener);
      mPlayer.setOnCompletionListener(m_CompListener);
      mPlayer.setOnReportStatics(mActivity, m_ReportStatics);
      mPlayer.setSpeed(mSpeed);
      // With hardDec, the texture is bound for hardware decoding with MediaCodec on, which the log
      // calls OES. Otherwise decoding runs in software into the same texture id.
      if (hardDec) {
        mPlayer.setHardDecodeTexture(textureId);
        mPlayer.setMediaCodecEnabled(true);
        Log.e("Messiah CCLive", "StartLive OES");
      } else {
        mPlayer.setTextureId(textureId);
        mPlayer.setMediaCodecEnabled(false);
        Log.e("Messiah CCLive", "StartLive Not OES");
      }
      // The result is only logged and does not change the return value.
      int r = mPlayer.StartPlay(url, sdk_version, room_number, app_id, sig, vbr, cdn, false);
      Log.e("Messiah CCLive", "StartLive Begin res : " + r);
      return 1;
    } catch (Exception e) {
      Log.e("Messiah CCLive", "StartLive Failed");
      // A player that failed part way is released, so the next start can make a new one.
      StopLive();
      return 0;
    }
  }

  /**
   * Follows the same steps as StartLive, but plays url through the single-argument StartPlay and
   * also applies the stored loop count.
   */
  public int StartLiveWithLocalVideo(String url, int textureId, boolean hardDec) {
    if (mActivity == null) return 0;
    try {
      if (mPlayer != null)
        return 0;
      Log.e("Messiah CCLive", "StartLiveWithLocalVideo Begin : " + url);
      mPlayer = new IjkMediaPlayer();
      mPlayer.setDevMode(0);
      mPlayer.setOnReUpdateTextureListener(m_OnRequestRedraw);
      mPlayer.setOnGetVbrListListener(m_OnGetVideoUrlListener);
      mPlayer.setNotifyIsFreeStreamListener(m_NotifyIsFreeStreamListener);
      mPlayer.setOnBufferingUpdateListener(m_BufferingUpdateListener);
      mPlayer.setOnErrorListener(m_ErrorListener);
      mPlayer.setOnCompletionListener(m_CompListener);
      mPlayer.setOnReportStatics(mActivity, m_ReportStatics);
      mPlayer.setSpeed(mSpeed);
      mPlayer.setLoopLocalFileNumber(mLoopCount);
      if (hardDec) {
        mPlayer.setHardDecodeTexture(textureId);
        mPlayer.setMediaCodecEnabled(true);
        Log.e("Messiah CCLive", "StartLiveWithLocalVideo OES");
      } else {
        mPlayer.setTextureId(textureId);
        mPlayer.setMediaCodecEnabled(false);
        Log.e("Messiah CCLive", "StartLiveWithLocalVideo Not OES");
      }
      int r = mPlayer.StartPlay(url);
      Log.e("Messiah CCLive", "StartLiveWithLocalVideo Begin res : " + r);
      return 1;
    } catch (Exception e) {
      Log.e("Messiah CCLive", "StartLiveWithLocalVideo Failed");
      StopLive();
      return 0;
    }
  }

  private IMediaPlayer.OnRequestUpdateTexture m_OnRequestRedraw = new IMediaPlayer.OnRequestUpdateTexture() {
    @Override
    public void onRequestUpdateTexture() {
      // This only raises a flag; the copy into the texture is left to the next UpdateFrame call.
      updated = true;
    }
  };

  private IMediaPlayer.onGetVbrListListener m_OnGetVideoUrlListener = new IMediaPlayer.onGetVbrListListener() {
    @Override
    public void setVbrList(List<String> vbr, String curVbr) {
      // Joins the list with ';', e.g. ["a","b","c"] gives "a;b;c", and sends the player's current
      // entry with it.
      String sList = "";
      // An empty list sends "" as the list, along with curVbr.
      for (int i = 0; i < vbr.size(); ++i) {
        sList += vbr.get(i);
        if (i < vbr.size() - 1) {
          sList += ";";
        }
      }
      CCLive.OnVbrsUpdate(sList, curVbr);
    }
  };
  private IMediaPlayer.onNotifyIsFreeStreamListener m_NotifyIsFreeStreamListener = new IMediaPlayer.onNotifyIsFreeStreamListener() {
    @Override
    public void notifyIsFreeStream(int cdn_type) {
      CCLive.OnNotify("android:netfree:" + cdn_type);
    }
  };

  private IMediaPlayer.OnBufferingUpdateListener m_BufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {
    @Override
    public void onBufferingUpdate(IMediaPlayer mp, int percent) {
      CCLive.OnNotify("android:buffer:" + percent);
    }
  };

  private IMediaPlayer.OnErrorListener m_ErrorListener = new IMediaPlayer.OnErrorListener() {
    @Override
    public boolean onError(IMediaPlayer mp, int framework_err, int impl_err) {
      Log.e("Messiah CCLive", "OnErrorListener : " + framework_err + ":" + impl_err);
      CCLive.OnNotify("android:error:" + framework_err + ":" + impl_err);
      // Returning true tells the player the error was handled here, after it has been forwarded as
      // "android:error:<framework>:<impl>".
      return true;
    }
  };

  private IMediaPlayer.OnCompletionListener m_CompListener = new IMediaPlayer.OnCompletionListener() {
    @Override
    public void onCompletion(IMediaPlayer mp) {
      CCLive.OnNotify("android:finish:1");
    }
  };

  /**
   * Returns true only when a frame was flagged and a player exists. The flag is cleared before the
   * copy, so a frame flagged during updateTextureContent is picked up on the next call rather than
   * lost.
   */
  public boolean UpdateFrame() {
    if (mPlayer != null && updated) {
      updated = false;
      mPlayer.updateTextureContent();
      return true;
    }
    return false;
  }

  public void MuteLive(int muted) {
    if (mPlayer != null) {
      mPlayer.setMuted(muted);
    }
  }

  /**
   * The value is stored even without a player, so later local-video starts use it.
   */
  public void SetLoopCount(int loop) {
    mLoopCount = loop;
    if (mPlayer != null) {
      mPlayer.setLoopLocalFileNumber(loop);
    }
  }

  public void OpenCCApp(String cc_url) {
    if (mPlayer != null) {
      mPlayer.OpenCCApp(mActivity, cc_url);
    }
  }

  public void SetLogEnable(boolean enable) {
    if (mPlayer != null) {
      mPlayer.setLogEnabled(enable);
    }
  }

  /**
   * Does nothing when no player exists, so repeated calls are harmless. Nulling mPlayer is what
   * lets the next start create a player.
   */
  public void StopLive() {
    if (mPlayer != null) {
      mPlayer.setOnReUpdateTextureListener(null);
      mPlayer.setOnGetVbrListListener(null);
      mPlayer.setNotifyIsFreeStreamListener(null);
      mPlayer.setOnErrorListener(null);
      mPlayer.stop();
      mPlayer.release();
      mPlayer = null;
      Log.e("Messiah CCLive", "StopLive");
    }
  }
  public void Pause(int pause) {
    if(mPlayer == null) return ;
    // 0 resumes playback; any other value pauses.
    if (pause == 0) {
      mPlayer.start();
    } else {
      mPlayer.pause();
    }
  }
  public void Seek(float percent) {
    if(mPlayer == null) return ;
    // percent is a fraction of the duration. For example, a duration of 120000 and a percent of
    // 0.25 gives seekTo(30000), in the same units as getDuration.
    long s = (long)((double) mPlayer.getDuration() * percent);
    mPlayer.seekTo(s);
  }
  public void SetVolume(float volume) {
    if(mPlayer == null) return ;
    // The same level is used for the left and right channels.
    mPlayer.setVolume(volume, volume);
  }
  public void SetPlayBackRate(float rate) {
    // The rate is stored before the null check, so it also applies to the next player started.
    mSpeed = rate;
    if(mPlayer == null) return ;
    mPlayer.setSpeed(rate);
  }
  public void SetAvCodecOption(String key, String value) {
    if(mPlayer == null) return ;
    mPlayer.setAvCodecOption(key, value);
  }
  public void SetFrameDrop(int value) {
    if(mPlayer == null) return ;
    mPlayer.setFrameDrop(value);
  }
  public int ControlLiveMsg(String msg, int messageId) {
    // Uses the messaging SDK singleton and does not need a player to exist.
    return CCMsgSdk.shareInstance().control(msg, messageId);
  }
  public Object[] FetchMessage() {
    List<?> list = CCMsgSdk.shareInstance().fetchMessage();
    // Turned into an array so the caller receives an Object[] instead of a List.
    return list.toArray();
  }
  private IMediaPlayer.onReportStatics m_ReportStatics = new IMediaPlayer.onReportStatics() {
    @Override
    public void reportHttpStatics(String url) {
      CCLive.OnNotify("android:url:" + url);
    }
  };

  /**
   * These native methods are implemented in the library loaded below and receive every forwarded
   * event string.
   */
  public static native void OnNotify(String status);
  public static native void OnVbrsUpdate(String str, String cur);
  public static native void NativeRegisterClass();

  static {
    // Runs when the class is initialized, so the library is loaded before any native method here
    // can be called.
    System.loadLibrary("Game");
  }
}
