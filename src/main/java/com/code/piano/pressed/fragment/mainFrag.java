package com.code.piano.pressed.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.code.piano.pressed.Json.Parent;
import com.code.piano.pressed.MainActivity;
import com.code.piano.pressed.R;
import com.code.piano.pressed.about;
import com.code.piano.pressed.adapter.itemAdapter;
import com.code.piano.pressed.adapter.postItem;
import com.code.piano.pressed.animation.slide;
import com.code.piano.pressed.help;
import com.code.piano.pressed.ini;
import com.code.piano.pressed.num;
import com.code.piano.pressed.num2;
import com.code.piano.pressed.setting;
import com.code.piano.pressed.tool;
import com.mingle.widget.ShapeLoadingDialog;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 程序主片段
 */

public class mainFrag extends Fragment implements View.OnClickListener{

    /**
     * Items in the order tool.ReadFileList gave the names. The tap and long-press handlers index
     * it by row position. After each load, MainHandler case 257 replaces its contents in place and
     * sets a new adapter over it, so positions match the rows on screen.
     */
    public static ArrayList<postItem> arr;
    /**
     * Names returned by tool.ReadFileList. LoadFilesThread appends ".cpc" to each one to get the
     * file path, so the names are used without the ending.
     */
    private ArrayList arrName;
    private ListView listView;
    private TextView empty;
    public SwipeRefreshLayout swipe;
    /**
     * Created when the fragment is constructed, so it handles messages on that thread's looper.
     * LoadFilesThread posts to it, which keeps every view change off the loader thread.
     */
    public Handler handler = new MainHandler();
    //四个按钮，分别是设置、关于、帮助、新建
    private ImageView setting,about,help,publish;
    public Map<String,String> map =new HashMap<String, String>();
    //发布时的加载对话框
    private ShapeLoadingDialog shapeLoadingDialog;
    String bit,bit2;
    private ImageView click,num2;
    /**
     * Inflates R.layout.f1, wires the header buttons, the pull-down refresh and the row tap, and
     * then starts the first load. The view is returned while the load is still running; the list
     * fills once MainHandler handles message 257.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View v=inflater.inflate(R.layout.f1, container, false);
        setting=v.findViewById(R.id.f1Setting);
        about=v.findViewById(R.id.f1About);
        help=v.findViewById(R.id.f1Help);
        click=v.findViewById(R.id.f1Zdy);
        num2=v.findViewById(R.id.f1Num);
        swipe=v.findViewById(R.id.f1SwipeRefreshLayout);
        setting.setOnClickListener(new SettingClickListener());
        about.setOnClickListener(new AboutClickListener());
        help.setOnClickListener(new HelpClickListener());
        click.setOnClickListener(new NumClickListener());
        num2.setOnClickListener(new Num2ClickListener());
        initSwipe();
        listView = v.findViewById(R.id.f1List);
        listView.setOnItemClickListener(new ItemClickListener());
        empty=v.findViewById(R.id.f1Empty);
        arr = new ArrayList<postItem>();
        // This thread attaches the long-press menu and the new-file listener. arr is reset just
        // before it, and the loader started by refresh() fills it anew on the main thread.
        new ViewInitThread(v).start();
        refresh();
        return v;
    }
    @Override
    public void onClick(View view){

    }
    /**
     * 初始化下拉刷新控件
     */
    private void initSwipe() {
        swipe.setColorSchemeResources(R.color.blue, R.color.pink, R.color.violet);
        swipe.setOnRefreshListener(new RefreshListener());
    }
    /**
     * 下拉刷新接口的实现类
     */
    class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {

        @Override
        public void onRefresh() {
            // A user pull has already turned the spinner on by the time onRefresh runs, so this
            // check passes. LoadFilesThread also turns the spinner on with message 259 and off
            // with 258.
            if (swipe.isRefreshing()) {
                refresh();
            }
        }
    }
    /**
     * 设置按钮的点击监听
     */
    class SettingClickListener implements View.OnClickListener {
        private ini iniHelper;
        private Object[] settings;
        @Override
        public void onClick(View view) {
            // A fresh ini is read on every click, so a changed setting takes effect at once. When
            // settings[5] is true the phone vibrates for 30 ms before the settings screen opens.
            iniHelper = new  ini(getActivity());
            settings = iniHelper.getIni();
            if((boolean) settings[5]){
                Vibrator vibrator =(Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
            }
            startActivity(new Intent(getActivity(), setting.class));
        }
    }
    /**
     * 设置列表长按监听和新建按钮监听的线程，内部类实现长按菜单中各个选项的功能
     */
    class ViewInitThread extends Thread{
        /**
         * Root of the inflated layout, kept so run() can find the publish button in it.
         */
        private final View view;
        ViewInitThread(View v){
            this.view = v;
        }
        public void run() {
            listView.setOnItemLongClickListener(new ItemLongClickListener());
            publish = view.findViewById(R.id.publish);
            publish.setOnClickListener(new AddFileClickListener());
        }
        /**
         * 新建文件的监听
         */
        class AddFileClickListener implements View.OnClickListener{
            @Override
            public void onClick(View v) {
                // Shows the rename layout as a full-width bottom sheet that is only as tall as its
                // content, slides it up and retitles it for creating a file. AddConfirmListener
                // reads the typed name from the same EditText.
                final Dialog add = new Dialog(getActivity());
                add.setContentView(R.layout.rename);
                Window dialogWindow = add.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.gravity = Gravity.BOTTOM;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.width = WindowManager.LayoutParams.FILL_PARENT;
                dialogWindow.setAttributes(lp);
                // With the window background removed, only the layout's own drawing shows behind
                // the sliding panel.
                add.getWindow().setBackgroundDrawable(null);
                add.show();
                View layout=add.getWindow().findViewById(R.id.chooseLinear);
                slide.slideToUp(layout);
                TextView view= add.getWindow().findViewById(R.id.renameTextView1);
                view.setText("新建");
                final EditText e= add.getWindow().findViewById(R.id.renameEdit);
                //取消按钮
                TextView cancel=add.getWindow().findViewById(R.id.renameC);
                cancel.setOnClickListener(new AddCancelListener(add));
                //确认按钮
                TextView confirm=add.getWindow().findViewById(R.id.renameP);
                confirm.setOnClickListener(new AddConfirmListener(e,add));
            }
            class AddCancelListener implements View.OnClickListener{
                private final Dialog add;
                public AddCancelListener(Dialog add){
                    this.add=add;
                }
                @Override
                public void onClick(View view) {
                    add.cancel();
                }
            }
            class AddConfirmListener implements View.OnClickListener{
                private final EditText e;
                private final Dialog add;
                AddConfirmListener(EditText e,Dialog add){
                    this.e=e;
                    this.add=add;
                }
                @Override
                public void onClick(View v) {
                    // The typed text is used as typed, with ".cpc" appended, inside
                    // tool.ProjectFile. For example "song" gives tool.ProjectFile + "song.cpc".
                    File f= new File(tool.ProjectFile+e.getText().toString()+".cpc");
                    // An existing file is never overwritten, only a toast is shown. A failed
                    // create is printed and shown, and the list reloads either way.
                    if(!f.exists()){
                        try {
                            f.createNewFile();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            Toast.makeText(getActivity(),"新建失败",Toast.LENGTH_SHORT).show();
                        }
                    }else {
                        Toast.makeText(getActivity(),"文件已存在！",Toast.LENGTH_SHORT).show();
                    }
                    // The reload runs on its own thread, so calling it before cancel does not hold
                    // the dialog open.
                    refresh();
                    add.cancel();
                }
            }
        }
        class ItemLongClickListener implements AdapterView.OnItemLongClickListener{
            @Override
            public boolean onItemLongClick(AdapterView<?> adapter, View view, final int index, long id) {
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.dialog);
                Window dialogWindow = dialog.getWindow();
                WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                lp.gravity = Gravity.BOTTOM;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.width = WindowManager.LayoutParams.FILL_PARENT;
                dialogWindow.setAttributes(lp);
                dialog.getWindow().setBackgroundDrawable(null);
                dialog.show();
                TextView textView = dialog.getWindow().findViewById(R.id.dialogName);
                textView.setText(arr.get(index).getTitle());
                View layout=dialog.getWindow().findViewById(R.id.dialogLinearLayout1);
                slide.slideToUp(layout);
                ListView l = dialog.getWindow().findViewById(R.id.dialogListView1);
                ArrayAdapter arrayAdapter=ArrayAdapter.createFromResource(getActivity(),R.array.choose1,android.R.layout.simple_list_item_1);
                l.setAdapter(arrayAdapter);
                l.setOnItemClickListener(new ItemMenuClickListener(index,dialog));
                // Returning true consumes the long press, so ItemClickListener does not also open
                // the file.
                return true;
            }
            class ItemMenuClickListener implements AdapterView.OnItemClickListener{
                private TextView mod;
                /**
                 * origin, pianoCode and summary are set from the file text by the detail branch
                 * and by PublishConfirmListener. ModConfirmListener writes pianoCode back and
                 * DetailModListener reads summary. The note editor can only be reached from the
                 * detail dialog, so the detail branch has always parsed these first.
                 */
                private String origin;
                private String pianoCode;
                private String summary;
                /**
                 * Row index in arr at the moment of the long press.
                 */
                private final int position;
                private final Dialog dialog;
                public ItemMenuClickListener(int i, final Dialog dialog){
                    this.position = i;
                    this.dialog = dialog;
                }
                @Override
                public void onItemClick(AdapterView<?> parent,View view,int index,long id){
                    // The text of the chosen entry picks the action. Each block below compares it
                    // with one label; text that matches no label does nothing.
                    final String item = parent.getItemAtPosition(index).toString();
                    if (item.equals("打开")){
                        //打开
                        Bundle bundle = new Bundle();
                        // The whole file text, note included, goes into the "code" extra and the
                        // bare name into "name". The menu closes once the activity has been
                        // started.
                        bundle.putString("code",tool.ReadString(getActivity(),tool.ProjectFile+arr.get(position).getTitle()+".cpc"));
                        bundle.putString("name",arr.get(position).getTitle());
                        Intent intent2 = new Intent();
                        intent2.setClass(getActivity(),MainActivity.class);
                        intent2.putExtras(bundle);
                        startActivity(intent2);
                        dialog.cancel();
                    }
                    if (item.equals("改名")) {
                        //重命名
                        final Dialog add = new Dialog(getActivity());
                        add.setContentView(R.layout.rename);
                        // The menu dialog's window attributes are set to bottom, wrap height and
                        // full width and then applied to the new dialog, so it opens as a
                        // full-width bottom sheet.
                        Window dialogWindow = dialog.getWindow();
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        lp.gravity = Gravity.BOTTOM;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.width = WindowManager.LayoutParams.FILL_PARENT;
                        add.getWindow().setAttributes(lp);
                        add.getWindow().setBackgroundDrawable(null);
                        add.show();
                        View layout=add.getWindow().findViewById(R.id.chooseLinear);
                        slide.slideToUp(layout);
                        dialog.cancel();
                        TextView titleView= add.getWindow().findViewById(R.id.renameTextView1);
                        titleView.setText("重命名");
                        EditText e= add.getWindow().findViewById(R.id.renameEdit);
                        // The old name is filled in and fully selected, so typing replaces it.
                        // showKeyboard opens the soft keyboard 500 ms later.
                        String title=arr.get(position).getTitle();
                        e.setText(title);
                        e.setSelection(0,title.length());
                        showKeyboard(e);
                        //取消按钮
                        TextView cancel=add.getWindow().findViewById(R.id.renameC);
                        cancel.setOnClickListener(new RenameCancelListener(add));
                        //确认按钮
                        TextView confirm=add.getWindow().findViewById(R.id.renameP);
                        confirm.setOnClickListener(new RenameConfirmListener(position,e,add));
                        dialog.cancel();
                    }
                    // Delete asks first. The confirm button runs DeleteConfirmListener, and cancel
                    // only closes the dialog.
                    if (item.equals("删除")){
                        //删除
                        final Dialog choose = new Dialog(getActivity());
                        choose.setContentView(R.layout.choose);
                        Window dialogWindow = dialog.getWindow();
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        lp.gravity = Gravity.BOTTOM;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.width = WindowManager.LayoutParams.FILL_PARENT;
                        choose.getWindow().setAttributes(lp);
                        choose.getWindow().setBackgroundDrawable(null);
                        choose.show();
                        View layout=choose.getWindow().findViewById(R.id.chooseLinear);
                        slide.slideToUp(layout);
                        dialog.cancel();
                        TextView cancel=choose.getWindow().findViewById(R.id.chooseC);
                        cancel.setOnClickListener(new ChooseCancelListener(choose));
                        TextView confirm=choose.getWindow().findViewById(R.id.chooseP);
                        confirm.setOnClickListener(new DeleteConfirmListener(position,choose));
                    }
                    // Publish also asks first, with text saying the note becomes the content and
                    // the code the attachment. The format check runs only after the user confirms.
                    if (item.equals("发布")) {
                        final Dialog choose = new Dialog(getActivity());
                        choose.setContentView(R.layout.choose);
                        Window dialogWindow = dialog.getWindow();
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        lp.gravity = Gravity.BOTTOM;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.width = WindowManager.LayoutParams.FILL_PARENT;
                        choose.getWindow().setAttributes(lp);
                        choose.getWindow().setBackgroundDrawable(null);
                        choose.show();
                        View layout=choose.getWindow().findViewById(R.id.chooseLinear);
                        slide.slideToUp(layout);
                        dialog.cancel();
                        TextView text=choose.getWindow().findViewById(R.id.chooseText);
                        text.setText("确认发布吗？应用将使用备注作为内容，钢琴码为附件进行发布，且钢琴码格式正确方可发布");
                        TextView cancel=choose.getWindow().findViewById(R.id.chooseC);
                        cancel.setOnClickListener(new PublishCancelListener(choose));
                        TextView confirm=choose.getWindow().findViewById(R.id.chooseP);
                        confirm.setOnClickListener(new PublishConfirmListener(position,choose));
                    }
                    if(item.equals("取消")){
                        dialog.cancel();
                    }
                    // The file is read again here, so the note shown matches the disk. This also
                    // leaves origin, pianoCode and summary set for the note editor.
                    if(item.equals("详情")){
                        final Dialog detailDialog = new Dialog(getActivity());
                        detailDialog.setContentView(R.layout.detail_dialog);
                        Window dialogWindow = detailDialog.getWindow();
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        lp.gravity = Gravity.BOTTOM;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.width = WindowManager.LayoutParams.FILL_PARENT;
                        detailDialog.getWindow().setAttributes(lp);
                        TextView detail = detailDialog.getWindow().findViewById(R.id.detailDetail);
                        origin = tool.ReadString(getActivity(),tool.ProjectFile + arr.get(position).getTitle() + ".cpc");
                        // A note needs its closing mark; without it the whole text is code.
                        if(origin.startsWith("/*")&&origin.indexOf("*/")>1){
                            int end = origin.indexOf("*/");
                            pianoCode = origin.substring(end+2);
                            summary = origin.substring(2,origin.indexOf("*/"));
                        }else{
                            //无备注信息
                            pianoCode = origin;
                            summary = "";
                        }
                        // The time shown is the formatted string LoadFilesThread stored in
                        // postItem, not a fresh read of the file's timestamp.
                        detail.setText("文件名:"+arr.get(position).getTitle()+"\n文件路径:"+tool.ProjectFile+arr.get(position).getTitle()+".cpc"+"\n最后修改时间:"+arr.get(position).getTime()+"\n作品备注:"+summary);
                        detailDialog.getWindow().setBackgroundDrawable(null);
                        detailDialog.show();
                        View layout=detailDialog.getWindow().findViewById(R.id.detaildialogLinearLayout1);
                        slide.slideToUp(layout);
                        //关闭按钮
                        TextView cancel=detailDialog.getWindow().findViewById(R.id.detailCancel);
                        cancel.setOnClickListener(new DetailCancelListener(detailDialog));
                        //修改备注按钮
                        mod=detailDialog.getWindow().findViewById(R.id.detailMod);
                        // DetailModListener gets both dialogs: it closes the detail dialog and
                        // takes its layout attributes from the menu dialog.
                        mod.setOnClickListener(new DetailModListener(detailDialog,dialog,position));
                    }
                }
                class DeleteConfirmListener implements View.OnClickListener{
                    private final int position;
                    private ListView listView;
                    private ArrayList arrName;
                    private TextView empty;
                    private final Dialog d;
                    public DeleteConfirmListener(int i, Dialog dialog) {
                        this.position = i;
                        this.d = dialog;
                    }
                    @Override
                    public void onClick(View view) {
                        // tool.delete reports success as a boolean, which picks the toast. The
                        // list reloads in either case.
                        if (tool.delete(tool.ProjectFile + arr.get(position).getTitle()+".cpc")) {
                            Toast.makeText(getActivity(), "删除成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getActivity(), "删除失败", Toast.LENGTH_SHORT).show();
                        }
                        refresh();
                        d.cancel();
                    }
                }
                class ChooseCancelListener implements View.OnClickListener{
                    private final Dialog d;
                    ChooseCancelListener(Dialog d){
                        this.d=d;
                    }
                    @Override
                    public void onClick(View view) {
                        d.cancel();
                    }
                }
                class PublishConfirmListener implements View.OnClickListener{
                    private final int position;
                    private ListView listView;
                    private ArrayList arrName;
                    private TextView empty;
                    private final Dialog publishDialog;
                    private String[] code;

                    public PublishConfirmListener(int i, Dialog publishDialog) {
                        this.position = i;
                        this.publishDialog = publishDialog;
                    }
                    @Override
                    public void onClick(View view) {
                        // The file is read again at confirm time and split the same way as in the
                        // detail branch, so the checks below see the current text.
                        origin = tool.ReadString(getActivity(),tool.ProjectFile + arr.get(position).getTitle()+".cpc");
                        if(origin.startsWith("/*")&&origin.indexOf("*/")>1){
                            int index = origin.indexOf("*/");
                            pianoCode = origin.substring(index+2);
                            summary = origin.substring(2,origin.indexOf("*/"));
                        }else{
                            //无备注信息
                            pianoCode = origin;
                            summary = "";
                        }
                        // Empty code, for example an empty file or one that holds only a note, is
                        // refused before any parsing.
                        if(pianoCode.length() !=0){
                            int flag=0;
                            // Text with commas is checked piece by piece. Text with no commas and
                            // no brackets is checked one character at a time. Text with brackets
                            // but no commas is refused at once; in that case code stays null,
                            // which the loop condition allows for.
                            if(pianoCode.contains(",")){
                                code = pianoCode.split(",");
                            }else if(!pianoCode.contains("(") && !pianoCode.contains(")")){
                                code = pianoCode.split("");
                            }else{
                                flag++;
                            }
                            for(int i=0;code!=null && i<code.length;i++){
                                // Each piece must be a single digit, newline, *, # or space, or
                                // nothing, optionally followed by a number in brackets. For
                                // example "1(2),3" gives "1(2)" and "3", which both pass. "12,3"
                                // fails on "12", while "12" with no commas is split into "1" and
                                // "2" and passes.
                                if(!code[i].matches("([0-9]||\n||\\*||\\#|||| )(\\([0-9]{1,}\\)){0,1}")){
                                    flag++;
                                }
                            }
                            if(flag>0){
                                Toast.makeText(getActivity(),"钢琴码格式错误，无法发布",Toast.LENGTH_SHORT).show();
                            }else{
                                // The loading dialog is kept in the shared field so the network
                                // callbacks can dismiss it. publish only starts a thread, so this
                                // handler returns at once.
                                shapeLoadingDialog = new ShapeLoadingDialog(getActivity());
                                shapeLoadingDialog.setLoadingText("");
                                shapeLoadingDialog.show();
                                publish(arr.get(position).getTitle(),summary,pianoCode);
                            }
                        }else{
                            Toast.makeText(getActivity(),"钢琴码为空，无法发布",Toast.LENGTH_SHORT).show();
                        }
                        // This confirm dialog closes in every case. The loading dialog stays open
                        // until the server replies or the call fails.
                        publishDialog.cancel();
                    }
                }
                class ModConfirmListener implements View.OnClickListener{
                    private final EditText e;
                    private final int position;
                    private final Dialog di;
                    public ModConfirmListener(EditText e,int position,Dialog di){
                        this.e=e;
                        this.position=position;
                        this.di=di;
                    }
                    @Override
                    public void onClick(View view) {
                        try {
                            tool.writeFile("/*" + e.getText().toString() + "*/" + pianoCode,tool.ProjectFile + arr.get(position).getTitle()+".cpc");
                            Toast.makeText(getActivity(), "保存成功", Toast.LENGTH_SHORT).show();
                        } catch (IOException ioException) {
                            Toast.makeText(getActivity(), "保存失败", Toast.LENGTH_SHORT).show();
                        }
                        refresh();
                        di.cancel();
                    }
                }
                class ModCancelListener implements View.OnClickListener{
                    private final Dialog di;
                    public ModCancelListener(Dialog di){
                        this.di=di;
                    }
                    @Override
                    public void onClick(View view) {
                        di.cancel();
                    }
                }
                class PublishCancelListener implements View.OnClickListener{
                    private final Dialog publishDialog;
                    public PublishCancelListener(Dialog publishDialog){
                        this.publishDialog=publishDialog;
                    }
                    @Override
                    public void onClick(View view) {
                        publishDialog.cancel();
                    }
                }
                class RenameCancelListener implements View.OnClickListener{
                    private final Dialog add;
                    public RenameCancelListener(Dialog add){
                        this.add=add;
                    }
                    @Override
                    public void onClick(View view) {
                        add.cancel();
                    }
                }
                class DetailCancelListener implements View.OnClickListener{
                    private final Dialog detailDialog;
                    public DetailCancelListener(Dialog detailDialog){
                        this.detailDialog=detailDialog;
                    }
                    @Override
                    public void onClick(View view) {
                        detailDialog.cancel();
                    }
                }
                class DetailModListener implements View.OnClickListener{
                    private final Dialog detailDialog;
                    private final Dialog dialog;
                    private final int position;
                    public DetailModListener(Dialog d1,Dialog d2,int position){
                        this.detailDialog=d1;
                        this.dialog=d2;
                        this.position=position;
                    }
                    @Override
                    public void onClick(View v) {
                        // The detail dialog closes first. The rename layout is then reused as the
                        // note editor.
                        detailDialog.cancel();
                        final Dialog add = new Dialog(getActivity());
                        add.setContentView(R.layout.rename);
                        Window dialogWindow = dialog.getWindow();
                        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
                        lp.gravity = Gravity.BOTTOM;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.width = WindowManager.LayoutParams.FILL_PARENT;
                        add.getWindow().setAttributes(lp);
                        add.getWindow().setBackgroundDrawable(null);
                        add.show();
                        View layout=add.getWindow().findViewById(R.id.chooseLinear);
                        slide.slideToUp(layout);
                        dialog.cancel();
                        TextView view= add.getWindow().findViewById(R.id.renameTextView1);
                        view.setText("修改备注");
                        EditText e= add.getWindow().findViewById(R.id.renameEdit);
                        // Lets the note run over several lines.
                        e.setSingleLine(false);
                        String text;
                        // A summary of exactly "无" is shown as an empty field. Any other note, an
                        // empty one included, is shown as it is.
                        if(summary.equals("无")){
                            text = "";
                        }else{
                            text = summary;
                        }
                        e.setText(text);
                        e.setSelection(0,text.length());
                        showKeyboard(e);
                        //取消按钮
                        TextView cancel=add.getWindow().findViewById(R.id.renameC);
                        cancel.setOnClickListener(new ModCancelListener(add));
                        //确认按钮
                        TextView confirm=add.getWindow().findViewById(R.id.renameP);
                        confirm.setOnClickListener(new ModConfirmListener(e,position,add));
                        dialog.cancel();
                    }
                }
                class RenameConfirmListener implements View.OnClickListener{
                    private final int position;
                    private final EditText e;
                    private final Dialog di;
                    public RenameConfirmListener(int position, EditText e, Dialog add){
                        this.position=position;
                        this.e=e;
                        this.di=add;
                    }
                    @Override
                    public void onClick(View view) {
                        // f is the current file and to is the file the typed name would give.
                        // File.equals compares paths, so keeping the same name goes to renameTo
                        // rather than to the toast.
                        File f=new File(tool.ProjectFile+arr.get(position).getTitle()+".cpc");
                        File to=new File(tool.ProjectFile+e.getText().toString()+".cpc");
                        // Another file of the new name is never overwritten, only a toast is
                        // shown. The list is reloaded whatever renameTo returns, so it shows the
                        // name the file actually has.
                        if(to.exists()&&!to.equals(f)){
                            Toast.makeText(getActivity(),"文件已存在！",Toast.LENGTH_SHORT).show();
                        }else{
                            f.renameTo(to);
                        }
                        refresh();
                        di.cancel();
                    }
                }
            }
        }
    }

    /**
     * 帮助按钮的点击监听
     */
    class HelpClickListener implements View.OnClickListener {
        private ini iniHelper;
        private Object[] settings;

        @Override
        public void onClick(View view) {
            iniHelper = new  ini(getActivity());
            settings = iniHelper.getIni();
            // Same read-then-vibrate step as SettingClickListener, and then the help screen opens.
            if((boolean) settings[5]){
                Vibrator vibrator =(Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
            }
            startActivity(new Intent(getActivity(), help.class));
        }
    }
    /**
     * 关于按钮的点击监听
     */
    class AboutClickListener implements View.OnClickListener {
        private ini iniHelper;
        private Object[] settings;
        @Override
        public void onClick(View view) {
            iniHelper = new  ini(getActivity());
            settings = iniHelper.getIni();
            // Same read-then-vibrate step as SettingClickListener, and then the about screen
            // opens.
            if((boolean) settings[5]){
                Vibrator vibrator =(Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
            }
            startActivity(new Intent(getActivity(), about.class));
        }
    }

    /**
     * 打开num界面的按钮点击监听
     */
    class NumClickListener implements View.OnClickListener{
        private ini iniHelper;
        private Object[] settings;

        @Override
        public void onClick(View view) {
            iniHelper = new  ini(getActivity());
            settings = iniHelper.getIni();
            // Same read-then-vibrate step as SettingClickListener, and then the num screen opens.
            if((boolean) settings[5]){
                Vibrator vibrator =(Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
            }
            startActivity(new Intent(getActivity(), num.class));
        }
    }
    class Num2ClickListener implements  View.OnClickListener{
        private ini iniHelper;
        private Object[] settings;

        @Override
        public void onClick(View view) {
            iniHelper = new  ini(getActivity());
            settings = iniHelper.getIni();
            // Same read-then-vibrate step as SettingClickListener, and then the num2 screen opens.
            if((boolean) settings[5]){
                Vibrator vibrator =(Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
                vibrator.vibrate(30);
            }
            startActivity(new Intent(getActivity(), num2.class));
        }
    }
    /**
     * 所有的钢琴铃声的点击监听
     */
    @SuppressWarnings("all")
    class ItemClickListener implements AdapterView.OnItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
            // A tap opens the row's file in MainActivity with the same "code" and "name" extras as
            // the menu's open entry, so the full text and the note are passed.
            Bundle bundle = new Bundle();
            bundle.putString("code",
                    tool.ReadString(getActivity(), tool.ProjectFile + arr.get(index).getTitle() + ".cpc"));
            bundle.putString("name", arr.get(index).getTitle());
            Intent intent2 = new Intent();
            intent2.setClass(getActivity(), MainActivity.class);
            intent2.putExtras(bundle);
            startActivity(intent2);
        }
    }

    /**
     * 刷新铃声列表线程
     */
    class LoadFilesThread extends Thread{
        @Override
        public void run() {
            // The spinner is turned on first, so a load that did not start from a pull, such as
            // after a rename, still shows progress.
            handler.sendEmptyMessage(259);
            // arr is static and shared by every instance of this fragment, and the list shows it,
            // so the items are built in a list of their own and put in arr on the main thread.
            ArrayList<postItem> items = new ArrayList<postItem>();
            arrName = tool.ReadFileList(tool.ProjectFile);
            // An empty folder posts 0 to show the empty text; otherwise 256 shows the list before
            // any file is read. Either way 258 and then 257 follow, and a 257 with an empty list
            // clears arr.
            if (arrName.size() == 0) {
                handler.sendEmptyMessage(0);
            } else {
                handler.sendEmptyMessage(256);

                for (int i=0;i<arrName.size();i++) {
                    String title=(String) arrName.get(i);
                    String filePath=tool.ProjectFile+title+".cpc";
                    String code=tool.ReadString(getActivity(),filePath);
                    // 铃声100字以上字符串太长，需要截取
                    if (code.length()>100) {
                        // For example, a 150-character file keeps its first 100 characters plus
                        // "...", 103 in all. Text of 100 characters or fewer is kept whole.
                        code=code.substring(0,100)+"...";
                    }
                    File file = new File(filePath);
                    // lastModified returns 0 for a file that was removed after the listing. That
                    // value formats as the epoch in the device's time zone.
                    long date = file.lastModified();
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    String lastModified = format.format(date);
                    // The item holds the title, an empty second field, the shortened text and the
                    // formatted time. The long-press menu and the detail view read the title and
                    // time back from it.
                    postItem item = new postItem(title,"",code,lastModified);
                    items.add(item);
                }
            }
            handler.sendEmptyMessage(258);
            // Messages sent from one thread are handled in the order they were sent, so the
            // spinner stops just before the new items reach arr and the adapter.
            handler.obtainMessage(257, items).sendToTarget();
        }
    }
    /**
     * 根据消息切换列表显示、设置适配器以及刷新状态
     */
    class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes: 0 shows the empty text and 256 shows the list. 257 puts the loaded
            // items in arr and installs the adapter for it. 258 stops the refresh spinner and 259
            // starts it.
            switch (msg.what) {
                case 0:
                    listView.setVisibility(View.GONE);
                    empty.setVisibility(View.VISIBLE);
                    break;
                case 256:
                    listView.setVisibility(View.VISIBLE);
                    empty.setVisibility(View.GONE);
                    break;
                case 257:
                    // removeAll(arr) empties the list in place, so the static arr object stays the
                    // same. A new itemAdapter is created over it on every load.
                    arr.removeAll(arr);
                    arr.addAll((ArrayList<postItem>) msg.obj);
                    listView.setAdapter(new itemAdapter(arr,getActivity()));
                    break;
                case 258:
                    swipe.setRefreshing(false);
                    break;
                case 259:
                    swipe.setRefreshing(true);
                    break;
            }
        }
    }
    /**
     *自动弹出键盘
     *@param editText 要弹出键盘的EditText
     */
    public void showKeyboard(EditText editText){
        // Each call creates its own Timer. The task runs 500 ms later on that timer's thread,
        // after the dialog's show() has returned.
        Timer timer = new Timer();
        timer.schedule(new ShowKeyboardTask(editText),500);
    }

    class ShowKeyboardTask extends TimerTask {
        private final EditText editText;
        public ShowKeyboardTask(EditText editText){
            this.editText=editText;
        }
        @Override
        public void run() {
            // The TimerTask runs off the main thread, so the keyboard work is posted to the UI
            // thread. If the fragment is no longer attached to an activity, nothing happens.
            FragmentActivity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(new ShowKeyboardRunnable(editText));
            }
        }

        class ShowKeyboardRunnable implements Runnable {
            private final  EditText editText;
            ShowKeyboardRunnable(EditText editText){
                this.editText=editText;
            }
            @Override
            public void run() {
                // The field is made focusable and given focus before showSoftInput is asked for
                // it.
                editText.setFocusable(true);
                editText.setFocusableInTouchMode(true);
                editText.requestFocus();
                InputMethodManager inputManager =
                        (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(editText, 0);
            }
        }
    }
    /**
     * 刷新铃声列表
     */
    private void refresh(){
        // Each call starts a new loader thread. Calls close together run in parallel and each
        // posts its own messages; the last 257 handled decides what arr holds.
        new LoadFilesThread().start();
    }

    /**
     * The argument order differs: title comes first here but second in PublishThread's
     * constructor. context is the note and pianoKey is the code that passed the format check.
     */
    public void publish(String title,String context,String pianoKey){
        new PublishThread(context,title,pianoKey).start();
    }

    class PublishThread extends Thread{
        private final String context;
        private final String title;
        private final String pianoKey;
        private SharedPreferences preferences;

        PublishThread(String context, String title, String pianoKey) {
            this.context=context;
            this.title=title;
            this.pianoKey=pianoKey;
        }
        @Override
        public void run() {
            // The token stored under "token" in the "ini" preferences is sent with every publish.
            preferences=getActivity().getSharedPreferences("ini", Context.MODE_PRIVATE);
            String token=preferences.getString("token","");
            // The form fields are token, context (the note), title (the file name) and piano (the
            // code).
            FormBody.Builder builder=new FormBody.Builder();
            builder.add("token",token);
            builder.add("context",context);
            builder.add("title",title);
            builder.add("piano",pianoKey);
            OkHttpClient client=new OkHttpClient();
            Request request=new Request.Builder()
                    .url("https://publish-server.example/index.php/index/publish")
                    .post(builder.build())
                    .build();
            // enqueue returns at once. OkHttp calls the callback on its own worker thread, which
            // is why the results below are posted with runOnUiThread.
            client.newCall(request).enqueue(new PublishCallback());
        }
        class PublishCallback implements Callback {
            private int code = -1;
            private SharedPreferences preferences;
            @Override
            public void onFailure(Call call, IOException e) {
                // Nothing is shown once the user has left the page.
                FragmentActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new ConnectFailedRunnable());
                }
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read whole and parsed as JSON into Parent. Its msg is shown whatever
                // the HTTP status; an empty or non-JSON body, such as an error page, counts as a
                // failed connection.
                String responseText=response.body().string();
                // A null result is what turns an unparsable reply into the failure path below.
                // That path reuses onFailure, so the user sees the same toast and the loading
                // dialog is still dismissed.
                Parent result = Parent.read(responseText);
                FragmentActivity activity = getActivity();
                if (result == null) {
                    onFailure(call, new IOException(responseText));
                } else if (activity != null) {
                    activity.runOnUiThread(new PublishResultRunnable(result));
                }
            }
            class PublishResultRunnable implements Runnable {
                private final Parent res;
                public PublishResultRunnable(Parent res){
                    this.res=res;
                }
                @Override
                public void run() {
                    // Shows the server's msg for a long toast and then dismisses the loading
                    // dialog that PublishConfirmListener opened.
                    Toast.makeText(getActivity(), res.msg, Toast.LENGTH_LONG).show();
                    shapeLoadingDialog.dismiss();
                }
            }
            class ConnectFailedRunnable implements Runnable {
                @Override
                public void run() {
                    // Reached both when the call fails and when the reply cannot be parsed.
                    // Dismissing here means the loading dialog never stays open after a failure.
                    Toast.makeText(getActivity(), "连接服务器失败", Toast.LENGTH_SHORT).show();
                    shapeLoadingDialog.dismiss();
                }
            }
        }
    }
}
