package com.melmeza.cochat;

import android.app.Activity;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.widget.EditText;

import com.melmeza.base.utils.IDUtils;
import com.melmeza.cochat.editor.htmleditor.EditorShowActivity;
import com.melmeza.cochat.editor.htmleditor.NoteEditActivity;
import com.melmeza.cochat.editor.htmleditor.NoteShowActivity;
import com.melmeza.cochat.note.activity.EditFolderTitleActivity;
import com.melmeza.cochat.note.activity.MoveSelectFolderActivity;
import com.melmeza.cochat.note.activity.NoteListActivity;
import com.melmeza.cochat.note.activity.NoteMainActivity;
import com.melmeza.cochat.note.activity.SaveSelectFolderActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.user.activity.ForwardActivity;
import com.melmeza.function.body.NoteMessageBody;
import com.melmeza.function.em.EMConversationManager;
import com.melmeza.function.em.EMMessage;
import com.melmeza.echat.R;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import com.melmeza.cochat.mail.activity.SendReplyForwardActivity;
import com.melmeza.cochat.moments.activity.MomentsShareLinkActivity;
import stubs.server.StandInServer;

import static com.melmeza.cochat.CalendarJobsTest.returnTo;
import static com.melmeza.cochat.CalendarJobsTest.tapListRow;
import static com.melmeza.cochat.CalendarJobsTest.tapRow;
import static com.melmeza.cochat.CalendarJobsTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The notes' jobs through the running app, against the stand-in server. The tests run in name order: each later
 * one works on what an earlier one saved on the server. The folder screen has no starter in the tree but the
 * mail's "save to notes"; the tests open it as that missing entry would.
 */
@RunWith(AppHost.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "h1600dp")
public class NotesJobsTest extends AppJobs {

    private static String colleague;
    private static String owner;

    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        owner = server.addUser("13800000021", "abc12345", "赵磊", "总部");
        colleague = server.addUser("13800000022", "abc12345", "钱芳", "总部");
    }

    static Activity folders() {
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000021", "abc12345");
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        Activity folders = AppHost.launch(NoteMainActivity.class, new Intent(main, NoteMainActivity.class));
        AppHost.run(1500);
        return folders;
    }

    /** The native note editor opened on a new note of the default folder, as OpenNoteEditHelper opens it. */
    static Activity newNativeNote(Activity folders, String id) {
        return AppHost.launch(com.melmeza.cochat.editor.nativaeditor.NoteEditActivity.class,
                new Intent(folders, com.melmeza.cochat.editor.nativaeditor.NoteEditActivity.class)
                        .putExtra("open_style", "new").putExtra("editorId", id).putExtra("folderId", "DEFAULT"));
    }

    /** Names the folder on the title screen and saves it. */
    static void nameFolder(Activity folders, String name) {
        Activity edit = AppHost.next(folders, 5000);
        assertTrue(String.valueOf(edit), edit instanceof EditFolderTitleActivity);
        ((EditText) edit.findViewById(R.id.edit_title)).setText(name);
        edit.findViewById(R.id.right_text).performClick();
        returnTo(folders, edit);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(folders);
        AppHost.run(1500);
    }

    /** A folder is created, renamed and found by the search. */
    @Test
    public void a_folderCreatedAndRenamed() {
        Activity folders = folders();
        folders.findViewById(R.id.right_image).performClick();
        nameFolder(folders, "项目资料");
        assertTrue(texts(folders), texts(folders).contains("项目资料"));

        folders.findViewById(R.id.folder_edit).performClick();
        AppHost.run(500);
        assertTrue(tapRow(folders.getWindow().getDecorView(), "项目资料"));
        folders.findViewById(R.id.edit_options).performClick();
        nameFolder(folders, "项目资料2024");
        assertTrue(AppHost.tapText(folders.getWindow().getDecorView(), "完成"));
        AppHost.run(500);
        assertTrue(texts(folders), texts(folders).contains("项目资料2024"));
        // the search keeps the folders whose name holds the text
        ((EditText) folders.findViewById(R.id.query)).setText("2024");
        for (int i = 0; i < 50 && texts(folders).contains("笔记"); i++) { // the list is filtered off the main thread
            AppHost.run(100);
        }
        // the title bar, the search text and the one matching folder with its note count; the default folder "笔记" is filtered out
        assertEquals("NoteMainActivity [笔记, 2024, 项目资料2024, 0, 编辑]", texts(folders));
        ((EditText) folders.findViewById(R.id.query)).setText("");
        AppHost.run(500);
    }

    /**
     * On another start the folders come back from the server; a note is saved into a chosen folder, listed
     * there, and moved to another folder.
     */
    @Test
    public void b_noteSavedIntoAFolderListedAndMoved() {
        Activity folders = folders();
        assertTrue(texts(folders), texts(folders).contains("项目资料2024"));

        // "save into a folder": nothing in the tree starts it; it gets the editor's note JSON
        Activity save = AppHost.launch(SaveSelectFolderActivity.class, new Intent(folders, SaveSelectFolderActivity.class)
                .putExtra("note", "{\"parags\":[{\"type\":\"text\",\"content\":\"周会纪要\\n讨论上线计划\"}]}"));
        tapListRow(save, "项目资料2024");
        assertTrue(save.isFinishing());

        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(folders);
        AppHost.run(500);
        assertTrue(tapRow(folders.getWindow().getDecorView(), "项目资料2024"));
        Activity list = AppHost.next(folders, 5000);
        assertTrue(String.valueOf(list), list instanceof NoteListActivity);
        AppHost.run(1000);
        assertTrue(texts(list), texts(list).contains("周会纪要") && texts(list).contains("讨论上线计划"));

        assertTrue(AppHost.tapText(list.getWindow().getDecorView(), "移动"));
        Activity move = AppHost.next(list, 5000);
        assertTrue(String.valueOf(move), move instanceof MoveSelectFolderActivity);
        AppHost.run(500);
        tapListRow(move, "笔记");
        AppHost.run(1000);
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(list);
        AppHost.run(1000);
        assertFalse(texts(list), texts(list).contains("周会纪要"));
        list.finish();
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(folders);
        AppHost.run(500);
        assertTrue(tapRow(folders.getWindow().getDecorView(), "笔记"));
        Activity defaults = AppHost.next(folders, 5000);
        AppHost.run(1000);
        assertTrue(texts(defaults), texts(defaults).contains("周会纪要"));
    }

    /** On another start the moved note comes back from the server in its folder; an empty folder is deleted and stays gone after a sync. */
    @Test
    public void c_noteSyncedFromTheServerAndFolderDeleted() {
        Activity folders = folders();
        assertTrue(tapRow(folders.getWindow().getDecorView(), "笔记"));
        Activity list = AppHost.next(folders, 5000);
        AppHost.run(1000);
        assertTrue(texts(list), texts(list).contains("周会纪要"));
        list.finish();

        folders.findViewById(R.id.folder_edit).performClick();
        AppHost.run(500);
        assertTrue(tapRow(folders.getWindow().getDecorView(), "项目资料2024"));
        folders.findViewById(R.id.delete_options).performClick();
        AppHost.run(1000);
        assertFalse(texts(folders), texts(folders).contains("项目资料2024"));

        Activity again = AppHost.launch(NoteMainActivity.class, new Intent(folders, NoteMainActivity.class));
        AppHost.run(1500);
        assertFalse(texts(again), texts(again).contains("项目资料2024"));
    }

    /** A note saved and synced, opened from its folder and forwarded to a colleague: the note card goes into their chat. */
    @Test
    public void d_noteForwardedIntoAChat() {
        Activity folders = folders();
        Activity save = AppHost.launch(SaveSelectFolderActivity.class, new Intent(folders, SaveSelectFolderActivity.class)
                .putExtra("note", "{\"parags\":[{\"type\":\"text\",\"content\":\"出差安排\\n周三到上海\"}]}"));
        tapListRow(save, "笔记");
        folders = AppHost.launch(NoteMainActivity.class, new Intent(folders, NoteMainActivity.class));
        AppHost.run(1500);
        assertTrue(tapRow(folders.getWindow().getDecorView(), "笔记"));
        Activity list = AppHost.next(folders, 5000);
        AppHost.run(1000);
        assertTrue(tapRow(list.getWindow().getDecorView(), "出差安排"));
        Activity note = AppHost.next(list, 5000);
        assertTrue(String.valueOf(note), note instanceof NoteEditActivity);
        AppHost.run(1500);
        note.findViewById(R.id.right_image).performClick();
        AppHost.run(300);
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "转发"));
        Activity forward = AppHost.next(note, 5000);
        assertTrue(String.valueOf(forward), forward instanceof ForwardActivity);
        // the forward screen also offers the note to a mail and to the moments
        forward.findViewById(R.id.email_layout).performClick();
        Activity mail = AppHost.next(forward, 5000);
        assertTrue(String.valueOf(mail), mail instanceof SendReplyForwardActivity);
        assertTrue(texts(mail), texts(mail).contains("出差安排"));
        mail.finish();
        forward.findViewById(R.id.fellow_layout).performClick();
        Activity moments = AppHost.next(forward, 5000);
        assertTrue(String.valueOf(moments), moments instanceof MomentsShareLinkActivity);
        assertTrue(texts(moments), texts(moments).contains("出差安排"));
        moments.finish();
        ((ForwardActivity) forward).onActivityResult(1, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("ids", new ArrayList<>(Collections.singletonList(colleague))));
        AppHost.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        AppHost.run(2000);
        EMMessage sent = EMConversationManager.getInstance()
                .getConversation(IDUtils.getFullId(colleague, IDUtils.IDType.TYPE_USER)).getLastMessage();
        assertEquals("出差安排", ((NoteMessageBody) sent.getBody()).getNoteTitle());
        assertEquals(EMMessage.Status.SUCCESS, sent.status);
    }

    /** The colleague taps the note card in the chat: the note opens read-only, with its creator. */
    @Test
    public void e_noteSentInAChatOpensReadOnly() {
        Activity main = AppHost.logIn(AppHost.firstStart(), server, "13800000022", "abc12345");
        AppHost.run(1500);
        ((MainActivity) main).startChat(owner, "赵磊", IDUtils.IDType.TYPE_USER);
        Activity chat = AppHost.next(main, 5000);
        AppHost.run(1500);
        assertTrue(texts(chat), tapRow(chat.getWindow().getDecorView(), "出差安排"));
        Activity show = AppHost.next(chat, 5000);
        assertTrue(String.valueOf(show), show instanceof NoteShowActivity);
        AppHost.run(1000);
        assertFalse(show.findViewById(R.id.eb_editbutton).isShown());
        assertTrue(show.findViewById(R.id.rl_about_info).isShown());
        assertEquals(owner, show.getIntent().getStringExtra(EditorShowActivity.CREATE_PERSON));
    }

    /**
     * The native note editor (opened as OpenNoteEditHelper opens a new note when its editor type is native; nothing
     * in the tree switches it): the note written there is saved, synced to the server and listed in its folder.
     */
    @Test
    public void f_noteWrittenInTheNativeEditorIsSavedAndListed() {
        Activity folders = folders();
        Activity editor = newNativeNote(folders, java.util.UUID.randomUUID().toString());
        ((EditText) editor.findViewById(R.id.ne_editor)).setText("客户回访\n下周二约见张总");
        editor.onBackPressed();
        AppHost.run(1500);
        assertTrue(editor.isFinishing());

        Activity again = AppHost.launch(NoteMainActivity.class, new Intent(folders, NoteMainActivity.class));
        AppHost.run(1500);
        boolean onServer = false;
        for (java.util.Map<String, Object> r : server.records("CC_NOTE_NOTE")) {
            onServer |= "客户回访".equals(r.get("NOTE_TITLE"));
        }
        assertTrue(server.records("CC_NOTE_NOTE").toString(), onServer);
        assertTrue(tapRow(again.getWindow().getDecorView(), "笔记"));
        Activity list = AppHost.next(again, 5000);
        AppHost.run(1000);
        assertTrue(texts(list), texts(list).contains("客户回访") && texts(list).contains("下周二约见张总"));
    }

    /** A read mail saved to notes (the folder picker as the mail's "save to notes" opens it): its note is listed in the picked folder. */
    @Test
    public void g_mailSavedToNotesIsListedInTheFolder() {
        AppHost.serverCall(server, "13800000021", "abc12345", "CC_OPEN_EMAIL_USER.save", "{\"LOGIN_NAME\":\"zhao@company.com\",\"PASSWORD_TEMP\":\"p\"}");
        AppHost.serverCall(server, "13800000021", "abc12345", "CC_OPEN_EMAIL.sendMail", "{\"MAIL_ID\":\"m-note\",\"SUBJECT\":\"季度预算\","
                + "\"MAIL_FROM\":\"zhao@company.com\",\"MAIL_TO\":\"x@company.com\",\"CONTENT\":\"<p>请审阅附表</p>\"}");
        Activity folders = folders();
        Activity pick = AppHost.launch(NoteMainActivity.class, new Intent(folders, NoteMainActivity.class)
                .putExtra("title", com.melmeza.base.R.string.save_to).putExtra(NoteMainActivity.FUNCTION_key, NoteMainActivity.Function.SELECT_FOLDER)
                .putExtra("sign", 2).putExtra("mailBean", "{\"MAIL_ID\":\"m-note\"}"));
        AppHost.run(1500);
        assertTrue(tapRow(pick.getWindow().getDecorView(), "笔记"));
        AppHost.run(1500);
        assertTrue(pick.isFinishing());

        Activity again = AppHost.launch(NoteMainActivity.class, new Intent(folders, NoteMainActivity.class));
        AppHost.run(1500);
        assertTrue(tapRow(again.getWindow().getDecorView(), "笔记"));
        Activity list = AppHost.next(again, 5000);
        AppHost.run(1000);
        assertTrue(texts(list), texts(list).contains("季度预算") && texts(list).contains("请审阅附表"));
    }

    /**
     * A picture picked into the native editor's note is copied into the note, uploaded with it on leaving, and shows
     * (and opens in the viewer) when the note is reopened.
     */
    @Test
    public void h_pictureInTheNativeEditorIsKept() throws Exception {
        Activity folders = folders();
        String id = java.util.UUID.randomUUID().toString();
        Activity editor = newNativeNote(folders, id);
        java.io.File photo = new java.io.File(editor.getCacheDir(), "site.png");
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        }
        editor.findViewById(R.id.choose_photo).performClick();
        AppHost.run(300);
        Shadows.shadowOf(editor).receiveResult(Shadows.shadowOf(editor).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("select_result", new ArrayList<String>(Collections.singletonList(photo.getPath()))));
        ((EditText) editor.findViewById(R.id.ne_editor)).append("现场照片");
        editor.onBackPressed();
        AppHost.run(1500);
        assertTrue(editor.isFinishing());

        String fileId = null;
        for (java.util.Map<String, Object> r : server.records("SY_COMM_FILE")) {
            fileId = "40".equals(r.get("IMG_WIDTH")) ? (String) r.get("FILE_ID") : fileId;
        }
        assertTrue(server.records("SY_COMM_FILE").toString(), fileId != null);
        String content = "";
        for (java.util.Map<String, Object> r : server.records("CC_NOTE_NOTE")) {
            content = id.equals(r.get("NOTE_ID")) ? String.valueOf(r.get("NOTE_CONTENT")) : content;
        }
        assertTrue(content, content.contains(fileId) && content.contains("现场照片"));

        Activity reopened = AppHost.launch(com.melmeza.cochat.editor.nativaeditor.NoteEditActivity.class,
                new Intent(folders, com.melmeza.cochat.editor.nativaeditor.NoteEditActivity.class)
                        .putExtra("open_style", "edit").putExtra("editorId", id));
        AppHost.run(1500);
        EditText text = (EditText) reopened.findViewById(R.id.ne_editor);
        // the placeholder is replaced by the picture, which opens in the viewer
        ClickableSpan[] shown = text.getText().getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(text.getText().toString(), 1, shown.length);
        shown[0].onClick(text);
        String[] urls = Shadows.shadowOf(reopened).getNextStartedActivity().getStringArrayExtra("FILE_URL");
        assertTrue(Arrays.toString(urls), urls[0].endsWith(fileId));
    }

    /** A new note in the native editor is forwarded from its menu: it is synced first, and its card reaches the colleague's chat. */
    @Test
    public void i_noteForwardedFromTheNativeEditor() {
        Activity folders = folders();
        Activity editor = newNativeNote(folders, java.util.UUID.randomUUID().toString());
        ((EditText) editor.findViewById(R.id.ne_editor)).setText("差旅报销\n发票已寄出");
        editor.findViewById(R.id.right_image).performClick();
        AppHost.run(300);
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "转发"));
        Activity forward = AppHost.next(editor, 5000);
        assertTrue(String.valueOf(forward), forward instanceof ForwardActivity);
        ((ForwardActivity) forward).onActivityResult(1, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("ids", new ArrayList<>(Collections.singletonList(colleague))));
        AppHost.run(300);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        AppHost.run(2000);
        EMMessage sent = EMConversationManager.getInstance()
                .getConversation(IDUtils.getFullId(colleague, IDUtils.IDType.TYPE_USER)).getLastMessage();
        assertEquals("差旅报销", ((NoteMessageBody) sent.getBody()).getNoteTitle());
    }

    /** Edit mode left with "完成" gives the search back, and a folder ticked in the next edit mode opens for renaming. */
    @Test
    public void j_folderTickedAfterEditModeWasLeftOpensForRenaming() {
        Activity folders = folders();
        folders.findViewById(R.id.right_image).performClick();
        nameFolder(folders, "周报");
        folders.findViewById(R.id.folder_edit).performClick();
        AppHost.run(500);
        assertTrue(tapRow(folders.getWindow().getDecorView(), "周报"));
        assertTrue(AppHost.tapText(folders.getWindow().getDecorView(), "完成"));
        AppHost.run(500);
        assertTrue(folders.findViewById(R.id.ll_search).isShown());

        folders.findViewById(R.id.folder_edit).performClick();
        AppHost.run(500);
        assertTrue(tapRow(folders.getWindow().getDecorView(), "周报"));
        folders.findViewById(R.id.edit_options).performClick();
        Activity edit = AppHost.next(folders, 5000);
        assertTrue(String.valueOf(edit), edit instanceof EditFolderTitleActivity);
        assertEquals("周报", ((EditText) edit.findViewById(R.id.edit_title)).getText().toString());
    }

    /** A note moved out of a folder's list: back on the folder screen, the folder it went to counts it. */
    @Test
    public void k_noteMovedFromTheListIsCountedInItsFolderOnBack() {
        Activity folders = folders();
        assertTrue(texts(folders), texts(folders).contains("周报, 0"));
        assertTrue(tapRow(folders.getWindow().getDecorView(), "笔记"));
        Activity list = AppHost.next(folders, 5000);
        AppHost.run(1000);
        assertTrue(AppHost.tapText(list.getWindow().getDecorView(), "移动"));
        Activity move = AppHost.next(list, 5000);
        AppHost.run(500);
        tapListRow(move, "周报");
        AppHost.run(1000);
        list.onBackPressed();
        returnTo(folders, list);
        AppHost.run(500);
        assertTrue(texts(folders), texts(folders).contains("周报, 1"));
    }
}
