package com.code.piano.pressed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.code.piano.pressed.fragment.mainFrag;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The files page. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    private main2 home;
    private View page;
    private ListView list;

    @Before
    public void openFilesPage() throws Exception {
        Ui.songs();
        Ui.song("tune", "/*a note*/1,2(300),3");
        home = Ui.openHome();
        page = Ui.page(home, 0);
        // f1List is the ListView whose rows are backed by mainFrag.arr.
        list = page.findViewById(R.id.f1List);
        assertTrue(Ui.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1));
    }

    private static String read(String name) throws Exception {
        // Reads a song file the same way the app names it: tool.ProjectFile + name + ".cpc",
        // decoded as UTF-8.
        return new String(Files.readAllBytes(new File(tool.ProjectFile + name + ".cpc").toPath()), StandardCharsets.UTF_8);
    }

    private void longPress(int row, String entry) {
        // Calls the listener directly with a null view; the row number also serves as the row id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row, row);
        // Picks the named entry from the menu dialog that the long press opens.
        Ui.choose(entry);
    }

    /** Runs action and waits until the list it reloads is shown anew. */
    private void reloading(Ui.Action action) throws Exception {
        // The adapter is captured before action runs. Capturing it afterwards could take the new
        // adapter and then wait forever.
        Object shown = list.getAdapter();
        action.run();
        assertTrue(Ui.waitFor(() -> list.getAdapter() != shown));
    }

    @Test
    public void listShowsTitlePreviewAndTimeAndReloadsOnPull() throws Exception {
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("tune", ((TextView) row.findViewById(R.id.item_title)).getText().toString());
        assertEquals("1,2(300),3", ((TextView) row.findViewById(R.id.item_context)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.item_time)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));

        StringBuilder longCode = new StringBuilder();
        for (int i = 0; i < 150; i++) {
            longCode.append(i % 10);
        }
        // The 150-digit code repeats 0–9, so the expected preview is digits 0 to 94 plus "...".
        Ui.song("long", "/*n*/" + longCode);
        reloading(() -> Ui.pull(page.findViewById(R.id.f1SwipeRefreshLayout)));
        assertEquals(2, list.getAdapter().getCount());
        // Row order between the two files is not fixed, so the long file's row is found by its
        // title.
        int longRow = mainFrag.arr.get(0).getTitle().equals("long") ? 0 : 1;
        String preview = ((TextView) list.getAdapter().getView(longRow, null, list).findViewById(R.id.item_context)).getText().toString();
        assertEquals(longCode.substring(0, 95) + "...", preview);
    }

    @Test
    public void noFilesShowsEmptyText() throws Exception {
        // With the songs folder reset, the file behind row 0 is gone. The delete below therefore
        // fails, and the reload finds no files.
        Ui.songs();
        longPress(0, "删除");
        reloading(() -> Ui.tapInDialog(R.id.chooseP));
        assertEquals("删除失败", ShadowToast.getTextOfLatestToast());
        // With no files, the empty-state text replaces the list.
        assertEquals(View.VISIBLE, page.findViewById(R.id.f1Empty).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
    }

    @Test
    public void newFileIsCreatedOnce() throws Exception {
        for (int i = 0; i < 2; i++) {
            page.findViewById(R.id.publish).performClick();
            assertEquals("新建", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.renameTextView1)).getText().toString());
            ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.renameEdit)).setText("fresh");
            // Both passes reload. The second one only raises the exists toast and must leave the
            // first file empty and the list at two rows.
            reloading(() -> Ui.tapInDialog(R.id.renameP));
        }
        assertEquals("文件已存在！", ShadowToast.getTextOfLatestToast());
        assertEquals("", read("fresh"));
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void tapOrOpenStartsPlayerWithCodeAndName() {
        list.performItemClick(null, 0, 0);
        Intent tapped = shadowOf(home).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        // The code extra is the whole file text, note included; the name extra is the bare title.
        assertEquals("/*a note*/1,2(300),3", tapped.getStringExtra("code"));
        assertEquals("tune", tapped.getStringExtra("name"));
        longPress(0, "打开");
        Intent opened = shadowOf(home).getNextStartedActivity();
        // Opening from the menu must send the same extras as a tap; the Bundles are compared
        // through their string form.
        assertEquals(tapped.getExtras().toString(), opened.getExtras().toString());
    }

    @Test
    public void tapWhileReloadingOpensTheShownRow() throws Exception {
        Ui.song("second", "2");
        reloading(() -> Ui.pull(page.findViewById(R.id.f1SwipeRefreshLayout)));
        String shown = mainFrag.arr.get(1).getTitle();
        // The file behind row 0 is deleted and a second pull starts a reload that will drop it.
        new File(tool.ProjectFile + mainFrag.arr.get(0).getTitle() + ".cpc").delete();
        Ui.pull(page.findViewById(R.id.f1SwipeRefreshLayout));
        // Gives that reload time to run, so the tap lands while it may still be in progress.
        Thread.sleep(500);
        list.performItemClick(null, 1, 1);
        // The tap must open the title that was on screen, not a row taken from the list being
        // reloaded.
        assertEquals(shown, shadowOf(home).getNextStartedActivity().getStringExtra("name"));
        assertTrue(Ui.waitFor(() -> list.getAdapter().getCount() == 1));
    }

    @Test
    public void renameAndDelete() throws Exception {
        Ui.song("other", "/*x*/9");
        reloading(() -> Ui.pull(page.findViewById(R.id.f1SwipeRefreshLayout)));
        // Long-presses whichever row holds "tune", since the order of the two rows is not fixed.
        longPress(mainFrag.arr.get(0).getTitle().equals("tune") ? 0 : 1, "改名");
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.renameEdit)).setText("other");
        reloading(() -> Ui.tapInDialog(R.id.renameP));
        assertEquals("文件已存在！", ShadowToast.getTextOfLatestToast());
        // A rename onto an existing name must leave that file's content untouched.
        assertEquals("/*x*/9", read("other"));
        new File(tool.ProjectFile + "other.cpc").delete();
        reloading(() -> Ui.pull(page.findViewById(R.id.f1SwipeRefreshLayout)));

        longPress(0, "改名");
        EditText name = ShadowDialog.getLatestDialog().findViewById(R.id.renameEdit);
        assertEquals("tune", name.getText().toString());
        name.setText("song");
        reloading(() -> Ui.tapInDialog(R.id.renameP));
        assertEquals("song", mainFrag.arr.get(0).getTitle());
        assertEquals("/*a note*/1,2(300),3", read("song"));

        longPress(0, "删除");
        Ui.tapInDialog(R.id.chooseC);
        // chooseC cancels the delete, so the file must still exist; chooseP below confirms it.
        assertTrue(new File(tool.ProjectFile + "song.cpc").exists());
        longPress(0, "删除");
        reloading(() -> Ui.tapInDialog(R.id.chooseP));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(tool.ProjectFile + "song.cpc").exists());
    }

    @Test
    public void detailsShowFileAndEditNote() throws Exception {
        longPress(0, "详情");
        String detail = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.detailDetail)).getText().toString();
        assertTrue(detail, detail.startsWith("文件名:tune\n文件路径:" + tool.ProjectFile + "tune.cpc\n最后修改时间:"));
        assertTrue(detail, detail.endsWith("\n作品备注:a note"));
        // detailMod reuses the rename dialog, filled with the current note.
        Ui.tapInDialog(R.id.detailMod);
        EditText note = ShadowDialog.getLatestDialog().findViewById(R.id.renameEdit);
        assertEquals("a note", note.getText().toString());
        note.setText("new note");
        reloading(() -> Ui.tapInDialog(R.id.renameP));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        assertEquals("/*new note*/1,2(300),3", read("tune"));
    }
}
