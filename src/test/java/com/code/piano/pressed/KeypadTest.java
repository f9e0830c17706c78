/*
 * Drives the recorder screen num and the keypad screen num2 under Robolectric, checking the
 * toasts, the text each screen writes and the sounds each plays. Recording watches the recorder's
 * text box to timestamp every write and pairs that with ClockedSoundPool's sound time for each
 * tap. From these two moments, check bounds the real gap between two taps and accepts a written
 * gap only if some gap inside those bounds meets the test's rule.
 */
package com.code.piano.pressed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The timing recorder num and the free keypad num2. */
@RunWith(RobolectricTestRunner.class)
public class KeypadTest {

    /**
     * Each call builds a fresh recorder screen. The sound record is cleared after setup, so only
     * the test's own taps are counted.
     */
    private static num recorder(String code) {
        num screen = Robolectric.buildActivity(num.class).setup().get();
        shadowOf(SoundPlayUtils.mSoundPlayer).clearPlayed();
        ((EditText) screen.findViewById(R.id.stEdit)).setText(code);
        return screen;
    }

    private static String text(num screen) {
        return ((EditText) screen.findViewById(R.id.stEdit)).getText().toString();
    }

    /**
     * A recording on num that taps the pad at set gaps. The recorder reads a tap's time after its
     * sound (ClockedSoundPool) and before it writes the text, so both moments bound it.
     */
    private static class Recording implements TextWatcher {
        final num screen;
        final View pad;
        /**
         * One pair per tapAfter: the sound time of that tap, then the time of the latest text
         * write after it. The real tap moment lies between the two.
         */
        final List<long[]> taps = new ArrayList<>();
        /**
         * Wall-clock time of the most recent change to the text box, set in beforeTextChanged. It
         * stays 0 until the first change after the listener is added.
         */
        long written;

        /**
         * The listener is added after recorder has put the code in, so that first setText is not
         * timed. The first timed write is the processing done by the start button.
         */
        Recording(String code) {
            screen = recorder(code);
            pad = screen.findViewById(R.id.stClick);
            ((EditText) screen.findViewById(R.id.stEdit)).addTextChangedListener(this);
        }

        /** Taps the pad gap ms after its last sound. */
        void tapAfter(long gap) {
            // The target is set from the previous sound's time, so the gap is spaced from that
            // sound rather than from the moment this method runs.
            ClockedSoundPool.playAt = ClockedSoundPool.playedAt + gap;
            Ui.tap(pad);
            taps.add(new long[] {ClockedSoundPool.playedAt, written});
        }

        /** The gaps the recorder wrote, each checked against what it can have measured. */
        void check(LongPredicate[] rules) {
            // Finds each bracketed number in order; match i is the gap written between taps i and
            // i+1.
            Matcher gaps = Pattern.compile("\\((\\d+)\\)").matcher(text(screen));
            for (int i = 0; i < rules.length; i++) {
                assertTrue(gaps.find());
                // A tap happens after its sound and before its write, so the gap lies between
                // (next sound minus this write) and (next write minus this sound). For example,
                // sound 1000, write 1003, next sound 1240 and next write 1242 give 237..242.
                long shortest = taps.get(i + 1)[0] - taps.get(i)[1];
                long longest = taps.get(i + 1)[1] - taps.get(i)[0];
                boolean fits = false;
                // Tries every whole millisecond in the range, so the rule passes if any gap the
                // recorder could have measured yields the written value.
                for (long gap = shortest; gap <= longest; gap++) {
                    fits |= rules[i].test(gap) ;
                }
                assertTrue("gap " + i + " written as " + gaps.group(1) + ", measured " + shortest + ".." + longest, fits);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            // Taken before the change lands, so it is no later than the recorder's write and still
            // after it read the tap time.
            written = System.currentTimeMillis();
        }

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable text) {
        }
    }

    @Test
    public void recorderTurnsTapsIntoTimedCode() {
        // Processing drops the commas, spaces and newline, which leaves 123 in the box.
        Recording recording = new Recording("1, 2,\n3");
        num screen = recording.screen;
        // A pad tap before processing is refused with a toast and adds nothing to the recording.
        Ui.tap(recording.pad);
        assertEquals("请先处理", ShadowToast.getTextOfLatestToast());
        Ui.tap(screen.findViewById(R.id.stStart));
        assertEquals("处理完成", ShadowToast.getTextOfLatestToast());
        assertEquals("123", text(screen));
        // Three taps, spaced 240 and 1234 ms apart, give two written gaps between the three
        // symbols.
        recording.tapAfter(0);
        recording.tapAfter(240);
        recording.tapAfter(1234);
        Ui.tap(recording.pad);
        assertEquals("钢琴码已成功生成", ShadowToast.getTextOfLatestToast());
        assertTrue(text(screen), text(screen).matches("1,\\(\\d+\\),2,\\(\\d+\\),3"));
        // Keeping only digits and commas gives 1,n,2,m,3, so the gaps sit at indexes 1 and 3.
        String[] written = text(screen).replaceAll("[^0-9,]", "").split(",");
        recording.check(new LongPredicate[] {gap -> gap == Long.parseLong(written[1]), gap -> gap == Long.parseLong(written[3])});
        // Each symbol sounds exactly once across the three recorded taps. The refused tap and the
        // finishing tap add no sound.
        for (char symbol : "123".toCharArray()) {
            assertEquals(1, Ui.played(symbol));
        }
    }

    @Test
    public void recorderRefusesBadCode() {
        // Empty code and code that fails the format check each get their own toast. The pad keeps
        // refusing while no code has been processed.
        num screen = recorder("");
        Ui.tap(screen.findViewById(R.id.stStart));
        assertEquals("请输入钢琴码", ShadowToast.getTextOfLatestToast());
        ((EditText) screen.findViewById(R.id.stEdit)).setText("1,23");
        Ui.tap(screen.findViewById(R.id.stStart));
        assertEquals("格式错误", ShadowToast.getTextOfLatestToast());
        Ui.tap(screen.findViewById(R.id.stClick));
        assertEquals("请先处理", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void recorderRoundsGapsPerSettings() {
        // Vague turns rounding on. timeAcc and timeCarry are rewritten before each tap, so each
        // gap is checked against the rule in force when it closes.
        Ui.ini().edit().putBoolean("Vague", true).commit();
        Recording recording = new Recording("1234567");
        Ui.tap(recording.screen.findViewById(R.id.stStart));
        recording.tapAfter(0);
        // 四舍五入, 舍去 and 进位 (timeAcc 1 to 3), in steps of 10 or 100 ms (timeCarry)
        int[][] rules = {{1, 10}, {1, 100}, {2, 10}, {2, 100}, {3, 10}, {3, 100}};
        // Each gap sits off a step boundary, so truncating, carrying and rounding give different
        // results.
        long[] gaps = {232, 262, 238, 262, 232, 232};
        for (int i = 0; i < rules.length; i++) {
            Ui.ini().edit().putInt("timeAcc", rules[i][0]).putBoolean("timeCarry", rules[i][1] == 100).commit();
            recording.tapAfter(gaps[i]);
        }
        Ui.tap(recording.pad);
        // at the gaps tapped: 1,(230),2,(300),3,(230),4,(200),5,(240),6,(300),7
        String[] written = text(recording.screen).split(",");
        LongPredicate[] expected = new LongPredicate[rules.length];
        for (int i = 0; i < rules.length; i++) {
            int mode = rules[i][0];
            int step = rules[i][1];
            long value = Long.parseLong(written[2 * i + 1].replaceAll("[()]", ""));
            // Mode 2 truncates. Mode 3 always adds a step, even to an exact multiple. Mode 1
            // rounds halves up. For 262 at step 100, down is 200, so the three modes give 200, 300
            // and 300. For 232 at step 10 they give 230, 240 and 230.
            expected[i] = gap -> {
                long down = gap / step * step;
                return value == (mode == 2 ? down : mode == 3 || gap - down >= step / 2 ? down + step : down);
            };
        }
        recording.check(expected);
    }

    @Test
    public void padSitsRightWhenSet() {
        Ui.ini().edit().putBoolean("posi", true).commit();
        // A new screen is built after each commit, so its layout is made with the stored value.
        RelativeLayout.LayoutParams right = (RelativeLayout.LayoutParams) recorder("1").findViewById(R.id.stClick).getLayoutParams();
        assertTrue(right.getRule(RelativeLayout.ALIGN_PARENT_RIGHT) != 0);
        Ui.ini().edit().putBoolean("posi", false).commit();
        RelativeLayout.LayoutParams left = (RelativeLayout.LayoutParams) recorder("1").findViewById(R.id.stClick).getLayoutParams();
        assertEquals(0, left.getRule(RelativeLayout.ALIGN_PARENT_RIGHT));
    }

    @Test
    public void keypadPlaysAndWritesSymbols() {
        num2 pad = Robolectric.buildActivity(num2.class).setup().get();
        // Sounds from setup are cleared so each key's count starts at zero.
        shadowOf(SoundPlayUtils.mSoundPlayer).clearPlayed();
        TextView text = pad.findViewById(R.id.numText);
        // Listed in the order of 0123456789*#, so key i must play and write character i.
        int[] keys = {R.id.num0, R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7,
                R.id.num8, R.id.num9, R.id.numStar, R.id.numPound};
        for (int i = 0; i < keys.length; i++) {
            Ui.tap(pad.findViewById(keys[i]));
            assertEquals(1, Ui.played("0123456789*#".charAt(i)));
        }
        assertEquals("0123456789*#", text.getText().toString());
        // After the start button, the next key's symbol follows a space.
        Ui.tap(pad.findViewById(R.id.numStart));
        Ui.tap(pad.findViewById(R.id.num1));
        assertEquals("0123456789*# 1", text.getText().toString());
        Ui.tap(pad.findViewById(R.id.numDelete));
        assertEquals("0123456789*# ", text.getText().toString());
        Ui.tap(pad.findViewById(R.id.numDeAll));
        assertEquals("", text.getText().toString());
        // Deleting on an empty text leaves it empty.
        Ui.tap(pad.findViewById(R.id.numDelete));
        assertEquals("", text.getText().toString());

        View key = pad.findViewById(R.id.num5);
        // While held, the key shows num2true; once released it returns to num2.
        Ui.press(key, () -> assertEquals(R.drawable.num2true, shadowOf(key.getBackground()).getCreatedFromResId()));
        assertEquals(R.drawable.num2, shadowOf(key.getBackground()).getCreatedFromResId());
    }
}
