/*
 * Static SoundPool of twelve piano key sounds. init loads each raw resource into the shared pool
 * and returns a lazily created singleton. play starts a sound by the sound ID the pool assigned to
 * it.
 */
package com.code.piano.pressed;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class SoundPlayUtils {
    static Context mContext ;

    public static SoundPlayUtils soundPlayUtils ;
    public static SoundPlayUtils init(Context context) {
        if (soundPlayUtils == null) {
            soundPlayUtils = new SoundPlayUtils();
        }
        mContext = context;
        // Each init call loads all twelve files into the same pool again.
        mSoundPlayer.load(mContext, R.raw.phone_key_pressed_piano_0,1);
        mSoundPlayer.load(mContext, R.raw.phone_key_pressed_piano_1,1);
        mSoundPlayer.load(mContext, R.raw.phone_key_pressed_piano_2,1);
        mSoundPlayer.load(mContext, R.raw.phone_key_pressed_piano_3,1);
        mSoundPlayer.load(mContext, R.raw.phone_key_pressed_piano_4,1);
        mSoundPlayer.load(mContext, R.raw.phone_key_pressed_piano_5,1);
        mSoundPlayer.load(mContext, R.raw.phone_key_pressed_piano_6,1);
        mSoundPlayer.load(mContext, R.raw.phone_key_pressed_piano_7,1);
        mSoundPlayer.load(mContext, R.raw.phone_key_pressed_piano_8,1);
        mSoundPlayer.load(mContext, R.raw.phone_key_pressed_piano_9,1);
        mSoundPlayer.load(mContext, R.raw.phone_key_pressed_piano_10,1);
        mSoundPlayer.load(mContext, R.raw.phone_key_pressed_piano_11,1);
        return soundPlayUtils;
    }

    /**
     * At most 12 sounds play at once, on the music stream.
     */
    public static SoundPool mSoundPlayer = new SoundPool(12, AudioManager.STREAM_MUSIC, 0);

    public static void play(int num) {
        // Full volume on both channels, priority 0, no loop, normal rate.
        mSoundPlayer.play(num, 1, 1, 0, 0, 1);
    }

}
