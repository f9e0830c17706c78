package com.code.piano.pressed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.animation.Animation;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.code.piano.pressed.Json.Parent;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;

/** What a user does and sees, for the tests and the start: answers, waits, reads the screen. */
public final class Ui {
    static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

    private Ui() {
    }

    /** Something a user does that may throw. */
    public interface Action {
        void run() throws Exception;
    }

    /** Answers the permission dialog that activity opened, as the user would. */
    public static void answerPermissions(Activity activity, boolean grant) {
        idle();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        String[] names = request.intent.getStringArrayExtra(NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (grant) {
            shadowOf(activity.getApplication()).grantPermissions(names);
        }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(NAMES, names).putExtra(RESULTS, results));
        idle();
    }

    /** Runs what is due on the main thread. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's own threads and the main thread run until done holds, for at most 10 s. */
    public static boolean waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        return false;
    }

    /** Opens the tabbed home as SplashActivity does and waits for its pages. */
    public static main2 openHome() {
        main2 home = Robolectric.buildActivity(main2.class).setup().get();
        waitFor(() -> ready(home));
        return home;
    }

    /** Whether home shows its pages and its files page has listed the song folder. */
    public static boolean ready(main2 home) {
        ViewPager pager = home.findViewById(R.id.viewPager);
        return pager.getAdapter() != null && ((ListView) page(home, 0).findViewById(R.id.f1List)).getAdapter() != null;
    }

    /** The view of page index (0 files, 1 forum, 2 me) of home. */
    public static View page(main2 home, int index) {
        ViewPager pager = home.findViewById(R.id.viewPager);
        return ((Fragment) pager.getAdapter().instantiateItem(pager, index)).getView();
    }

    /** The app's song folder, emptied. */
    public static File songs() {
        File dir = new File(tool.ProjectFile);
        tool.delete(tool.ProjectFile);
        dir.mkdirs();
        return dir;
    }

    /** Writes a song file as the app keeps it. */
    public static File song(String name, String text) throws IOException {
        tool.writeFile(text, tool.ProjectFile + name + ".cpc");
        return new File(tool.ProjectFile + name + ".cpc");
    }

    /** Drags the finger from (x, y) by (dx, dy) over view, in ten moves, and lifts it. */
    public static void drag(View view, float x, float y, float dx, float dy) {
        long start = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + i * 20, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + 400, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /** Presses view, calls between while it is down, and lifts the finger. */
    public static void press(View view, Runnable between) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        between.run();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Taps view with a finger. */
    public static void tap(View view) {
        press(view, () -> { });
    }

    /**
     * Pulls a SwipeRefreshLayout down to refresh it. The layout tells its listener when its
     * spinner's view animation ends, and Robolectric runs no view animation, so that end is
     * signalled here.
     */
    public static void pull(View swipeRefreshLayout) throws ReflectiveOperationException {
        drag(swipeRefreshLayout, 100, 50, 0, 600);
        Field spinnerEnd = SwipeRefreshLayout.class.getDeclaredField("mRefreshListener");
        spinnerEnd.setAccessible(true);
        ((Animation.AnimationListener) spinnerEnd.get(swipeRefreshLayout)).onAnimationEnd(null);
    }

    /** Picks label in the menu of the latest dialog, as a tap on it would. */
    public static void choose(String label) {
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.dialogListView1);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i).toString().equals(label)) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** Taps the view id of the latest dialog. */
    public static void tapInDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
    }

    /** Posts a form to the app's server, as the app does, and reads the answer as the app does. */
    public static Parent call(String action, String... form) throws IOException {
        FormBody.Builder body = new FormBody.Builder();
        for (int i = 0; i < form.length; i += 2) {
            body.add(form[i], form[i + 1]);
        }
        Request request = new Request.Builder().url("http://api.example/index.php/index/" + action).post(body.build()).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            return new Gson().fromJson(response.body().string(), Parent.class);
        }
    }

    /** The app's settings, as ini reads them. */
    public static SharedPreferences ini() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("ini", 0);
    }

    /** The raw sounds of the symbols 0 to 9, * and #, in that order. */
    private static final int[] SOUNDS = {R.raw.phone_key_pressed_piano_0, R.raw.phone_key_pressed_piano_1,
            R.raw.phone_key_pressed_piano_2, R.raw.phone_key_pressed_piano_3, R.raw.phone_key_pressed_piano_4,
            R.raw.phone_key_pressed_piano_5, R.raw.phone_key_pressed_piano_6, R.raw.phone_key_pressed_piano_7,
            R.raw.phone_key_pressed_piano_8, R.raw.phone_key_pressed_piano_9, R.raw.phone_key_pressed_piano_10,
            R.raw.phone_key_pressed_piano_11};

    /** How often the app played symbol's sound; read it when nothing plays. */
    public static int played(char symbol) {
        int index = symbol == '*' ? 10 : symbol == '#' ? 11 : symbol - '0';
        return shadowOf(SoundPlayUtils.mSoundPlayer).getResourcePlaybacks(SOUNDS[index]).size();
    }

    /** Registers user on the server and stores its token as LoginActivity does. */
    public static String logIn(String user) throws IOException {
        String token = call("register", "user", user, "email", user + "@example.com", "pw", "secret").data.get("token");
        ini().edit().putString("token", token).commit();
        return token;
    }

    /** The text of every shown TextView under view, one per line. */
    public static String text(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }
}
