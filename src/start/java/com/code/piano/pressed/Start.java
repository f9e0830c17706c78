package com.code.piano.pressed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import forum.ForumServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app under Robolectric as a user would: launches the manifest's launcher activity,
 * grants what its permission dialog asks, follows it to the tabbed home and prints what each of
 * the three pages shows, with the forum server's replacement and GreenMail, its mail server, up.
 * Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static final int[] TABS = {R.id.toolbarSearch, R.id.toolbarHome, R.id.toolbarMe};
    private static final String[] NAMES = {"files", "forum", "me"};

    @Test
    public void start() throws Exception {
        ForumServer server = ForumServer.start();
        GreenMail mail = new GreenMail(new ServerSetup(3025, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        Ui.answerPermissions(splash, true);
        main2 home = (main2) launch(shadowOf(splash).getNextStartedActivity());
        Ui.waitFor(() -> Ui.ready(home));
        for (int i = 0; i < TABS.length; i++) {
            home.findViewById(TABS[i]).performClick();
            View page = Ui.page(home, i);
            Ui.waitFor(() -> !Ui.text(page).isEmpty() && !busy(page));
            System.out.println("== " + NAMES[i] + " page ==\n" + Ui.text(page));
        }
        mail.stop();
        server.stop();
    }

    /** Starts the activity that intent names and shows it. */
    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** A page is busy while a spinner shows. */
    private static boolean busy(View page) {
        for (int id : new int[] {R.id.homeProgressBar, R.id.meProgressBar}) {
            View spinner = page.findViewById(id);
            if (spinner != null && spinner.getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }
}
