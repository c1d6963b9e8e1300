/*
 * Drives the live-video plugin singleton through a simulated media player and checks what it
 * reports to the engine. Each test launches the activity, registers two playable sources of 1000
 * ms, and captures the player the plugin creates through a create listener. Player events are
 * fired by pulling the plugin's listeners out of private fields. Time advances only by running the
 * main looper, so state and notification assertions hold only after idle() or play().
 */
package com.netease.game;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaPlayer;

import com.netease.messiah.CCLive;

import org.junit.Test;
import org.robolectric.shadows.*;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;
import tv.danmaku.ijk.media.player.IMediaPlayer;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;

public class CCLiveTest extends GameTest {

    /**
     * END is the notification expected once playback completes; tests search the recorded engine
     * calls for it to detect the end of a video, loops included.
     */
    private static final String VIDEO = "/sdcard/v.mp4", LIVE = "rtmp://127.0.0.1/live", END = "CCLive.OnNotify(android:finish:1)";
    /**
     * Set by the create listener in live(), so both refer to the most recently created player and
     * stay null until a start call makes one.
     */
    private MediaPlayer player;
    private ShadowMediaPlayer shadow;

    /** The activity's CCLive, on a device that plays VIDEO and LIVE, each 1000 ms long. */
    private CCLive live() throws Exception {
        Start.launch();
        for (String path : new String[] { VIDEO, LIVE }) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new MediaInfo(1000, 0));
        }
        // Registered after the media info so the player created by the next start call is
        // captured; each later start overwrites both fields.
        ShadowMediaPlayer.setCreateListener((p, s) -> { player = p; shadow = s; });
        return CCLive.getInstance();
    }

    /**
     * Advances the main looper's clock by ms, which moves the simulated playback position and
     * fires completion once the 1000 ms length is reached.
     */
    private static void play(int ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    @Test
    public void localVideoPlaysToTheEngineUnderItsControls() throws Exception {
        CCLive live = live();
        assertEquals(1, live.StartLiveWithLocalVideo(VIDEO, 5, false));
        // The start call returns 1 at once, but the player reaches STARTED only after the main
        // looper runs the queued work.
        idle();
        assertEquals(State.STARTED, shadow.getState());
        assertTrue(engine().contains("CCLive.OnNotify(android:url:" + VIDEO + ")"));
        ((MediaPlayer.OnBufferingUpdateListener) getField(player, "mOnBufferingUpdateListener")).onBufferingUpdate(player, 40);
        assertTrue(engine().contains("CCLive.OnNotify(android:buffer:40)"));
        live.Pause(1);
        assertEquals(State.PAUSED, shadow.getState());
        live.SetVolume(0.5f);
        live.MuteLive(1);
        assertEquals(0f, shadow.getLeftVolume(), 0);
        live.MuteLive(0);
        assertEquals(0.5f, shadow.getRightVolume(), 0);
        // UpdateFrame is true only while the static updated flag is set, and it consumes the flag,
        // so the call right after a true one is false again.
        assertFalse(live.UpdateFrame());
        CCLive.updated = true; // the player's texture asks for the frame
        assertTrue(live.UpdateFrame());
        assertFalse(live.UpdateFrame());
        live.Pause(0);
        // Resuming and playing the full 1000 ms reaches the end and reports the finish
        // notification.
        play(1000);
        assertTrue(engine().contains(END));
    }

    @Test
    public void liveStartReportsItsVbrsAndHardDecodingNeedsAnH264Decoder() throws Exception {
        CCLive live = live();
        assertEquals(1, live.StartLive(LIVE, "1", "room", "sig", "high", "cdn", 7, 5, 0, true));
        idle();
        assertEquals(State.STARTED, shadow.getState());
        // Starting reports the requested quality as both the list and the current choice; a list
        // later delivered through the player's listener is joined with semicolons.
        assertTrue(engine().contains("CCLive.OnVbrsUpdate(high, high)"));
        ((IMediaPlayer.onGetVbrListListener) getField(live.mPlayer, "mVbrListener")).setVbrList(Arrays.asList("low", "high"), "high");
        assertTrue(engine().contains("CCLive.OnVbrsUpdate(low;high, high)"));
        // An H.264 encoder alone does not make hard decoding supported; after the codec list is
        // reset, an H.264 decoder does.
        ShadowMediaCodecList.addCodec(avc(true));
        assertFalse(live.IsSupportHardDec());
        ShadowMediaCodecList.reset(); // another device
        ShadowMediaCodecList.addCodec(avc(false));
        assertTrue(live.IsSupportHardDec());
    }

    @Test
    public void roomMessagesAreFetchedOnce() throws Exception {
        CCLive live = live();
        // ControlLiveMsg returns 0 and queues the message; FetchMessage drains the queue, so a
        // second fetch returns an empty array.
        assertEquals(0, live.ControlLiveMsg("hi", 7));
        assertArrayEquals(new Object[] { "hi" }, live.FetchMessage());
        assertEquals(0, live.FetchMessage().length);
    }

    @Test
    public void onePlayerAtATimeLoopsSeeksByFractionAndStops() throws Exception {
        CCLive live = live();
        // The rate is set before any player exists and must still reach the one created later, as
        // the mSpeed check shows.
        live.SetPlayBackRate(2f);
        assertEquals(1, live.StartLiveWithLocalVideo(VIDEO, 5, false));
        // While a player is active, a second start of either kind returns 0.
        assertEquals(0, live.StartLiveWithLocalVideo(VIDEO, 5, false));
        assertEquals(0, live.StartLive(LIVE, "1", "room", "sig", "high", "cdn", 7, 5, 0, false));
        assertEquals(2f, (float) getField(live.mPlayer, "mSpeed"), 0);
        idle();
        live.SetLoopCount(2);
        live.Pause(1);
        // A fraction of 0.25 of the 1000 ms length lands at 250 ms.
        live.Seek(0.25f);
        idle();
        assertEquals(250, player.getCurrentPosition());
        live.Pause(0);
        // From 250 ms, 750 ms finishes the first pass, which with a loop count of 2 starts again
        // instead of ending; only a further 1000 ms pass reports the finish.
        play(750);
        assertFalse(engine().contains(END));
        play(1000);
        assertTrue(engine().contains(END));
        // StopLive releases the player, leaving it in END, after which a new start returns 1
        // again.
        live.StopLive();
        assertEquals(State.END, shadow.getState());
        // A path with no registered media info makes the simulated player fail, and the failure is
        // reported as an error notification with codes 1 and -1004.
        assertEquals(1, live.StartLiveWithLocalVideo("/sdcard/unknown.mp4", 5, false));
        assertTrue(engine().contains("CCLive.OnNotify(android:error:1:-1004)"));
    }

    /**
     * Builds an H.264 codec that is an encoder or a decoder by the flag; the name includes the
     * flag so the two builds never share a name.
     */
    private static MediaCodecInfo avc(boolean encoder) {
        return MediaCodecInfoBuilder.newBuilder().setName("avc" + encoder).setIsEncoder(encoder)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder).setColorFormats(new int[0])
                        .setMediaFormat(MediaFormat.createVideoFormat("video/avc", 64, 64)).build())
                .build();
    }
}
