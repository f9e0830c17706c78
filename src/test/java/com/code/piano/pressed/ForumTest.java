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
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The forum page and what the files page sends to it (jobs 10, 20, 21, 22). */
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
        assertTrue(Ui.waitFor(() -> files.getAdapter() != null && files.getAdapter().getCount() > 0));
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
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void publishedFileShowsInForum() throws Exception {
        Ui.song("song", "/*my note*/1,2(300),3");
        Ui.logIn("ann");
        main2 home = Ui.openHome();
        View forum = Ui.page(home, 1);
        assertTrue(Ui.waitFor(() -> Ui.text(forum).contains("空空如也")));
        publishFromFilesPage(home, "song");
        assertTrue(Ui.waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast())));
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
        assertEquals("钢琴码格式错误，无法发布", ShadowToast.getTextOfLatestToast());
        publishFromFilesPage(home, "empty");
        assertEquals("钢琴码为空，无法发布", ShadowToast.getTextOfLatestToast());
        assertEquals(103, Ui.call("forum", "page", "1").code);
    }

    @Test
    public void pagesLoadOnScrollNewestFirst() throws Exception {
        String token = Ui.logIn("ann");
        for (int i = 1; i <= 12; i++) {
            Ui.call("publish", "token", token, "title", "Song " + i, "context", "", "piano", "1");
        }
        main2 home = Ui.openHome();
        RecyclerView list = forumList(home);
        assertTrue(Ui.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 11));
        assertEquals("Song 12", rowText(list, 0, R.id.homelistTitle));
        list.scrollToPosition(10);
        Ui.idle();
        list.smoothScrollBy(0, 1);
        assertTrue(Ui.waitFor(() -> list.getAdapter().getItemCount() == 13));
        list.scrollToPosition(11);
        assertTrue(Ui.waitFor(() -> list.findViewHolderForAdapterPosition(11) != null));
        assertEquals("Song 1", ((TextView) list.findViewHolderForAdapterPosition(11).itemView.findViewById(R.id.homelistTitle)).getText());
    }

    @Test
    public void serverDownShowsRetryThatReloads() throws Exception {
        server.stop();
        main2 home = Ui.openHome();
        View forum = Ui.page(home, 1);
        assertTrue(Ui.waitFor(() -> Ui.text(forum).contains("服务器连接失败，点我重试")));
        server = ForumServer.start();
        forum.findViewById(R.id.homeRefreshText).performClick();
        assertTrue(Ui.waitFor(() -> Ui.text(forum).contains("空空如也")));
        assertFalse(Ui.text(forum).contains("点我重试"));
    }

    @Test
    public void likeThenUnlike() throws Exception {
        Ui.call("publish", "token", Ui.logIn("ann"), "title", "Song", "context", "note", "piano", "1,2,3");
        Ui.logIn("bob");
        main2 home = Ui.openHome();
        RecyclerView list = forumList(home);
        assertTrue(Ui.waitFor(() -> list.getChildCount() > 1));
        ImageView mark = list.getChildAt(0).findViewById(R.id.homeMark);
        assertEquals(R.drawable.li_mark, shadowOf(mark.getDrawable()).getCreatedFromResId());
        mark.performClick();
        assertTrue(Ui.waitFor(() -> rowText(list, 0, R.id.homeLike).equals("1")));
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
        assertEquals("文件已存在，无法导入！", ShadowToast.getTextOfLatestToast());
    }
}
