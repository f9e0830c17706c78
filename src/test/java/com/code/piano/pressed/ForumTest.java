/*
 * Tests the forum page and the files page's publish entry against a local ForumServer. The server
 * is started and the songs folder reset before each test, and the server is stopped after it.
 * Posts come either from Ui.call("publish", ...) or from publishFromFilesPage, which long-presses
 * the file with the given title and confirms the publish dialog. Rows are read back through
 * rowText. Some tests stop the server and let a Gateway take its place, to check failure toasts,
 * dialogs, what tokens the gateway sees and whether late answers crash.
 */
package com.code.piano.pressed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import forum.ForumServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The forum page and what the files page sends to it. */
@RunWith(RobolectricTestRunner.class)
public class ForumTest {
    private ForumServer server;

    @Before
    public void up() throws Exception {
        server = ForumServer.start();
        Ui.songs();
    }

    @After
    public void down() {
        server.stop();
    }

    private static void publishFromFilesPage(main2 home, String name) {
        ListView files = Ui.page(home, 0).findViewById(R.id.f1List);
        // Waits for the files list to load before looking for the row.
        assertTrue(Ui.waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() > 0));
        // Each row is checked and the one whose title matches is long-pressed, so the menu that
        // opens belongs to that file.
        for (int i = 0; i < files.getAdapter().getCount(); i++) {
            if (mainFragTitle(i).equals(name)) {
                files.getOnItemLongClickListener().onItemLongClick(files, null, i, i);
            }
        }
        Ui.choose("发布");
        Ui.tapInDialog(R.id.chooseP);
    }

    private static String mainFragTitle(int i) {
        return com.code.piano.pressed.fragment.mainFrag.arr.get(i).getTitle();
    }

    private static RecyclerView forumList(main2 home) {
        return Ui.page(home, 1).findViewById(R.id.home_list);
    }

    private static String rowText(RecyclerView list, int row, int id) {
        // getChildAt counts laid-out children, so the index equals the adapter position only while
        // the list sits at its top.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void publishedFileShowsInForum() throws Exception {
        Ui.song("song", "/*my note*/1,2(300),3");
        Ui.logIn("ann");
        main2 home = Ui.openHome();
        View forum = Ui.page(home, 1);
        // An empty forum shows this text, which marks the first load as finished.
        assertTrue(Ui.waitFor(() -> Ui.text(forum).contains("空空如也")));
        publishFromFilesPage(home, "song");
        assertTrue(Ui.waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast())));
        // The forum list is refreshed by a pull before the new post is looked for.
        Ui.pull(forum.findViewById(R.id.homeSwipeRefreshLayout));
        assertTrue(Ui.waitFor(() -> Ui.text(forum).contains("my note")));
        assertEquals("song", rowText(forumList(home), 0, R.id.homelistTitle));
        assertEquals("1,2(300),3", rowText(forumList(home), 0, R.id.homelistPaino));
        assertEquals("ann", rowText(forumList(home), 0, R.id.homeName));
    }

    @Test
    public void badCodeIsNotPublished() throws Exception {
        Ui.song("bad", "/*x*/1(2)3");
        Ui.song("empty", "/*only a note*/");
        Ui.logIn("ann");
        main2 home = Ui.openHome();
        publishFromFilesPage(home, "bad");
        // Code with brackets not matching the expected pattern is refused with a toast, before any
        // request is made.
        assertEquals("钢琴码格式错误，无法发布", ShadowToast.getTextOfLatestToast());
        publishFromFilesPage(home, "empty");
        assertEquals("钢琴码为空，无法发布", ShadowToast.getTextOfLatestToast());
        assertEquals(103, Ui.call("forum", "page", "1").code);
    }

    @Test
    public void pagesLoadOnScrollNewestFirst() throws Exception {
        String token = Ui.logIn("ann");
        // Thirty-five posts are made, so the newest, Song 35, comes first.
        for (int i = 1; i <= 35; i++) {
            Ui.call("publish", "token", token, "title", "Song " + i, "context", "", "piano", "1");
        }
        main2 home = Ui.openHome();
        RecyclerView list = forumList(home);
        // Each load adds ten rows: 11 at first, then 21 and 31.
        assertTrue(Ui.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11));
        assertEquals("Song 35", rowText(list, 0, R.id.homelistTitle));
        list.scrollToPosition(10);
        Ui.idle();
        // scrollToPosition jumps without any drag. The RecyclerView's single scroll listener is
        // therefore read by reflection and told directly that a drag began.
        Field listener = RecyclerView.class.getDeclaredField("mScrollListener");
        listener.setAccessible(true);
        ((RecyclerView.OnScrollListener) listener.get(list)).onScrollStateChanged(list, RecyclerView.SCROLL_STATE_DRAGGING);
        assertTrue(Ui.waitFor(() -> list.getAdapter().getItemCount() == 21));
        // a scroll that starts and stops at once asks for the next page once
        list.scrollToPosition(20);
        Ui.idle();
        list.smoothScrollBy(0, 1);
        list.stopScroll();
        assertTrue(Ui.waitFor(() -> list.getAdapter().getItemCount() == 31));
        Thread.sleep(500);
        // The wait and idle give a second request time to arrive; the count must still be 31.
        Ui.idle();
        assertEquals(31, list.getAdapter().getItemCount());
        list.scrollToPosition(29);
        // The row at 29 may not be laid out until the scroll has been processed, so the test waits
        // for its holder.
        assertTrue(Ui.waitFor(() -> list.findViewHolderForAdapterPosition(29) != null));
        // Position 29 holds Song 35 − 29 = Song 6, so the three loads joined in newest-first order
        // with no gap or repeat.
        assertEquals("Song 6", ((TextView) list.findViewHolderForAdapterPosition(29).itemView.findViewById(R.id.homelistTitle)).getText());
    }

    @Test
    public void serverDownShowsRetryThatReloads() throws Exception {
        server.stop();
        main2 home = Ui.openHome();
        View forum = Ui.page(home, 1);
        assertTrue(Ui.waitFor(() -> Ui.text(forum).contains("服务器连接失败，点我重试")));
        server = ForumServer.start();
        forum.findViewById(R.id.homeRefreshText).performClick();
        // A restarted server plus a tap on the retry text must reload the page to its empty state.
        assertTrue(Ui.waitFor(() -> Ui.text(forum).contains("空空如也")));
        assertFalse(Ui.text(forum).contains("点我重试"));
    }

    @Test
    public void brokenServerShowsFailuresAndTokensGoOverHttps() throws Exception {
        Ui.song("song", "/*n*/1");
        Ui.call("publish", "token", Ui.logIn("ann"), "title", "Song", "context", "", "piano", "1");
        main2 home = Ui.openHome();
        RecyclerView list = forumList(home);
        View forum = Ui.page(home, 1);
        View me = Ui.page(home, 2);
        // Waits until the forum shows the post and the me page shows the account before the server
        // is replaced.
        assertTrue(Ui.waitFor(() -> list.getChildCount() > 1 && Ui.text(me).contains("ann")));
        server.stop();
        Gateway gateway = Gateway.bad(false);
        try {
            list.getChildAt(0).findViewById(R.id.homeMark).performClick();
            // A failed like and a failed publish use different toast texts; each is matched
            // exactly.
            assertTrue(Ui.waitFor(() -> "服务器连接失败".equals(ShadowToast.getTextOfLatestToast())));
            publishFromFilesPage(home, "song");
            assertTrue(Ui.waitFor(() -> "连接服务器失败".equals(ShadowToast.getTextOfLatestToast())));
            // The publish progress dialog must be closed after the failure.
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            Ui.pull(forum.findViewById(R.id.homeSwipeRefreshLayout));
            Ui.pull(me.findViewById(R.id.meSwipeRefreshLayout));
            assertTrue(Ui.waitFor(() -> Ui.text(forum).contains("服务器连接失败，点我重试")
                    && Ui.text(me).contains("服务器连接失败，点我重试")));
            // After the like, publish and two refreshes above, the gateway's plainTokens list must
            // still be empty.
            assertEquals("[]", gateway.plainTokens.toString());
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void leavingBeforeTheAnswerCrashesNothing() throws Exception {
        Ui.song("song", "/*n*/1");
        server.stop();
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Uncaught exceptions from any thread are collected instead of ending the run. The
        // previous handler is restored in finally.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // One pass gets a well-formed success answer and the other a broken one.
            for (boolean broken : new boolean[] {false, true}) {
                Gateway gateway = broken ? Gateway.bad(true) : new Gateway(200, "{\"code\":0,\"msg\":\"ok\"}", true);
                ActivityController<main2> controller = Robolectric.buildActivity(main2.class).setup();
                main2 home = controller.get();
                // Also waits for the me page, so the screen is fully built before it is torn down.
                assertTrue(Ui.waitFor(() -> Ui.ready(home) && Ui.page(home, 2) != null));
                publishFromFilesPage(home, "song");
                // The activity is destroyed before letGo, so every answer arrives after the screen
                // is gone.
                controller.pause().stop().destroy();
                gateway.letGo();
                assertTrue(Ui.waitFor(() -> gateway.answered.get() == 3));
                // Gives callbacks posted by those late answers time to reach the main looper, and
                // idling then runs them.
                Thread.sleep(500);
                Ui.idle();
                gateway.stop();
            }
            assertEquals("[]", crashes.toString());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    @Test
    public void likeThenUnlike() throws Exception {
        Ui.call("publish", "token", Ui.logIn("ann"), "title", "Song", "context", "note", "piano", "1,2,3");
        // A second account logs in, so the post it likes belongs to someone else.
        Ui.logIn("bob");
        main2 home = Ui.openHome();
        RecyclerView list = forumList(home);
        assertTrue(Ui.waitFor(() -> list.getChildCount() > 1));
        ImageView mark = list.getChildAt(0).findViewById(R.id.homeMark);
        assertEquals(R.drawable.li_mark, shadowOf(mark.getDrawable()).getCreatedFromResId());
        mark.performClick();
        assertTrue(Ui.waitFor(() -> rowText(list, 0, R.id.homeLike).equals("1")));
        // The icon view is looked up again after each change, because the row may be rebound once
        // the count updates.
        mark = list.getChildAt(0).findViewById(R.id.homeMark);
        assertEquals(R.drawable.li_marked, shadowOf(mark.getDrawable()).getCreatedFromResId());
        mark.performClick();
        assertTrue(Ui.waitFor(() -> rowText(list, 0, R.id.homeLike).equals("0")));
        mark = list.getChildAt(0).findViewById(R.id.homeMark);
        assertEquals(R.drawable.li_mark, shadowOf(mark.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void importWritesFileOnce() throws Exception {
        Ui.call("publish", "token", Ui.logIn("ann"), "title", "Tune", "context", "a note", "piano", "1 2 3");
        main2 home = Ui.openHome();
        RecyclerView list = forumList(home);
        assertTrue(Ui.waitFor(() -> list.getChildCount() > 1));
        list.getChildAt(0).findViewById(R.id.homeClickable).performLongClick();
        Ui.choose("导入");
        assertEquals("导入成功！", ShadowToast.getTextOfLatestToast());
        File file = new File(tool.ProjectFile + "Tune.cpc");
        assertEquals("/*a note*/1 2 3", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        list.getChildAt(0).findViewById(R.id.homeClickable).performLongClick();
        Ui.choose("导入");
        // A second import of the same title is refused.
        assertEquals("文件已存在，无法导入！", ShadowToast.getTextOfLatestToast());
    }
}
