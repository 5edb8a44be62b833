/*
 * Plays a bundled siren through a single-stream SoundPool on the music stream. The sound loads
 * asynchronously in the constructor, so callers can register a load listener before calling
 * playAlarm.
 */
package com.calneno.astrid.emergencyapp.infrastructure;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.calneno.astrid.emergencyapp.R;

public class SoundPlayer {
    private static final int MAX_STREAMS = 1;
    private static final int DEFAULT_QUALITY = 0;
    private static final float MAX_VOLUME = 1f;
    private static final float PLAYBACK_RATE = 1f;
    /**
     * SoundPool's loop count is the number of repeats, so 7 plays the sound eight times.
     */
    private static final int LOOP = 7;
    private static final int STREAM_PRIORITY = 1;
    private SoundPool soundPool;
    private int alarmID;
    /**
     * Kept from the last play so cancelAlarm can stop that stream.
     */
    private int streamID;

    public SoundPlayer(Context context) {
        this.soundPool = new SoundPool(SoundPlayer.MAX_STREAMS, AudioManager.STREAM_MUSIC, SoundPlayer.DEFAULT_QUALITY);
        this.alarmID = this.soundPool.load(context, R.raw.siren, STREAM_PRIORITY);
    }

    /**
     * Uses full volume on both channels at normal speed, and the id returned by play replaces the
     * stored one.
     */
    public void playAlarm(){
        this.streamID = this.soundPool.play(this.alarmID,
                SoundPlayer.MAX_VOLUME,
                SoundPlayer.MAX_VOLUME,
                SoundPlayer.STREAM_PRIORITY,
                SoundPlayer.LOOP,
                SoundPlayer.PLAYBACK_RATE);
    }
    public void addLoadCompleteListener(SoundPool.OnLoadCompleteListener listener) {
        this.soundPool.setOnLoadCompleteListener(listener);
    }

    public void cancelAlarm(){
        this.soundPool.stop(this.streamID);
    }

}
