/*
 * Shows the signed-in user's profile page. onCreateView wires the click handlers, reads the saved
 * theme to label the theme row, and starts a background thread that posts the stored token to the
 * server. The OkHttp callback runs off the UI thread and hands each result to the activity's UI
 * thread through small Runnables. A success fills in the nickname, level, experience bar, counts
 * and avatar. Code 104 opens the login screen, and any other reply or a failed or unreadable
 * response shows a retry message. Choosing a theme stores it in shared preferences under "theme"
 * and can recreate the activity.
 */
package com.code.piano.pressed.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.code.piano.pressed.Json.Parent;
import com.code.piano.pressed.LoginActivity;
import com.code.piano.pressed.R;
import com.code.piano.pressed.animation.slide;
import com.code.piano.pressed.ini;
import com.code.piano.pressed.setting;
import com.code.piano.pressed.tools.Lv;
import com.zmide.debug.tool.GlideCircle;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * "我"页面
 */
public class MeFrag extends Fragment implements View.OnClickListener {
    /**
     * These views are looked up once in onCreateView and are later updated by the Runnables that
     * the network callback posts to the UI thread.
     */
    private TextView meLv, themeText, refreshText, name, expNum, follow, fans, post;
    private ImageView HeadImg;
    private LinearLayout normal;
    private ProgressBar loading, exps;
    private SwipeRefreshLayout swipe;
    /**
     * Reassigned from the activity each time a refresh thread runs or a theme is chosen; the
     * callback class declares its own sp that hides this field.
     */
    private SharedPreferences sp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View me = inflater.inflate(R.layout.me, container, false);
        // 单击事件监听
        me.findViewById(R.id.me2Focus).setOnClickListener(this);
        me.findViewById(R.id.me2Follow).setOnClickListener(this);
        me.findViewById(R.id.meVip).setOnClickListener(this);
        me.findViewById(R.id.me2Post).setOnClickListener(this);
        // The mark, history and message rows are hidden, so they can never reach the default
        // "later version" toast in onClick.
        me.findViewById(R.id.meMark).setVisibility(View.GONE);
        me.findViewById(R.id.meHistory).setVisibility(View.GONE);
        me.findViewById(R.id.meMessage).setVisibility(View.GONE);
        me.findViewById(R.id.meNight).setOnClickListener(this);
        me.findViewById(R.id.meSetting).setOnClickListener(this);
        // 控件初始化
        themeText = me.findViewById(R.id.meTheme);
        refreshText = me.findViewById(R.id.meRefreshText);
        loading = me.findViewById(R.id.meProgressBar);
        swipe = me.findViewById(R.id.meSwipeRefreshLayout);
        normal = me.findViewById(R.id.meNormal);
        HeadImg = me.findViewById(R.id.me2Head);
        name = me.findViewById(R.id.meName);
        exps = me.findViewById(R.id.meExp);
        expNum = me.findViewById(R.id.meExpNum);
        meLv = me.findViewById(R.id.me2lv);
        follow = me.findViewById(R.id.meFollow);
        fans = me.findViewById(R.id.meFans);
        post = me.findViewById(R.id.mePost);
        // Index 13 of the ini array is cast to a String: "1" labels the row day mode, "0" labels
        // it night mode, and any other value falls through to auto mode.
        String savedTheme = (String) new ini(getActivity()).getIni()[13];// 获取主题
        if (savedTheme.equals("1")) {
            themeText.setText("日间模式");
        } else {
            if (savedTheme.equals("0")) {
                themeText.setText("夜间模式");
            } else {
                themeText.setText("自动模式");
            }
        }
        // The first request starts right away, so the page loads without waiting for a pull
        // gesture.
        initSwipe();
        refresh();
        return me;
    }

    private void initSwipe() {
        // 初始化swipe参数
        swipe.setColorSchemeResources(R.color.blue, R.color.pink, R.color.violet);
        swipe.setOnRefreshListener(new SwipeRefreshListener());//设置下拉刷新监听器
        refreshText.setOnClickListener(new LoginOrRefreshClickListener());// 登录或重试登录
    }

    private class SwipeRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
        @Override
        public void onRefresh() {
            // Starts a request only when the layout reports that a refresh is in progress.
            if (swipe.isRefreshing()) refresh();
        }
    }

    private class LoginOrRefreshClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // The error text decides the action: the login prompt set by ErrorMessageRunnable
            // opens the login screen, and every other message, which carries the retry suffix,
            // reloads the page.
            String reload=((TextView) view).getText().toString();
            if(reload.contains("请先登录")){
                startActivity(new Intent(getActivity(), LoginActivity.class));// 直接跳转登录页面
            }else{
                loading();// 重新加载
            }
        }
    }

    /**
     * The request is started first and the views are switched afterwards; any result is posted
     * back to the UI queue, so the spinner is shown before that result is applied.
     */
    private void loading() {
        refresh();// 重试
        refreshText.setVisibility(View.GONE);
        normal.setVisibility(View.GONE);
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * 处理 meSwipeRefreshLayout 下拉刷新事件
     */
    public void refresh() {
        // Each call starts a new thread and nothing merges overlapping calls, so several requests
        // can be in flight and their results are applied in the order they arrive.
        new MeInfoThread().start();
    }

    /**
     * "我"界面的单击事件
     *
     * @param view 点了哪个？
     */
    @Override
    public void onClick(View view) {
        // Only the setting and night mode rows have real actions; focus, follow, VIP and post fall
        // through to the default toast.
        switch (view.getId()) {
            case R.id.meSetting:
                // 设置
                startActivity(new Intent(getActivity(), setting.class));
                break;
            case R.id.meNight://夜间模式
                // The dialog is anchored to the bottom, fills the width and takes its content's
                // height, and its window background is removed.
                final Dialog dialog = new Dialog(getActivity());
                dialog.setContentView(R.layout.dialog);
                WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
                params.gravity = Gravity.BOTTOM;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.width = ViewGroup.LayoutParams.FILL_PARENT;
                dialog.getWindow().setAttributes(params);
                TextView t = dialog.getWindow().findViewById(R.id.dialogName);
                t.setText("主题模式");
                dialog.getWindow().setBackgroundDrawable(null);//可选对话框背景色透明
                dialog.show();
                slide.slideToUp(dialog.getWindow().findViewById(R.id.dialogLinearLayout1));
                ListView dialogListView1 = dialog.getWindow().findViewById(R.id.dialogListView1);
                // 适配器
                ArrayAdapter<CharSequence> arrayAdapter = ArrayAdapter.
                        createFromResource(getActivity(), R.array.choose2,
                                android.R.layout.simple_list_item_1);
                dialogListView1.setAdapter(arrayAdapter);
                // The listener receives the dialog so it can close it once a theme is picked.
                dialogListView1.setOnItemClickListener(new ThemeItemClickListener(dialog));
                break;
            default:
                // 在这里处理未开放的控件
                Toast.makeText(view.getContext(), "后续版本开放", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Maps the picked label to a stored value: auto becomes "", day becomes "1" and night becomes
     * "0". These are the same values that onCreateView reads to label the row.
     */
    class ThemeItemClickListener implements AdapterView.OnItemClickListener{
        private final Dialog dialog;

        ThemeItemClickListener(Dialog dialog){
            this.dialog=dialog;
        }

        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            dialog.cancel();
            String value = adapterView.getItemAtPosition(i).toString();
            // A label that matches none of the three leaves the value empty, which is stored the
            // same way as auto.
            String theme = "";
            if (value.equals("自动模式")) {
                theme = "";
            } else if (value.equals("日间模式")) {
                theme = "1";
            } else if (value.equals("夜间模式")) {
                theme = "0";
            }
            sp = getActivity().getSharedPreferences("ini", Context.MODE_PRIVATE);
            // commit() writes synchronously, so the new value is stored before recreate() rebuilds
            // the activity.
            sp.edit().putString("theme", theme).commit();
            if (!value.equals(themeText.getText())) getActivity().recreate();
        }
    }

    /**
     * 处理 meSwipeRefreshLayout 下拉刷新
     * 发起网络请求
     */
    class MeInfoThread extends Thread {
        @Override
        public void run() {
            // 网络请求部分实现
            FormBody.Builder formBody = new FormBody.Builder();
            sp = getActivity().getSharedPreferences("ini", Context.MODE_PRIVATE);
            // If no token is saved, an empty string is sent, and the server's reply code decides
            // what the page shows.
            formBody.add("token", sp.getString("token", ""));
            // enqueue runs the call on OkHttp's own threads, so this thread ends right after
            // queueing, and the callback methods run off the UI thread.
            new OkHttpClient().newCall(new Request.Builder()
                    .url("https://api.example/index.php/index/me")
                    .post(formBody.build())
                    .build()).enqueue(new MeInfoCallback());
        }

        class MeInfoCallback implements Callback {
            private int code = -1;
            private SharedPreferences sp;

            @Override
            public void onFailure(Call call, IOException e) {
                // Every transport failure shows the same message; the exception itself is not
                // shown.
                error("服务器连接失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Parent res = Parent.read(response.body().string());
                // 空的或非JSON的回复(如错误页)按连接失败处理; 页面已离开时不再更新
                FragmentActivity activity = getActivity();
                if (res == null || activity == null) {
                    // Passes a null exception, which onFailure never reads.
                    onFailure(call, null);
                    return;
                }
                switch (res.code) {
                    case 0: // 请求成功
                        activity.runOnUiThread(new UpdateMeViewRunnable(res));
                        break;
                    case 104: // 登录信息过期
                        activity.runOnUiThread(new LoginExpiredRunnable());
                        break;
                    default: // 其他消息返回
                        // error() checks the activity and posts to the UI thread itself, so it is
                        // called directly here.
                        error(res.msg);
                        break;
                }
            }

            /**
             * 更新"我"界面视图
             */
            class UpdateMeViewRunnable implements Runnable {
                private final Parent res;

                UpdateMeViewRunnable(Parent res) {
                    this.res = res;
                }

                @Override
                public void run() {
                    //更新NORMAL界面信息
                    normal();
                    swipe.setRefreshing(false);
                    // 设置数据：昵称姓名
                    name.setText(res.data.get("nickname"));
                    // The exp value must be an integer string. The level, the bar maximum and the
                    // progress within the level are all derived from this one total by Lv.
                    int exp = Integer.parseInt(res.data.get("exp"));
                    int max = Lv.getMax(exp);
                    int rest = Lv.getRest(exp);
                    int lv = Lv.getLv(exp);
                    meLv.setText("Lv." + lv);
                    //设置进度条总数和进度
                    exps.setMax(max);
                    exps.setProgress(rest);
                    //设置经验值
                    expNum.setText(rest + "/" + max);
                    follow.setText(res.data.get("follow"));
                    fans.setText(res.data.get("fan"));
                    post.setText(res.data.get("thread"));
                    //加载头像
                    String url = res.data.get("head");
                    // "default.png" uses the bundled default head image. Any other value is loaded
                    // as an image address through Glide with the GlideCircle transform.
                    if (url.equals("default.png")) {
                        HeadImg.setImageResource(R.drawable.default_head);
                    } else {
                        Glide.with(getActivity()).load(url).transform(new GlideCircle(getActivity())).into(HeadImg);
                    }
                }
            }

            /**
             * 返回码为 [104] 表示登录信息过期,需要重新验证身份
             */
            class LoginExpiredRunnable implements Runnable {
                @Override
                public void run() {
                    // Only opens the login screen and shows a long toast; the page layouts are not
                    // switched here.
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                    Toast.makeText(getActivity(), "身份验证过期，请重新登录", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    class ErrorMessageRunnable implements Runnable {
        private final String error;

        ErrorMessageRunnable(String error) {
            this.error = error;
        }

        @Override
        public void run() {
            swipe.setRefreshing(false);
            // 结束下拉刷新
            refreshText.setVisibility(View.VISIBLE);
            // 显示错误提示
            if (!error.equals("请先登录")) {
                refreshText.setText(error + "，点我重试");
            } else {
                refreshText.setText(error);
            }
            // After an error, only the error text stays visible; both the normal layout and the
            // spinner are hidden.
            normal.setVisibility(View.GONE);
            loading.setVisibility(View.GONE);
        }
    }

    /**
     * 在界面上显示错误信息
     */
    public void error(String error) {
        // The callback can finish after the fragment has left its activity, in which case
        // getActivity() is null and nothing is shown.
        FragmentActivity activity = getActivity();
        if (activity != null) {// 页面已离开时不再显示
            activity.runOnUiThread(new ErrorMessageRunnable(error));
        }
    }

    /**
     * This is the success state, the counterpart of loading() and ErrorMessageRunnable: only the
     * normal layout stays visible.
     */
    private void normal() {
        // 返回正常状态
        refreshText.setVisibility(View.GONE);
        normal.setVisibility(View.VISIBLE);
        loading.setVisibility(View.GONE);
    }
}
