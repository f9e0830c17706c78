/*
 * Runs a rhythm-capture screen for piano codes made of the keys 0-9, * and #. Pressing start
 * cleans the typed text, checks it and splits it into one note per symbol in code, from index 1
 * on. Then each tap on the click image plays the next note and stores it in codeMob, together with
 * the milliseconds since the previous tap, which may be rounded to a step of 10 or 100. The tap
 * after the last note writes all stored entries back into the edit box. The res flag enforces this
 * order: taps before a successful start only show a toast, and the output resets res so start is
 * needed again.
 */
package com.code.piano.pressed;

import adrt.ADRTLogCatReader;

import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;
import java.util.Date;

public class num extends BaseActivity implements View.OnTouchListener {
	private EditText edit;
	/**
	 * Holds the notes with an empty slot at position 0, so note k sits at code[k].
	 */
	private String[] code;
	/**
	 * Holds one output entry per note, with no leading slot; entry i is filled when note code[i +
	 * 1] is tapped.
	 */
	private String[] codeMob;
	/**
	 * Sets the rounding unit in milliseconds, either 10 or 100, and is re-read on every press.
	 */
	private int step;
	/**
	 * Counts the notes already tapped, so the next note to play is code[index + 1].
	 */
	private int index;
	/**
	 * Holds the sound id for the current note, from 1 to 12.
	 */
	private int num;
	private ImageView click;
	/**
	 * Holds the cleaned note string, one character per note, and is shown again after every tap.
	 */
	private String mcode;
	private TextView start;
	private TextView reset;
	private int err;
	private int error;
	private ini iniHelper;
	/**
	 * Holds the values returned by ini.getIni(); the code reads indices 3, 6, 9, 10 and 12 as
	 * flags or mode numbers.
	 */
	private Object[] settings;
	private int diffValueInt;
	private long time2;
	/**
	 * Holds the wall-clock time of the last tap, which becomes the start of the next interval.
	 */
	private long time;
	private long diffValue;
	/**
	 * Is true only between a successful start and the output tap.
	 */
	private boolean res=false;
	private String diffValueString;
	private SoundPlayUtils soundPlayer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ADRTLogCatReader.onContext(this, "com.aide.red");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.st);
		edit = findViewById(R.id.stEdit);
		start = findViewById(R.id.stStart);
		click = findViewById(R.id.stClick);
		reset = findViewById(R.id.stReset);
		reset.setVisibility(View.GONE);
		 start.setOnTouchListener(this);
		click.setOnTouchListener(this);
		soundPlayer = new SoundPlayUtils();
		soundPlayer.init(this);
		iniHelper = new ini(this);
		settings = iniHelper.getIni();
		// When settings[3] is set, the click image is aligned to the parent's right edge.
		if ((boolean) settings[3]) {
			//设置图片的摆放位置(运行时)，stClick放置在右侧
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) click.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,R.id.stClick);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Reloads settings on every press so that changes made elsewhere apply without reopening
		// this screen.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			iniHelper = new ini(this);
			settings = iniHelper.getIni();
			step = 10;
			if ((boolean) settings[10]) {
				step = 100;
			}
			if ((boolean) settings[6]) {
				Vibrator vibrator = (Vibrator) this.getSystemService(VIBRATOR_SERVICE);
	            vibrator.vibrate(30);
			}

			// Shows the pressed image until the matching ACTION_UP restores the normal one.
			v.setBackgroundResource(R.drawable.numtrue);
			switch (v.getId()) {
			case R.id.stStart:
				index = 0;
				mcode = edit.getText().toString().replaceAll(" ||\n||,,", "");
				err = 0;
				error = 0;
				if (mcode.length()==0) {
					Toast.makeText(num.this, "请输入钢琴码", Toast.LENGTH_SHORT).show();
				}
				else {
					// Removes any span that starts with '(' and ends with ')', such as timing
					// groups written by an earlier run.
					mcode = mcode.replaceAll("\\((\\s||\\S){1,}\\)", "");
					mcode = mcode.replaceAll("[^0-9\\*#,]", "");
					// With commas, each comma-separated piece must be a single key; without them,
					// each character becomes one piece.
					if (mcode.contains(",")) {
						code = mcode.split(",");
					} else {
						code = mcode.split("");
					};
					if(err==0) {
						for (int i = 0; i < code.length; i++) {
							// Counts every piece that fails the pattern; any failure blocks
							// processing and leaves res unchanged.
							if (!code[i].matches("[0-9]||\\*||\\#||||\n")) {
								error = error + 1;
							}
						}
						if (error > 0) {
							Toast.makeText(num.this, "格式错误", Toast.LENGTH_SHORT).show();
						} else {
							mcode = mcode.replace(",", "").replace("\n", "");
							edit.setText(mcode);
							// split("") gives no leading empty element, so one is put first: the
							// notes sit at code[1..], codeMob gets one slot per note and index
							// stays one behind the note it plays.
							code = ("," + mcode).split("");
							code[0] = "";
							codeMob = new String[code.length - 1];
							Toast.makeText(num.this, "处理完成", Toast.LENGTH_SHORT).show();
							res=true;
						}
					} else {
						Toast.makeText(num.this, "格式错误", Toast.LENGTH_SHORT).show();}
				}
				break;
			case R.id.stClick:
				if(res){
				// After the last note has been tapped, index equals code.length - 1, so one more
				// tap is needed to write the result.
				if (index >= code.length - 1) {
					edit.setSelection(0);
					// For notes "123" tapped at 0, 500 and 1234 ms, this gives
					// "1,(500),2,(1234),3" once the brackets and spaces from Arrays.toString are
					// removed.
					edit.setText(Arrays.toString(codeMob).replace("[", "").replace("]", "").replace(" ", ""));
					Toast.makeText(num.this, "钢琴码已成功生成", Toast.LENGTH_SHORT).show();
					res=false;
				} else {
					// Maps '0' to '9' onto sound ids 1 to 10, '*' onto 11 and '#' onto 12; the
					// same numbering as the keypad screen.
					if (code[index + 1].equals("0"))
						num=1;
					else if (code[index + 1].equals("1"))
						num=2;
					else if (code[index + 1].equals("2"))
						num=3;
					else if (code[index + 1].equals("3"))
						num=4;
					else if (code[index + 1].equals("4"))
						num=5;
					else if (code[index + 1].equals("5"))
						num=6;
					else if (code[index + 1].equals("6"))
						num=7;
					else if (code[index + 1].equals("7"))
						num=8;
					else if (code[index + 1].equals("8"))
						num=9;
					else if (code[index + 1].equals("9"))
						num=10;
					else if (code[index + 1].equals("*"))
						num=11;
					else if (code[index + 1].equals("#"))
						num=12;
					soundPlayer.play(num);
					// The first note has no earlier tap, so it only starts the clock and gets no
					// interval.
					if (index != 0) {
						time2 = time;
						time = getTime();
						diffValue = time - time2;
						diffValueString = diffValue + "";
						diffValueInt=Integer.valueOf(diffValueString);
						// Without settings[12], the raw millisecond difference is kept; otherwise
						// settings[9] selects mode 1, 2 or 3.
						if ((boolean) settings[12]) {
						switch ((int) settings[9]) {
							//取整模式
						  case 1: switch (step) {
						case 10: 
							// Rounds on the last digit: 1234 becomes 1230 and 1236 becomes 1240.
							if(Integer.valueOf(diffValueString.substring(diffValueString.length()-1))<5) {
							diffValueString = diffValueString.replaceAll("[0-9]$", "0");
							diffValueInt=Integer.valueOf(diffValueString);
							}else{
								diffValueString = diffValueString.replaceAll("[0-9]$", "0");diffValueInt=Integer.valueOf(diffValueString)+step;
							}
							break;
						case 100: 
							// Rounds on the tens digit: 1234 becomes 1200 and 1264 becomes 1300.
							if(Integer.valueOf(diffValueString.substring(diffValueString.length()-2,diffValueString.length()-1))<5) {
							diffValueString = diffValueString.replaceAll("[0-9][0-9]$", "00");
							diffValueInt=Integer.valueOf(diffValueString);}
							else
							{diffValueString = diffValueString.replaceAll("[0-9][0-9]$", "00");
								diffValueInt=Integer.valueOf(diffValueString)+step;
							}
							break;
						}
						break;
						//舍去模式
						  case 2: switch (step) {
						case 10:
							// Truncates: 1239 becomes 1230 with step 10, or 1200 with step 100.
							diffValueString = diffValueString.replaceAll("[0-9]$", "0");
							break;
						case 100:
							diffValueString = diffValueString.replaceAll("[0-9][0-9]$", "00");
							break;
						}
						diffValueInt=Integer.valueOf(diffValueString);
						break;
						//进位模式
						  case 3: 
							  // Zeroes the digits below step and then adds step: 1234 ms becomes
							  // 1240 with step 10, or 1300 with step 100.
							  diffValueString = step == 10 ? diffValueString.replaceAll("[0-9]$", "0") : diffValueString.replaceAll("[0-9][0-9]$", "00");diffValueInt=Integer.valueOf(diffValueString)+step;
							  break;}//switch
						}
						// Stores the interval in parentheses before the note, so the output can be
						// fed back in and its timings are stripped on the next start.
						codeMob[index] = "(" + diffValueInt + ")," + code[index + 1];
					} else {
						time = getTime();
						codeMob[index] = code[index + 1];
					}
					// Resetting the text first keeps the selection aligned, since character index
					// of mcode is the note code[index + 1].
					edit.setText(mcode);
					edit.setSelection(index, index+1);
					index++;
				}}else{Toast.makeText(num.this, "请先处理", Toast.LENGTH_SHORT).show();}
				break;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			v.setBackgroundResource(R.drawable.num);
		}
		// Returning true consumes ACTION_DOWN, so the view also receives the ACTION_UP that
		// restores its image.
		return true;
	}
	/**
	 * Returns the wall-clock time in milliseconds, used only for the intervals between taps.
	 */
	private long getTime() {
		Date date = new Date();
		return date.getTime();
	}
}
