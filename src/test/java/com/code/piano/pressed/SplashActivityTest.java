/*
 * Checks, under Robolectric, how SplashActivity reacts to the answer to its permission request: a
 * grant must start main2 and a refusal must show a toast, and in both cases the splash finishes.
 * Each test builds a fresh activity with setup() and answers through Ui.answerPermissions, which
 * runs the main looper after replying.
 */
package com.code.piano.pressed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    @Test
    public void grantingOpensTabbedHome() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Ui.answerPermissions(splash, true);
        // The shadow's getNextStartedActivity removes the intent from its queue, so it is read
        // once, after answerPermissions has run the queued main-thread work.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(main2.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void refusingToasts() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Ui.answerPermissions(splash, false);
        assertEquals("请手动授予钢琴键读写权限", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }
}
