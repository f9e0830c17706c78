/*
 * Login and registration screen with two panels that swap through a circular reveal, and forms
 * that post to a server through OkHttp. Registration needs a code mailed by SendMailUtil. The code
 * is kept in num and compared with the one the user types. A Handler counts time down once a
 * second to lock and relabel the request button. Both network callbacks parse the reply with
 * answer(). On code 0 they store the returned token in the "ini" preferences and finish the
 * activity. Each reply or failure shows a toast and dismisses the loading dialog held in
 * shapeLoadingDialog.
 */
package com.code.piano.pressed;

import adrt.ADRTLogCatReader;

import android.animation.Animator;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.code.piano.pressed.Json.Parent;
import com.mingle.widget.ShapeLoadingDialog;
import com.zmide.debug.mail.SendMailUtil;
import com.zmide.debug.view.WaveView;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private TextView toReg, toLogin, text;
    private Button getNum, LoginButton, RegButton;
    private Animator mCircularReveal1, mCircularReveal2;
    private EditText regPw, regMail, regUser, regVerCode, user, pw;
    /**
     * Register email, copied from the form only when a registration is submitted.
     */
    private String mail;

    /**
     * Code last mailed by SendMailUtil; it stays 0 until one is sent.
     */
    private int num;

    private ShapeLoadingDialog shapeLoadingDialog;

    private ImageView imageView;
     private WaveView waveView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
                             ADRTLogCatReader.onContext(this,"com.aide.red");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
       waveView=findViewById(R.id.wave_view);
        // Reads bgcolor from the theme set in BaseActivity. If the theme does not define it,
        // 0xFF303030 is used. The TypedArray must be recycled after the read.
        int[] attribute = new int[] { R.attr.bgcolor };
        TypedArray array = this.obtainStyledAttributes(attribute);
        int color = array.getColor(0, 0xFF303030);
        array.recycle();
        waveView.setColor(color);
              FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                waveView.setOnWaveAnimationListener(new WaveAnimationListener (params));
      initView();
      initListener();
      
       
    }
    
    class WaveAnimationListener implements WaveView.OnWaveAnimationListener {
        private final FrameLayout.LayoutParams params;

          WaveAnimationListener(FrameLayout.LayoutParams params) {

            this.params = params ;
        }

        @Override
        public void OnWaveAnimation(float y) {
            // The bottom margin tracks the wave height plus 2 px, truncated to an int: y = 37.8
            // gives a margin of 39.
            params.setMargins(0, 0, 0, (int) y + 2);

        }
    }

    @Override
    public void onClick(View view) {
        // Both panels are looked up on each click; only one is visible at a time.
        final LinearLayout regLin = findViewById(R.id.activityloginReg);
        final LinearLayout loginLin = findViewById(R.id.activityloginLogin);
        switch (view.getId()) {
            case R.id.activitylogin2reg:
                loginLin.setVisibility(View.GONE);
                regLin.setVisibility(View.VISIBLE);
                regLin.clearAnimation();
                // The reveal starts at the panel's x and y with radius hypot(left+right,
                // top+bottom). A panel spanning 0 to 1080 wide and 0 to 1920 tall gets a radius of
                // about 2203 px.
                mCircularReveal2 = ViewAnimationUtils.createCircularReveal(regLin, (int) regLin.getX(), (int) regLin.getY(), 0, (float) Math.hypot(regLin.getLeft() + regLin.getRight(), regLin.getTop() + regLin.getBottom())); //播放动画
                mCircularReveal2.setDuration(1000).start();
                break;

            case R.id.activitylogin2login:
                loginLin.setVisibility(View.VISIBLE);
                regLin.setVisibility(View.GONE);
                loginLin.clearAnimation();
                mCircularReveal1 = ViewAnimationUtils.createCircularReveal(loginLin, (int) loginLin.getX(), (int) loginLin.getY(), 0, (float) Math.hypot(loginLin.getLeft() + loginLin.getRight(), loginLin.getTop() + loginLin.getBottom())); //播放动画
                mCircularReveal1.setDuration(1000).start(); //设置动画时间
                break;
            case R.id.activitylogin:
             String   user2 = user.getText().toString();
              String  pw2 = pw.getText().toString();
                // Kept in a field because the network callbacks dismiss it later.
                shapeLoadingDialog = new ShapeLoadingDialog(this);
                shapeLoadingDialog.setLoadingText("");
                shapeLoadingDialog.show();

                login(user2, pw2);
                break;
            case R.id.activityloginGetNum:
                // The button label holds the cooldown state. Only the exact idle text allows a new
                // code; during the countdown the label shows the seconds left.
                if (getNum.getText().equals("获取验证码")) {
                    String mail2 = regMail.getText().toString();

                    if (isEmail(mail2)) {
                        // time is reset before the first message, so the countdown label appears
                        // at once.
                        num = SendMailUtil.getNum();
                        SendMailUtil.send(mail2, num);
                        time = 60;
                        handler.sendEmptyMessage(0);

                    } else {
                        Toast.makeText(this, "邮箱格式不正确", Toast.LENGTH_SHORT).show();
                    }

                } else {
                    toast("请等待" + getNum.getText());

                }
                break;
            case R.id.activityreg:
                // The num != 0 check stops a typed "0" from matching before any code has been
                // mailed.
                if (num != 0 && regVerCode.getText().toString().equals(num + "")) {
                    // These locals shadow the user and pw fields.
                    String user = regUser.getText().toString();
                    mail = regMail.getText().toString();
                    String pw = regPw.getText().toString();
                    shapeLoadingDialog = new ShapeLoadingDialog(this);
                    shapeLoadingDialog.setLoadingText("");
                    shapeLoadingDialog.show();

                    reg(user, mail, pw);
                } else {
                    toast("验证码错误");
                }
                break;
        }
    }


    public void initView() {
        //注册界面
        regUser = findViewById(R.id.activityRegUser);
        regVerCode = findViewById(R.id.regVerCode);
        regPw = findViewById(R.id.regPassword);
        //view
        toReg = findViewById(R.id.activitylogin2reg);
        toLogin = findViewById(R.id.activitylogin2login);
        getNum = findViewById(R.id.activityloginGetNum);
        regMail = findViewById(R.id.activityRegMail);
        //登陆界面 
        user = findViewById(R.id.loginUser);
        pw = findViewById(R.id.loginPw);
        LoginButton = findViewById(R.id.activitylogin);
        RegButton = findViewById(R.id.activityreg);
        // onCreate also calls initListener. Each setOnClickListener call replaces the previous
        // listener, so the second call changes nothing.
        initListener();

    }

    private void initListener() {
        toLogin.setOnClickListener(this);
        toReg.setOnClickListener(this);
        getNum.setOnClickListener(this);
        LoginButton.setOnClickListener(this);
        RegButton.setOnClickListener(this);
    }

    private void login(String user, String pw) {
        new LoginThread(user, pw).start();

    }

    private void reg(String user, String mail, String pw) {
        new RegisterThread(user, mail, pw).start();

    }

    /**
     * 验证邮箱是否合理
     *
     * @param email
     * @return
     */

    public static boolean isEmail(String email) {
        // Null and empty input are rejected before the regex runs.
        if (null == email || "".equals(email)) {
            return false;
        }
        Pattern p = Pattern.compile("^[a-zA-Z0-9_-]+@[a-zA-Z0-9_-]+(.[a-zA-Z0-9_-]+)+$"); //正则表达式
        Matcher m = p.matcher(email);
        return m.matches();

    }

    /**
     * Seconds left in the cooldown; onClick and CountdownHandler both use it on the main thread.
     */
    int time = 60;
    /**
     * Created during construction on the main thread, so its messages run there and may update
     * views.
     */
    Handler handler = new CountdownHandler();

    /** The answer to a login or register, or null when it is not JSON or a success without a token. */
    private static Parent answer(String body) {
        Parent parent = Parent.read(body);
        // Only a code-0 reply must carry a token. A reply with a nonzero code passes with its msg,
        // so the server's error text reaches the user.
        if (parent == null || parent.code == 0 && (parent.data == null || parent.data.get("token") == null)) {
            return null;
        }
        return parent;
    }

    private class LoginThread extends Thread {
        private final String username;
        private final String password;

        private LoginThread(String username, String password) {
            this.username = username;
            this.password = password;

        }

        @Override
        public void run() {
            FormBody.Builder mBuilder = new FormBody.Builder();
            mBuilder.add("user", username);
            mBuilder.add("pw", password);
            // enqueue hands the call to OkHttp's own threads, so this thread ends almost at once
            // and the callback runs off the UI thread.
            new OkHttpClient()
                    .newCall(new Request.Builder()
                            .url("https://api.example/index.php/index/login")
                            .post(mBuilder.build())
                            .build())
                    .enqueue(new LoginCallback());
        }

        private class LoginCallback implements okhttp3.Callback {
            private SharedPreferences sp;
            private int code = -1;


            @Override
            public void onFailure(Call call, IOException e) {

                runOnUiThread(new LoginFailedRunnable());
            }
            private class LoginDismissRunnable implements Runnable {

                @Override
                public void run() {
                    shapeLoadingDialog.dismiss();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body once, and the result is reused for the failure
                // message.
                String responseBody = response.body().string();
                
                Parent parent = answer(responseBody);
                if (parent == null) {
                    // A reply that can't be parsed, or has no token, goes through the failure
                    // path, which shows the connection error and dismisses the dialog.
                    onFailure(call, new IOException(responseBody));
                    return;
                }
                switch (parent.code) {
                    case 0:
                        sp = getSharedPreferences("ini", MODE_PRIVATE);
                        // commit writes the token synchronously on this callback thread before
                        // finish closes the screen.
                        sp.edit().putString("token", parent.data.get("token").toString()).commit();
                        finish();
                        break;
                }
                // Shown for every parsed reply, success or not; toast posts to the UI thread by
                // itself.
                toast(parent.msg);
                // The dialog is dismissed on the UI thread.
                runOnUiThread(new LoginDismissRunnable());

            }

            private class LoginFailedRunnable implements Runnable {

                @Override
                public void run() {
                    toast("连接服务器失败");
                    shapeLoadingDialog.dismiss();

                }
            }
        }
    }


    private class RegisterThread extends Thread {
        private final String username;
        private final String email;
        private final String password;

        private RegisterThread(String username, String email, String password) {
            this.username = username;
            this.email = email;
            this.password = password;
        }

        @Override
        public void run() {
            // Same form as login plus the email; only the server route differs.
            FormBody.Builder mBuilder = new FormBody.Builder();
            mBuilder.add("user", username);
            mBuilder.add("email", email);
            mBuilder.add("pw", password);

            new OkHttpClient()
                    .newCall(new Request.Builder()
                            .url("https://api.example/index.php/index/register")
                            .post(mBuilder.build())
                            .build())
                    .enqueue(new RegisterCallback());
        }

        private class RegisterCallback implements okhttp3.Callback {
            private SharedPreferences sp;
            private int code = -1;


            @Override
            public void onFailure(Call call, IOException e) {
                runOnUiThread(new RegisterFailedRunnable());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String responseBody = response.body().string();

                // Same parsing and token handling as the login callback: code 0 stores the token
                // and finishes, and any parsed reply toasts its msg.
                Parent parent = answer(responseBody);
                if (parent == null) {
                    onFailure(call, new IOException(responseBody));
                    return;
                }
                switch (parent.code) {
                    case 0:
                        sp = getSharedPreferences("ini", MODE_PRIVATE);
                        sp.edit().putString("token", parent.data.get("token").toString()).commit();
                        finish();
                        break;
                }
                toast(parent.msg);
                runOnUiThread(new RegisterDismissRunnable());
            }

            private class RegisterFailedRunnable implements Runnable {

                @Override
                public void run() {
                    toast("连接服务器失败");
                    shapeLoadingDialog.dismiss();
                }
            }

            private class RegisterDismissRunnable implements Runnable {

                @Override
                public void run() {
                    shapeLoadingDialog.dismiss();
                }
            }
        }
    }

    /**
     * Each message shows the seconds left, decrements time and posts another message after 1000
     * ms. Starting from 60, the labels run from 60 down to 1. The 61st message restores the idle
     * label and stops the loop.
     */
    private class CountdownHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The same button as getNum, fetched again by id.
            text = findViewById(R.id.activityloginGetNum);
            if (time > 0) {

                text.setText(time-- + "s后重新获取");
                // The message code is ignored; only time drives the loop.
                handler.sendEmptyMessageDelayed(100, 1000);
            } else {
                text.setText("获取验证码");
            }
        }
    }

}
