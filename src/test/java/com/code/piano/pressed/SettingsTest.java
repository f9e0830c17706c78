/*
 * Drives the settings screen and checks that each control writes its preference, that the rounding
 * panel and switch styling follow their settings, that the player's click vibration obeys its
 * switch, and that the chosen or hour-based theme reaches each screen. Preferences are read back
 * after each action. Theme changes are seen through the resolved bgcolor attribute, compared with
 * LIGHT and DARK.
 */
package com.code.piano.pressed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

/** The settings screen and the theme. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void barsAndButtonsSavePauses() {
        setting screen = Robolectric.buildActivity(setting.class).setup().get();
        // Defaults shown are 100 ms for table and 200 ms for stop.
        assertEquals("空格停顿时间:100ms", text(screen, R.id.settingT));
        assertEquals("音节码停顿时间:200ms", text(screen, R.id.settingS));
        // One tap each on setA, setD2 and setA3 moves table from 100 to 101, enter down to 499 and
        // stop from 200 to 201. Each value is saved at once under its key.
        screen.findViewById(R.id.setA).performClick();
        screen.findViewById(R.id.setD2).performClick();
        screen.findViewById(R.id.setA3).performClick();
        assertEquals("空格停顿时间:101ms", text(screen, R.id.settingT));
        assertEquals("回车停顿时间:499ms", text(screen, R.id.settingE));
        assertEquals("音节码停顿时间:201ms", text(screen, R.id.settingS));
        assertEquals(101, Ui.ini().getInt("table", 0));
        assertEquals(499, Ui.ini().getInt("enter", 0));
        assertEquals(201, Ui.ini().getInt("stop", 0));
        // ini reads the same values back as an array, with stop at index 2.
        Object[] read = new ini(screen).getIni();
        assertEquals(201, read[2]);
    }

    @Test
    public void switchesSaveTheirKeys() {
        setting screen = Robolectric.buildActivity(setting.class).setup().get();
        int[] switches = {R.id.settingClick, R.id.settingStopmh, R.id.settingHighVague, R.id.settingStopz,
                R.id.settingSpeed, R.id.settingMainz, R.id.settingMainSpeedz, R.id.settingNumz};
        String[] keys = {"posi", "Vague", "timeCarry", "stopz", "speed", "mainz", "mainSpeedz", "numz"};
        for (int i = 0; i < switches.length; i++) {
            Switch toggle = screen.findViewById(switches[i]);
            boolean was = toggle.isChecked();
            toggle.performClick();
            // The old state is passed as the default, so the check fails if the click did not
            // write the key.
            assertEquals(keys[i], !was, Ui.ini().getBoolean(keys[i], was));
        }
    }

    @Test
    public void roundingPanelFollowsVagueAndRadioSavesMode() {
        setting screen = Robolectric.buildActivity(setting.class).setup().get();
        View panel = screen.findViewById(R.id.settingVagueAll);
        assertEquals(View.GONE, panel.getVisibility());
        // settingStopmh is the switch saved as Vague; the rounding panel shows only while it is
        // on.
        screen.findViewById(R.id.settingStopmh).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertTrue(((RadioButton) screen.findViewById(R.id.settingRadioFourFive)).isChecked());
        int[] radios = {R.id.settingRadioReduce, R.id.settingRadioPlus, R.id.settingRadioFourFive};
        // Reduce stores 2, Plus 3 and FourFive 1, the timeAcc modes that KeypadTest checks as
        // truncate, carry and round.
        int[] modes = {2, 3, 1};
        for (int i = 0; i < radios.length; i++) {
            screen.findViewById(radios[i]).performClick();
            assertEquals(modes[i], Ui.ini().getInt("timeAcc", 0));
        }
        screen.findViewById(R.id.settingStopmh).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void beautifiedSwitchesAfterRecreate() {
        ActivityController<setting> controller = Robolectric.buildActivity(setting.class).setup();
        controller.get().findViewById(R.id.settingBeBeautiful).performClick();
        // The styling is checked on the recreated screen, so it is applied when the screen is
        // built.
        setting screen = controller.recreate().get();
        Switch toggle = screen.findViewById(R.id.settingClick);
        assertEquals(R.drawable.thumb, shadowOf(toggle.getThumbDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.track, shadowOf(toggle.getTrackDrawable()).getCreatedFromResId());
    }

    @Test
    public void clickVibrationFollowsSwitch() throws Exception {
        Ui.songs();
        Ui.song("song", "1");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("code", "1").putExtra("name", "song");
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        MainActivity player = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        player.findViewById(R.id.mainSpeed).performClick();
        // While mainz is on, tapping the speed button vibrates for 30 ms.
        assertEquals(30, shadowOf(vibrator).getMilliseconds());
        assertTrue(shadowOf(vibrator).isVibrating());
        // Cancelling clears the vibrating state, so the next check sees only the second tap.
        vibrator.cancel();

        setting screen = Robolectric.buildActivity(setting.class).setup().get();
        // Flipping settingMainz, saved as mainz, stops vibration on the player that is already
        // open, so the player reads the setting when it is clicked.
        screen.findViewById(R.id.settingMainz).performClick();
        player.findViewById(R.id.mainSpeed).performClick();
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    private static int background(Activity activity) {
        // Resolves bgcolor through the activity's current theme, so the value shows which theme
        // was applied.
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.bgcolor, value, true);
        return value.data;
    }

    private static final int LIGHT = 0xFFFAFAFA;
    private static final int DARK = 0xFF303030;

    @Test
    public void themeChosenInSettingsRecreatesScreens() {
        ActivityController<setting> controller = Robolectric.buildActivity(setting.class).setup();
        assertEquals("自动模式", text(controller.get(), R.id.meTheme));
        // At noon, automatic mode picks the light theme.
        setHour(12);
        ActivityController<help> below = Robolectric.buildActivity(help.class).setup();
        String[] modes = {"夜间模式", "日间模式", "自动模式"};
        // The first choice stores "0" and gives DARK, the second stores "1" and gives LIGHT, and
        // the third stores an empty string and, at noon, gives LIGHT.
        String[] saved = {"0", "1", ""};
        int[] style = {DARK, LIGHT, LIGHT};
        for (int i = 0; i < modes.length; i++) {
            // The help screen is paused while the theme changes and resumed afterwards, so it must
            // pick up the change when it returns.
            below.pause();
            controller.get().findViewById(R.id.meNight).performClick();
            Ui.choose(modes[i]);
            Ui.idle();
            assertEquals(saved[i], Ui.ini().getString("theme", null));
            assertEquals(modes[i], text(controller.get(), R.id.meTheme));
            assertEquals(style[i], background(controller.get()));
            below.resume();
            Ui.idle();
            assertEquals(style[i], background(below.get()));
        }
    }

    @Test
    public void themeChosenOnMePage() {
        setHour(12);
        ActivityController<main2> controller = Robolectric.buildActivity(main2.class).setup();
        Ui.waitFor(() -> Ui.ready(controller.get()));
        // Page 2 of the home pager holds the meNight control.
        Ui.page(controller.get(), 2).findViewById(R.id.meNight).performClick();
        Ui.choose("夜间模式");
        Ui.idle();
        assertEquals("0", Ui.ini().getString("theme", null));
        assertEquals(DARK, background(controller.get()));
        // The home is waited on again before meTheme is read, as after the first setup.
        Ui.waitFor(() -> Ui.ready(controller.get()));
        assertEquals("夜间模式", text(controller.get(), R.id.meTheme));
    }

    private static void setHour(int hour) {
        // setToNow reads the current clock, which the shadow clock moves.
        Time now = new Time();
        now.setToNow();
        // Moves the clock forward only, by (hour - now.hour + 24) % 24 hours. From 15 to 12 that
        // is 21 hours; from 12 to 12 it is none. Minutes are left as they are.
        ShadowSystemClock.advanceBy(Duration.ofHours((hour - now.hour + 24) % 24));
    }

    @Test
    public void autoThemeFollowsHour() {
        setHour(12);
        // At noon automatic mode gives LIGHT and at 22 it gives DARK. The splash screen follows
        // the same rule.
        assertEquals(LIGHT, background(Robolectric.buildActivity(help.class).setup().get()));
        setHour(22);
        assertEquals(DARK, background(Robolectric.buildActivity(help.class).setup().get()));
        setHour(12);
        assertEquals(LIGHT, background(Robolectric.buildActivity(SplashActivity.class).setup().get()));
    }
}
