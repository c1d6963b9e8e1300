/*
 * Stand-in for the live player SDK's IMediaPlayer (tv.danmaku.ijk.media.player), which no package
 * registry serves: the listener types that CCLive implements, and nothing more.
 */
package tv.danmaku.ijk.media.player;

import java.util.List;

public interface IMediaPlayer {

    interface OnRequestUpdateTexture {
        void onRequestUpdateTexture();
    }

    interface onGetVbrListListener {
        void setVbrList(List<String> vbr, String curVbr);
    }

    interface onNotifyIsFreeStreamListener {
        void notifyIsFreeStream(int cdn_type);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(IMediaPlayer mp, int percent);
    }

    interface OnErrorListener {
        boolean onError(IMediaPlayer mp, int what, int extra);
    }

    interface OnCompletionListener {
        void onCompletion(IMediaPlayer mp);
    }

    interface onReportStatics {
        void reportHttpStatics(String url);
    }
}
