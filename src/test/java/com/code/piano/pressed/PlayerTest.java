/*
 * Tests the song player MainActivity. Each test opens a song the way the files page does, drives
 * the play and speed buttons, and reads the play button's image to know when a run starts and
 * ends. Pauses are cut to 20 ms before each test so runs stay short. The sound record is cleared
 * after each open, so played counts add up over every run since then. Saving and leaving are
 * checked against the song file itself.
 */
package com.code.piano.pressed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Set anew by each open; a test that opens twice works on the second screen afterwards.
     */
    private MainActivity player;
    private EditText edit;
    private ImageView play;

    @Before
    public void quickPauses() throws Exception {
        // table, enter and stop are the pause settings saved by the settings screen. At 20 ms
        // each, runs stay short while their waits are still timed by these values.
        Ui.songs();
        Ui.ini().edit()
                .putInt("table", 20).putInt("enter", 20).putInt("stop", 20).commit();
    }

    /** Opens song as the files page does. */
    private void open(String text) throws Exception {
        Ui.song("song", text);
        // The code extra is read back from the song file, so it holds the leading note as the file
        // does. The player's box shows the code without it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("code", tool.ReadString(RuntimeEnvironment.getApplication(), tool.ProjectFile + "song.cpc"))
                .putExtra("name", "song");
        player = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        edit = player.findViewById(R.id.mainEditText1);
        play = player.findViewById(R.id.loginLogin);
        // Cleared after setup so only sounds from the test's own taps are counted.
        shadowOf(SoundPlayUtils.mSoundPlayer).clearPlayed();
    }

    private boolean showing(int drawable) {
        // The play button's image is the only state signal used: stop while playing, begin when
        // idle.
        return shadowOf(play.getDrawable()).getCreatedFromResId() == drawable;
    }

    /** Taps play, waits for the end and answers how long it took in ms. */
    private long playAll() {
        long start = System.currentTimeMillis();
        // Waiting for stop first ensures that the begin image seen next marks the end of the run,
        // not the state before it started.
        play.performClick();
        assertTrue(Ui.waitFor(() -> showing(R.drawable.stop)));
        assertTrue(Ui.waitFor(() -> showing(R.drawable.begin)));
        return System.currentTimeMillis() - start;
    }

    @Test
    public void playsEachSymbolAndHighlightsIt() throws Exception {
        open("/*note*/1,2(600),#,0,*");
        assertEquals("1,2(600),#,0,*", edit.getText().toString());
        play.performClick();
        // Selection 2..8 is 2(600) in 1,2(600),#,0,*. The 600 ms on that symbol keeps it
        // highlighted long enough to be caught.
        assertTrue(Ui.waitFor(() -> edit.getSelectionStart() == 2 && edit.getSelectionEnd() == 8));
        assertEquals("格式正确", ShadowToast.getTextOfLatestToast());
        assertTrue(Ui.waitFor(() -> showing(R.drawable.begin)));
        for (char symbol : "12#0*".toCharArray()) {
            assertEquals("sound of " + symbol, 1, Ui.played(symbol));
        }
        assertEquals(0, Ui.played('3'));
    }

    @Test
    public void formatIsCheckedBeforePlaying() throws Exception {
        // A song holding only a note counts as empty code.
        open("/*note*/");
        play.performClick();
        assertTrue(Ui.waitFor(() -> "请输入钢琴码".equals(ShadowToast.getTextOfLatestToast())));
        edit.setText("1a2");
        play.performClick();
        assertTrue(Ui.waitFor(() -> "格式错误".equals(ShadowToast.getTextOfLatestToast())));
        // Code without commas that carries a bracketed pause gets its own refusal, distinct from
        // the format error, and nothing is played.
        edit.setText("1(300)2");
        play.performClick();
        assertTrue(Ui.waitFor(() -> "对不起，无分割符模式下暂不支持自定义停顿".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(showing(R.drawable.begin));
        assertEquals(0, Ui.played('1'));
    }

    @Test
    public void pausesAndDurationsAreWaited() throws Exception {
        Ui.ini().edit()
                .putInt("table", 300).putInt("enter", 400).commit();
        open("1 2");
        // Only a lower bound is checked: the 300 ms space pause plus twice the 20 ms stop setting.
        assertTrue(playAll() >= 300 + 2 * 20);
        edit.setText("1\n2");
        assertTrue(playAll() >= 400 + 2 * 20);
        edit.setText("1(500),(300),2");
        // Here only 300 + 20 is required, with a bracketed 300 between the two symbols.
        assertTrue(playAll() >= 300 + 20);
        // An eleven-digit pause must still let the run end. The counts of 4 cover all four runs
        // since open, so every run played both symbols.
        edit.setText("1(99999999999),2");
        play.performClick();
        Thread.sleep(500);
        assertTrue(Ui.waitFor(() -> showing(R.drawable.begin)));
        assertEquals(4, Ui.played('1'));
        assertEquals(4, Ui.played('2'));
    }

    @Test
    public void secondTapStopsAndThirdPlaysAnew() throws Exception {
        open("1(700),2");
        play.performClick();
        // Selection end 6 means 1(700) is highlighted, so the second tap lands within its 700 ms.
        assertTrue(Ui.waitFor(() -> edit.getSelectionEnd() == 6));
        play.performClick();
        assertTrue(Ui.waitFor(() -> showing(R.drawable.begin)));
        Thread.sleep(1000);
        Ui.idle();
        // A second later, 2 has still not sounded, so stopping also dropped the rest of the run.
        assertEquals(1, Ui.played('1'));
        assertEquals(0, Ui.played('2'));

        // A third tap starts again from the beginning, another stop follows, then a full run.
        // Overall, 1 sounds three times and 2 only once.
        play.performClick();
        assertTrue(Ui.waitFor(() -> edit.getSelectionEnd() == 6));
        play.performClick();
        assertTrue(Ui.waitFor(() -> showing(R.drawable.begin)));
        playAll();
        Thread.sleep(1000);
        assertEquals(3, Ui.played('1'));
        assertEquals(1, Ui.played('2'));
    }

    @Test
    public void longPressPlaysFromCursor() throws Exception {
        open("1,2(400),3");
        // The cursor sits after 1, so the long press plays from there and skips it.
        edit.setSelection(1);
        play.performLongClick();
        assertTrue(Ui.waitFor(() -> showing(R.drawable.stop)));
        assertTrue(Ui.waitFor(() -> showing(R.drawable.begin)));
        assertEquals(0, Ui.played('1'));
        assertEquals(1, Ui.played('2'));
        assertEquals(1, Ui.played('3'));
    }

    @Test
    public void speedStepsWrapsResetsAndScalesWaits() throws Exception {
        open("1(2000),2");
        TextView speed = player.findViewById(R.id.mainSpeed);
        assertEquals("1.0X", speed.getText().toString());
        // Each tap moves to the next speed, wrapping from 4.0X to 0.25X; a long press returns to
        // 1.0X.
        String[] steps = {"1.25X", "1.5X", "2.0X", "4.0X", "0.25X", "0.5X"};
        for (String step : steps) {
            speed.performClick();
            assertEquals(step, speed.getText().toString());
        }
        speed.performLongClick();
        assertEquals("1.0X", speed.getText().toString());
        // Four taps from 1.0X reach 4.0X, which cuts the 2000 ms on 1 to about 500. The run must
        // therefore take at least 500 ms and stay well under the unscaled 2000.
        for (int i = 0; i < 4; i++) {
            speed.performClick();
        }
        long took = playAll();
        assertTrue(took + " ms", took >= 500 && took < 1800);
    }

    @Test
    public void speedButtonHiddenBySetting() throws Exception {
        Ui.ini().edit().putBoolean("speed", false).commit();
        open("1");
        assertEquals(View.GONE, player.findViewById(R.id.mainSpeed).getVisibility());
    }

    private static String file() throws Exception {
        // Reads the file raw, note included, unlike the edit box.
        return new String(Files.readAllBytes(new File(tool.ProjectFile + "song.cpc").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void saveKeepsNote() throws Exception {
        open("/*note*/1");
        edit.setText("1,2");
        player.findViewById(R.id.mainSave).performClick();
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        // Saving keeps the note in front of the edited code.
        assertEquals("/*note*/1,2", file());
        // After a save, back closes the screen without asking.
        player.onBackPressed();
        assertTrue(player.isFinishing());
    }

    @Test
    public void backWithChangesAsksToSave() throws Exception {
        open("/*note*/1");
        edit.setText("2");
        player.onBackPressed();
        assertFalse(player.isFinishing());
        assertEquals("是否保存更改？", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.chooseText)).getText().toString());
        // chooseC closes without writing, so the file still holds the old code.
        Ui.tapInDialog(R.id.chooseC);
        assertTrue(player.isFinishing());
        assertEquals("/*note*/1", file());

        open("/*note*/1");
        edit.setText("3");
        player.onBackPressed();
        // chooseP writes the edit to the file before closing.
        Ui.tapInDialog(R.id.chooseP);
        assertTrue(player.isFinishing());
        assertEquals("/*note*/3", file());
    }
}
