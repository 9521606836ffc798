package com.melmeza.function.note;

import android.app.Application;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.EchatAppUtil;
import com.melmeza.function.note.manager.NoteMgr;
import com.melmeza.function.note.util.ConstantUtil;
import com.melmeza.function.note.util.EditorFileUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.melmeza.cochat.AppHost;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A note saved through NoteMgr is listed from the database with its editor content kept in the
 * editor files; deleting a note that never reached the server removes the row and the files.
 */
@RunWith(AppHost.class)
public class NoteMgrTest {

    private static final String TYPE = "CC_NOTE_NOTE";

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        EchatAppUtil.setContext(app);
        ServiceContext.initBaseInfo(app);
    }

    private static Bean note(String id, String title) {
        return new Bean().set(NoteMgr.NOTE_ID, id).set(NoteMgr.NOTE_TITLE, title)
                .set(NoteMgr.FOLDER_ID, "F1").set(NoteMgr.NOTE_CONTENT, "{\"parags\":[]}");
    }

    @Test
    public void saveListsNoteAndLocalDeleteRemovesRowAndEditorFiles() throws Exception {
        NoteMgr mgr = NoteMgr.getInstance();
        mgr.saveNote(note("N1", "第一篇"));
        Thread.sleep(5);
        mgr.saveNote(note("N2", "第二篇"));
        // the editor keeps the content bean and the pictures of a note in its files
        EditorFileUtils.writeBean(TYPE, "N2", new Bean().set("title", "第二篇"));
        File pic = new File(ConstantUtil.getFilePath(TYPE, "N2", "p1.jpg"));
        pic.getParentFile().mkdirs();
        assertTrue(pic.createNewFile());

        List<Bean> list = mgr.getNoteList("F1");
        assertEquals(2, list.size());
        // newest first, marked for sync
        assertEquals("N2", list.get(0).getStr(NoteMgr.NOTE_ID));
        assertEquals("1", list.get(0).getStr(NoteMgr.HAS_SYNC));
        assertEquals("第二篇", EditorFileUtils.readBean(TYPE, "N2").getStr("title"));

        // N2 has no S_MTIME: it only exists here
        mgr.deleteNote(list.get(0));
        assertEquals(1, mgr.getNoteCount("F1"));
        assertNull(EditorFileUtils.readBean(TYPE, "N2"));
        assertFalse(pic.exists());
    }
}
