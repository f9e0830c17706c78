package com.code.piano.pressed;

import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

/**
 * Plays a sound no sooner than playAt (ms of System.currentTimeMillis). The recorder reads the
 * time right after playing a tap's sound, so a test knows when each tap is taken to the ms. The
 * app's SoundPool lives as long as the test JVM, so robolectric.properties gives it to every test.
 */
@Implements(SoundPool.class)
public class ClockedSoundPool extends ShadowSoundPool {
    static long playAt;
    static long playedAt;

    @Override
    @Implementation
    protected int _play(int soundId, float left, float right, int priority, int loop, float rate, int playerId) {
        while ((playedAt = System.currentTimeMillis()) < playAt) {
            Thread.onSpinWait();
        }
        return super._play(soundId, left, right, priority, loop, rate, playerId);
    }
}
