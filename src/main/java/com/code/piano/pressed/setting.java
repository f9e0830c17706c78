/*
 * Shows and edits the piano app's playback settings: three pause-time seek bars, a set of
 * switches, a three-way radio group and a theme picker. onCreate loads the current values from ini
 * as an Object array, pushes them into the views and wires the listeners. Each listener writes its
 * change straight into the private SharedPreferences file "ini" with commit. Switch changes reload
 * the array so beVague sees the new values, and a theme choice recreates the activity so onCreate
 * applies everything again. The shared name field carries the preference key from the switch in a
 * callback down to the write that follows it.
 */
package com.code.piano.pressed;

import adrt.ADRTLogCatReader;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.code.piano.pressed.animation.slide;

/**
 * 配置Activity
 */
public class setting extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Plus and minus buttons that nudge the matching seek bar by one step; each step fires
     * onProgressChanged, which saves the new value.
     */
    private TextView addTableBtn, addEnterBtn, addStopBtn, decTableBtn, decEnterBtn, decStopBtn;
    private TextView tableText, enterText, stopText;
    private TextView themeText;
    private SeekBar tableBar, enterBar, stopBar;
    private Switch click, speed, mainz, mainSpeedz, numz, clickz, beBeautiful, highVague, Stopmh;
    private RadioGroup Radio;
    private RadioButton FourFive, Reduce, Plus;
    private SharedPreferences sp;
    private LinearLayout VagueAll;

    /**
     * Preference key chosen by the latest switch or seek bar callback; set to null when the
     * changed view has no key, so nothing is written.
     */
    private String name;
    /**
     * Settings snapshot from ini.getIni, read by index; it is reloaded after every saved switch
     * change so beVague and later reads see the stored values.
     */
    private Object[] pro;

    private ini loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ADRTLogCatReader.onContext(this, "com.aide.red");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting);
        loader = new ini(this);
        addTableBtn = findViewById(R.id.setA);
        addEnterBtn = findViewById(R.id.setA2);
        addStopBtn = findViewById(R.id.setA3);
        decTableBtn = findViewById(R.id.setD);
        decEnterBtn = findViewById(R.id.setD2);
        decStopBtn = findViewById(R.id.setD3);
        tableText = findViewById(R.id.settingT);
        enterText = findViewById(R.id.settingE);
        stopText = findViewById(R.id.settingS);
        tableBar = findViewById(R.id.settingTable);
        enterBar = findViewById(R.id.settingEnter);
        stopBar = findViewById(R.id.settingStop);
        beBeautiful = findViewById(R.id.settingBeBeautiful);
        click = findViewById(R.id.settingClick);
        speed = findViewById(R.id.settingSpeed);
        mainz = findViewById(R.id.settingMainz);
        mainSpeedz = findViewById(R.id.settingMainSpeedz);
        numz = findViewById(R.id.settingNumz);
        clickz = findViewById(R.id.settingStopz);
        VagueAll = findViewById(R.id.settingVagueAll);
        highVague = findViewById(R.id.settingHighVague);
        Stopmh = findViewById(R.id.settingStopmh);
        FourFive = findViewById(R.id.settingRadioFourFive);
        Reduce = findViewById(R.id.settingRadioReduce);
        Plus = findViewById(R.id.settingRadioPlus);
        Radio = findViewById(R.id.settingRadio);
        // These listeners are attached before the switches are restored below, so each setChecked
        // that changes a switch from its layout default fires onCheckedChanged and writes the same
        // value back.
        highVague.setOnCheckedChangeListener(this);
        Stopmh.setOnCheckedChangeListener(this);
        click.setOnCheckedChangeListener(this);
        speed.setOnCheckedChangeListener(this);
        mainz.setOnCheckedChangeListener(this);
        mainSpeedz.setOnCheckedChangeListener(this);
        numz.setOnCheckedChangeListener(this);
        clickz.setOnCheckedChangeListener(this);
        beBeautiful.setOnCheckedChangeListener(this);
        // Reduce and Plus also get this class as a listener, but their ids fall to the default
        // case in onCheckedChanged, so only TimeAccChangeListener saves the radio choice.
        Radio.setOnCheckedChangeListener(new TimeAccChangeListener());
        Reduce.setOnCheckedChangeListener(this);
        Plus.setOnCheckedChangeListener(this);
        pro = loader.getIni();
        // The bar listeners are attached only further down, so these setProgress calls do not
        // trigger saves.
        tableBar.setProgress((int) pro[0]);
        enterBar.setProgress((int) pro[1]);
        // The stop bar runs 50 below the stored value and onProgressChanged adds 50 back, e.g. a
        // stored 120 sets progress 70, which is then shown and saved as 120.
        stopBar.setProgress((int) pro[2] - 50);
        click.setChecked((boolean) pro[3]);
        speed.setChecked((boolean) pro[4]);
        mainz.setChecked((boolean) pro[5]);
        mainSpeedz.setChecked((boolean) pro[11]);
        numz.setChecked((boolean) pro[6]);
        clickz.setChecked((boolean) pro[7]);
        beBeautiful.setChecked((boolean) pro[8]);
        highVague.setChecked((boolean) pro[10]);
        Stopmh.setChecked((boolean) pro[12]);
        findViewById(R.id.meNight).setOnClickListener(this);
        themeText = findViewById(R.id.meTheme);
        // "1" shows day mode, "0" shows night mode, and any other value, including the one saved
        // for the auto choice, shows auto mode.
        String themes = (String) pro[13];
        if (themes.equals("1")) {
            themeText.setText("日间模式");
        } else if (themes.equals("0")) {
            themeText.setText("夜间模式");
        } else {
            themeText.setText("自动模式");
        }
        tableText.setText("空格停顿时间" + ":" + pro[0] + "ms");
        enterText.setText("回车停顿时间" + ":" + pro[1] + "ms");
        stopText.setText("音节码停顿时间" + ":" + pro[2] + "ms");

        addTableBtn.setOnClickListener(this);
        addEnterBtn.setOnClickListener(this);
        addStopBtn.setOnClickListener(this);
        decTableBtn.setOnClickListener(this);
        decEnterBtn.setOnClickListener(this);
        decStopBtn.setOnClickListener(this);
        tableBar.setOnSeekBarChangeListener(this);
        enterBar.setOnSeekBarChangeListener(this);
        stopBar.setOnSeekBarChangeListener(this);
        // Styling is applied only here, so toggling beBeautiful changes the look only after the
        // activity is created again.
        beBeauty();
        beVague();
        // Stored values 1 to 3 check the first to third radio child, and any other value leaves
        // none checked. Checking a child fires TimeAccChangeListener, which rewrites the same
        // number.
        switch ((int) pro[9]) {
            case 1:
                ((RadioButton) Radio.getChildAt(0)).setChecked(true);
                break;
            case 2:
                ((RadioButton) Radio.getChildAt(1)).setChecked(true);
                break;
            case 3:
                ((RadioButton) Radio.getChildAt(2)).setChecked(true);
                break;
        }
    }

    /**
     * 单击模糊选择
     */
    private void beVague() {
        // Hides the blur-option panel unless pro[12] is true; this runs on create and after every
        // saved switch change.
        if (!(boolean) pro[12]) {
            VagueAll.setVisibility(View.GONE);
        } else {
            VagueAll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 美化
     */
    private void beBeauty() {
        // When pro[8] is true, puts the custom thumb and track drawables on every switch; when it
        // is false, the layout's default look stays.
        if ((boolean) pro[8]) {
            click.setThumbResource(R.drawable.thumb);
            click.setTrackResource(R.drawable.track);

            speed.setThumbResource(R.drawable.thumb);
            speed.setTrackResource(R.drawable.track);

            mainz.setThumbResource(R.drawable.thumb);
            mainz.setTrackResource(R.drawable.track);

            numz.setThumbResource(R.drawable.thumb);
            numz.setTrackResource(R.drawable.track);

            clickz.setThumbResource(R.drawable.thumb);
            clickz.setTrackResource(R.drawable.track);

            beBeautiful.setTrackResource(R.drawable.track);
            beBeautiful.setThumbResource(R.drawable.thumb);

            mainSpeedz.setThumbResource(R.drawable.thumb);
            mainSpeedz.setTrackResource(R.drawable.track);

            Stopmh.setThumbResource(R.drawable.thumb);
            Stopmh.setTrackResource(R.drawable.track);

            highVague.setThumbResource(R.drawable.thumb);
            highVague.setTrackResource(R.drawable.track);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.meNight:
                // Builds a full-width dialog anchored to the bottom that lists the R.array.choose2
                // entries; the null background drops the default window frame, and the panel
                // slides up after show.
                Dialog dialog = new Dialog(this);
                dialog.setContentView(R.layout.dialog);
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.gravity = Gravity.BOTTOM;
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                dialog.getWindow().setAttributes(params);
                ((TextView) dialog.getWindow().findViewById(R.id.dialogName)).setText("主题模式");
                dialog.getWindow().setBackgroundDrawable(null);
                dialog.show();
                slide.slideToUp(dialog.getWindow().findViewById(R.id.dialogLinearLayout1));

                ListView list = dialog.getWindow().findViewById(R.id.dialogListView1);

                list.setAdapter(ArrayAdapter.createFromResource(this, R.array.choose2, android.R.layout.simple_list_item_1));

                list.setOnItemClickListener(new ThemeItemClickListener(dialog));
                break;
            case R.id.setD:
                // SeekBar clamps these steps to its range, and the resulting progress change is
                // saved through onProgressChanged.
                tableBar.setProgress(tableBar.getProgress() - 1);
                break;
            case R.id.setA:
                tableBar.setProgress(tableBar.getProgress() + 1);
                break;
            case R.id.setD2:
                enterBar.setProgress(enterBar.getProgress() - 1);
                break;
            case R.id.setA2:
                enterBar.setProgress(enterBar.getProgress() + 1);
                break;
            case R.id.setD3:
                stopBar.setProgress(stopBar.getProgress() - 1);
                break;
            case R.id.setA3:
                stopBar.setProgress(stopBar.getProgress() + 1);
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Maps each switch id to its preference key; the Reduce and Plus radio buttons land on the
        // default case.
        switch (buttonView.getId()) {
            case R.id.settingClick:
                name = "posi";
                break;
            case R.id.settingStopmh:
                name = "Vague";
                break;
            case R.id.settingHighVague:
                name = "timeCarry";
                break;
            case R.id.settingSpeed:
                name = "speed";
                break;
            case R.id.settingMainz:
                name = "mainz";
                break;
            case R.id.settingMainSpeedz:
                name = "mainSpeedz";
                break;
            case R.id.settingNumz:
                name = "numz";
                break;
            case R.id.settingStopz:
                name = "stopz";
                break;
            case R.id.settingBeBeautiful:
                name = "beBeautiful";
                break;
            default:
                name = null;
        }
        // The ini values are reloaded after the commit so that pro matches what was just saved
        // before beVague checks it.
        if (name != null) {
            sp = getSharedPreferences("ini", MODE_PRIVATE);
            sp.edit().putBoolean(name, isChecked).commit();
            loader = new ini(this);
            pro = loader.getIni();
            beVague();
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // All three bars share this handler, which fires for button taps and code changes as well
        // as drags, so every step is committed.
        switch (seekBar.getId()) {
            case R.id.settingTable:
                tableText.setText("空格停顿时间" + ":" + progress + "ms");
                name = "table";
                break;
            case R.id.settingEnter:
                enterText.setText("回车停顿时间" + ":" + progress + "ms");
                name = "enter";
                break;
            case R.id.settingStop:
                name = "stop";
                // Shifts from the bar range back to stored milliseconds, e.g. progress 0 is shown
                // and saved as 50.
                progress += 50;
                stopText.setText("音节码停顿时间" + ":" + progress + "ms");
                break;
        }
        sp = getSharedPreferences("ini", MODE_PRIVATE);
        sp.edit().putInt(name, progress).commit();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Saves the radio choice as timeAcc 1, 2 or 3 for FourFive, Reduce and Plus in that order,
     * matching the restore switch in onCreate.
     */
    class TimeAccChangeListener implements RadioGroup.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == FourFive.getId()) {
                sp = getSharedPreferences("ini", MODE_PRIVATE);
                sp.edit().putInt("timeAcc", 1).commit();
            } else if (checkedId == Reduce.getId()) {
                sp = getSharedPreferences("ini", MODE_PRIVATE);
                sp.edit().putInt("timeAcc", 2).commit();
            } else if (checkedId == Plus.getId()) {
                sp = getSharedPreferences("ini", MODE_PRIVATE);
                sp.edit().putInt("timeAcc", 3).commit();
            }
        }
    }

    /**
     * Keeps its dialog so that a pick can close it before the choice is saved.
     */
    class ThemeItemClickListener implements AdapterView.OnItemClickListener {
        private final Dialog dialog;

        ThemeItemClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            dialog.cancel();
            // Matches on the displayed text, so the choose2 entries must equal these three
            // strings; any other text saves the same value as the auto choice.
            String text= parent.getItemAtPosition(position).toString();
            String theme = "";
            if (text.equals("自动模式")) {
                theme = "";
            } else if (text.equals("日间模式")) {
                theme = "1";
            } else if (text.equals("夜间模式")) {
                theme = "0";
            }
            sp = getSharedPreferences("ini", MODE_PRIVATE);
            sp.edit().putString("theme", theme).commit();
            // recreate runs onCreate again, so the new theme value and its label take effect.
            recreate();
            name = null;
        }
    }
}
