/*
 * Checks screens outside the player: the home tabs and their tinted icons, swipe back on the help
 * screen, the help and about texts, the donation screen's link out to Alipay, and the legacy
 * home's storage request. Each test builds its own activities under Robolectric and reads views,
 * started intents, toasts and permission requests directly.
 */
package com.code.piano.pressed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Tabs, swipe back, help, about, donation and the legacy home. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void tabsSwitchPagesAndTintSelectedIcon() {
        main2 home = Ui.openHome();
        ViewPager pager = home.findViewById(R.id.viewPager);
        // anti tints the unselected icons and color1 the selected one. PorterDuffColorFilter
        // compares by colour and mode, so filters built here equal the ones set on the icons.
        TypedArray colours = home.obtainStyledAttributes(new int[] {R.attr.anti, R.attr.color1});
        ColorFilter unselected = new PorterDuffColorFilter(colours.getColor(0, 0), PorterDuff.Mode.SRC_ATOP);
        ColorFilter selected = new PorterDuffColorFilter(colours.getColor(1, 0), PorterDuff.Mode.SRC_ATOP);
        int[] tabs = {R.id.toolbarSearch, R.id.toolbarHome, R.id.toolbarMe};
        int[] icons = {R.id.toolbarSearchImg, R.id.toolbarHomeImg, R.id.toolbarMeImg};
        // The home opens on the middle page.
        assertEquals(1, pager.getCurrentItem());
        // Taps the already selected tab first, then the others, checking each time that only the
        // current tab's icon carries the selected tint.
        for (int order : new int[] {1, 2, 0}) {
            home.findViewById(tabs[order]).performClick();
            Ui.idle();
            assertEquals(order, pager.getCurrentItem());
            for (int i = 0; i < icons.length; i++) {
                assertEquals(i == order ? selected : unselected, ((ImageView) home.findViewById(icons[i])).getColorFilter());
            }
        }
        // Moving the pager directly, not through a tab, must update the tint too.
        pager.setCurrentItem(2);
        assertEquals(selected, ((ImageView) home.findViewById(R.id.toolbarMeImg)).getColorFilter());
    }

    @Test
    public void dragFromLeftEdgeGoesBack() {
        help screen = Robolectric.buildActivity(help.class).setup().get();
        ViewGroup decor = (ViewGroup) screen.getWindow().getDecorView();
        View content = null;
        // The swipe-back layout is a child of the decor view and holds the screen's content as its
        // first child.
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof SwipeBackLayout) {
                content = ((ViewGroup) decor.getChildAt(i)).getChildAt(0);
            }
        }
        assertTrue(content.findViewById(R.id.helpTextView1) != null);
        // The first drag leaves the screen open with the content shifted by 60. One second of
        // main-looper time lets it slide back to 0.
        Ui.drag(decor, 5, 200, 60, 0);
        assertFalse(screen.isFinishing());
        assertEquals(60f, content.getTranslationX(), 0f);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(0f, content.getTranslationX(), 0f);
        // A drag starting at 150 does not close the screen, while one starting at 5 and crossing
        // half the width does.
        Ui.drag(decor, 150, 200, 160, 0);
        assertFalse(screen.isFinishing());
        Ui.drag(decor, 5, 200, decor.getWidth() / 2f, 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void helpShowsHelpPage() {
        help screen = Robolectric.buildActivity(help.class).setup().get();
        String shown = ((TextView) screen.findViewById(R.id.helpTextView1)).getText().toString();
        assertTrue(shown, shown.startsWith("钢琴码怎么写"));
        // No '<' in the shown text, so no markup appears as literal tags.
        assertFalse(shown.contains("<"));
    }

    @Test
    public void aboutShowsPageAndVersionAndOpensDonation() {
        about screen = Robolectric.buildActivity(about.class).setup().get();
        assertTrue(((TextView) screen.findViewById(R.id.aboutTextView2)).getText().toString().startsWith("钢琴键"));
        assertEquals("v1.0", ((TextView) screen.findViewById(R.id.aboutVersion)).getText().toString());
        // The donation button starts the donation screen.
        screen.findViewById(R.id.aboutDonation).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(donation.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void donationShowsCodeAndOpensAlipay() {
        donation screen = Robolectric.buildActivity(donation.class).setup().get();
        assertNotNull(((BitmapDrawable) ((ImageView) screen.findViewById(R.id.donationImageView1)).getDrawable()).getBitmap());
        screen.findViewById(R.id.donationImageView2).performClick();
        Intent alipay = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, alipay.getAction());
        // The link uses the alipayqr scheme with ACTION_VIEW. Robolectric lets it start while
        // activity checks are off, so no toast appears.
        assertTrue(alipay.getDataString(), alipay.getDataString().startsWith("alipayqr://platformapi/startapp?"));
        assertNull(ShadowToast.getLatestToast());

        // With checkActivities on, starting an intent that nothing resolves throws
        // ActivityNotFoundException, and the screen answers with its fallback toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        screen.findViewById(R.id.donationImageView2).performClick();
        assertEquals("未安装支付宝", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void legacyHomeShowsFilesAndAsksForStorage() {
        main screen = Robolectric.buildActivity(main.class).setup().get();
        assertNotNull(screen.findViewById(R.id.f1List));
        // Without the permission, creating the screen asks for storage write access.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Once the permission is granted, a new screen makes no request.
        main granted = Robolectric.buildActivity(main.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }
}
