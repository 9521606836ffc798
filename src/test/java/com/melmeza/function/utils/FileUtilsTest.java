package com.melmeza.function.utils;

import android.app.Application;

import com.melmeza.base.services.ServiceContext;
import com.melmeza.base.utils.EchatAppUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.melmeza.cochat.AppHost;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The server-file rules the editors, chat bodies and file screens rest on.
 */
@RunWith(AppHost.class)
public class FileUtilsTest {

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        EchatAppUtil.setContext(app);
        ServiceContext.initBaseInfo(app);
        ServiceContext.setServer("127.0.0.1:8080");
    }

    @Test
    public void storedUrlKeepsHostPlaceholderAndResolvesToCurrentServer() {
        // an uploaded file id is stored with the placeholder …
        String stored = FileUtils.getRemoteFileUrl2("f123.jpg");
        assertEquals("@CURRENT_HOST@file/f123.jpg", stored);
        assertTrue(FileUtils.isServerFile(stored));
        // … and is downloaded from whatever server is set now
        ServiceContext.setServer("10.0.0.2:9000");
        String url = FileUtils.getRemoteFileUrl(stored);
        assertEquals("http://10.0.0.2:9000/file/f123.jpg", url);
        assertEquals(url, FileUtils.getRemoteFileUrl("f123.jpg"));
        // a downloaded URL maps back to the stored form (EditorHtmlHelper matches on this)
        assertEquals(stored, FileUtils.getRemoteFileUrl2(url));
        assertEquals("f123.jpg", FileUtils.getRemoteFileId(url + "?size=200"));
        // local indexes and paths are not server files
        assertFalse(FileUtils.isServerFile("a1b2.jpg"));
        assertFalse(FileUtils.isServerFile("/sdcard/a.jpg"));
    }

    @Test
    public void localNameOfDownloadNeedsSuffixOfFileName() {
        assertEquals("f9.pdf", FileUtils.getLocalFileName("f9", "报告.pdf"));
        assertEquals("f9.pdf", FileUtils.getLocalFileName("http://h/file/f9.PDF", "报告.pdf"));
        // no suffix: the screens refuse to download
        assertEquals("", FileUtils.getLocalFileName("f9", "报告"));
        assertTrue(FileUtils.isImage("jpg"));
        assertTrue(FileUtils.isImage("a.JPG"));
        assertEquals("PDF", FileUtils.getFileSuffix("x/Report.PDF?size=1"));
    }
}
