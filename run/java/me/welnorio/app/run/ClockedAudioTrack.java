package me.welnorio.app.run;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Robolectric's audio track counts every written frame as played at once, so a track ends as soon
 * as it is decoded. The device's track plays in time: here the play head moves with the clock
 * while the track plays, and never past the frames written.
 */
@Implements(AudioTrack.class)
public class ClockedAudioTrack extends ShadowAudioTrack {
    @RealObject private AudioTrack track;
    private long playedFrames;
    private long playingSinceNanos = -1;

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        advance();
        return (int) playedFrames;
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        playedFrames = 0;
    }

    @Implementation
    protected void native_start() {
        advance();
        if (playingSinceNanos < 0) playingSinceNanos = SystemClock.elapsedRealtimeNanos();
    }

    @Implementation
    protected void native_pause() {
        advance();
        playingSinceNanos = -1;
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    private void advance() {
        if (playingSinceNanos < 0) return;
        long now = SystemClock.elapsedRealtimeNanos();
        long frames = (now - playingSinceNanos) * track.getSampleRate() / 1_000_000_000L;
        long written = super.getPlaybackHeadPosition();
        if (playedFrames + frames >= written) {
            // Out of data: the time without frames is not made up later.
            playedFrames = written;
            playingSinceNanos = now;
        } else {
            playedFrames += frames;
            playingSinceNanos += frames * 1_000_000_000L / track.getSampleRate();
        }
    }
}
