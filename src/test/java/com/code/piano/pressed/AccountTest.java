/*
 * Runs the login screen and the me page under Robolectric against a local ForumServer and a
 * GreenMail SMTP server. Accounts and posts are made either through the Ui.call API or by typing
 * into LoginActivity. Results are checked through toasts, page text, the token stored in Ui.ini()
 * and the server's "me" answer. mailedCode joins the mailed verification code to registration, and
 * one test stops the forum server and lets a Gateway take its place.
 */
package com.code.piano.pressed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import forum.ForumServer;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The me page, login and register. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private ForumServer server;
    private GreenMail mail;

    /**
     * Both servers are started before each test and stopped after it, so none is left running into
     * the next one.
     */
    @Before
    public void up() throws Exception {
        server = ForumServer.start();
        mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
    }

    @After
    public void down() {
        mail.stop();
        server.stop();
    }

    /**
     * Sets the field's text directly, without any key events.
     */
    private static void type(LoginActivity login, int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    @Test
    public void withoutLoginMePageAsksToLogIn() {
        main2 home = Ui.openHome();
        View me = Ui.page(home, 2);
        assertTrue(Ui.waitFor(() -> Ui.text(me).contains("请先登录")));
        // Without a token, tapping the me page's prompt must start LoginActivity.
        me.findViewById(R.id.meRefreshText).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loggedInMePageShowsProfile() throws Exception {
        String token = Ui.logIn("ann");
        for (int i = 0; i < 6; i++) {
            Ui.call("publish", "token", token, "title", "Song " + i, "context", "", "piano", "1");
        }
        main2 home = Ui.openHome();
        View me = Ui.page(home, 2);
        assertTrue(Ui.waitFor(() -> Ui.text(me).contains("ann")));
        // 6 posts give 120 exp: level 2, 20 of its 200
        String shown = Ui.text(me);
        // The same numbers come out of Lv: getLv(120) spends 100 on level 1 and stops at level 2
        // because 20 < 200, and getRest gives 120 − 100·2·1/2 = 20.
        assertTrue(shown, shown.contains("Lv.2") && shown.contains("20/200"));
        ProgressBar exp = me.findViewById(R.id.meExp);
        assertEquals(200, exp.getMax());
        assertEquals(20, exp.getProgress());
        assertEquals("6", ((TextView) me.findViewById(R.id.mePost)).getText().toString());
        assertEquals("0", ((TextView) me.findViewById(R.id.meFans)).getText().toString());
        // With no picture of its own the account shows default_head.
        assertEquals(R.drawable.default_head, shadowOf(((ImageView) me.findViewById(R.id.me2Head)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void expiredLoginOpensLogin() {
        // A token the server does not know makes the home screen show the expiry toast and open
        // the login screen.
        Ui.ini().edit().putString("token", "expired").commit();
        main2 home = Ui.openHome();
        assertTrue(Ui.waitFor(() -> "身份验证过期，请重新登录".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginStoresTokenOrShowsServerMessage() throws Exception {
        // The account is created through the API, so only login goes through the screen.
        Ui.call("register", "user", "ann", "email", "ann@example.com", "pw", "secret");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.loginUser, "ann");
        type(login, R.id.loginPw, "wrong");
        login.findViewById(R.id.activitylogin).performClick();
        assertTrue(Ui.waitFor(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast())));
        // A failed login must leave the screen open so the user can try again.
        assertFalse(login.isFinishing());
        type(login, R.id.loginPw, "secret");
        login.findViewById(R.id.activitylogin).performClick();
        assertTrue(Ui.waitFor(login::isFinishing));
        assertTrue(Ui.waitFor(() -> "登录成功".equals(ShadowToast.getTextOfLatestToast())));
        String token = Ui.ini().getString("token", "");
        // Answer code 0 from "me" shows that the saved token is one the server accepts.
        assertEquals(0, Ui.call("me", "token", token).code);
    }

    /** Asks for a code for ann@example.com and reads it from the mail, a second after the ask. */
    private String mailedCode(LoginActivity login) throws Exception {
        type(login, R.id.activityRegMail, "ann@example.com");
        login.findViewById(R.id.activityloginGetNum).performClick();
        // Idling lets the click handler start the countdown, which shows 60s straight away.
        Ui.idle();
        assertEquals("60s后重新获取", ((Button) login.findViewById(R.id.activityloginGetNum)).getText().toString());
        // Advancing the main looper one second ticks the countdown once, which is why
        // registerWithMailedCode then sees 59s.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(mail.waitForIncomingEmail(10_000, 1));
        // The first run of six digits in the plain-text body is taken as the code. The cast
        // assumes the mail body is a single String.
        Matcher code = Pattern.compile("\\d{6}").matcher((String) mail.getReceivedMessages()[0].getContent());
        assertTrue(code.find());
        return code.group();
    }

    @Test
    public void brokenServerAnswerEndsLoginAndRegister() throws Exception {
        // From here on, the app's requests meet the Gateway built next instead of the forum
        // server.
        server.stop();
        Gateway gateway = Gateway.bad(false);
        try {
            LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            type(login, R.id.loginUser, "ann");
            type(login, R.id.loginPw, "secret");
            login.findViewById(R.id.activitylogin).performClick();
            assertTrue(Ui.waitFor(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast())));
            // The progress dialog shown during the request must be closed once it fails.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());

            type(login, R.id.activityRegUser, "ann");
            type(login, R.id.regPassword, "secret");
            type(login, R.id.regVerCode, mailedCode(login));
            // The login failure left the same toast text behind. Clearing it keeps that old toast
            // from satisfying the wait for the register failure.
            ShadowToast.reset();
            login.findViewById(R.id.activityreg).performClick();
            assertTrue(Ui.waitFor(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast())));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            assertFalse(login.isFinishing());
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void registerWithMailedCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.activitylogin2reg).performClick();
        assertEquals(View.VISIBLE, login.findViewById(R.id.activityloginReg).getVisibility());
        Button getNum = login.findViewById(R.id.activityloginGetNum);
        type(login, R.id.activityRegUser, "ann");
        type(login, R.id.regPassword, "secret");
        // A code typed before any mail was asked for is refused.
        type(login, R.id.regVerCode, "0");
        login.findViewById(R.id.activityreg).performClick();
        Ui.idle();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());
        type(login, R.id.activityRegMail, "not an address");
        getNum.performClick();
        // An address that fails the format check is refused at once, with no idling and no mail
        // sent.
        assertEquals("邮箱格式不正确", ShadowToast.getTextOfLatestToast());

        String code = mailedCode(login);
        assertEquals("59s后重新获取", getNum.getText().toString());
        assertEquals("ann@example.com", mail.getReceivedMessages()[0].getAllRecipients()[0].toString());

        // Once a real code has been sent, a different code is still refused.
        type(login, R.id.regVerCode, "1");
        login.findViewById(R.id.activityreg).performClick();
        Ui.idle();
        assertEquals("验证码错误", ShadowToast.getTextOfLatestToast());

        type(login, R.id.regVerCode, code);
        login.findViewById(R.id.activityreg).performClick();
        assertTrue(Ui.waitFor(login::isFinishing));
        assertTrue(Ui.waitFor(() -> "注册成功".equals(ShadowToast.getTextOfLatestToast())));
        // A successful registration also logs in: the stored token must be accepted by "me".
        assertEquals(0, Ui.call("me", "token", Ui.ini().getString("token", "")).code);
    }
}
