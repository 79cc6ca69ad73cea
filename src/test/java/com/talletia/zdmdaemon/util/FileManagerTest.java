/*
 * Covers FileManager.copyFile and deleteFile, the asset copier from CopyFileMgr, and
 * AndroidCMD.runCMD, using the shared file helpers from ZdmDaemonReceiverTest.
 */
package com.talletia.zdmdaemon.util;

import static com.talletia.zdmdaemon.ZdmDaemonReceiverTest.empty;
import static com.talletia.zdmdaemon.ZdmDaemonReceiverTest.read;
import static com.talletia.zdmdaemon.ZdmDaemonReceiverTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FileManagerTest {
    private static final String SRC = "/data/dm/delta/src.delta";

    @Test
    public void copyFileReplacesTheDestinationAndDeleteFileRemovesIt() throws Exception {
        empty("/data/dm/delta", "/cache/fota");
        write(SRC, "delta");
        // The longer existing content shows that copyFile replaces the destination instead of
        // writing over its start.
        write("/cache/fota/a.delta", "older and longer");

        assertTrue(FileManager.copyFile(SRC, "/cache/fota/a.delta"));
        assertEquals("delta", read("/cache/fota/a.delta"));

        FileManager.deleteFile("/cache/fota/a.delta");
        assertFalse(new File("/cache/fota/a.delta").exists());
        // Deleting a file that is already gone must not throw.
        FileManager.deleteFile("/cache/fota/a.delta");
    }

    @Test
    public void copyFileFailsForAMissingSourceOrAMissingFotaDirectory() throws Exception {
        empty("/data/dm/delta", "/cache/fota");
        assertFalse(FileManager.copyFile(SRC, "/data/dm/delta/b.delta"));

        write(SRC, "delta");
        // With /cache/fota gone, a copy into it fails without recreating the directory, while the
        // same source still copies into /data/dm/delta.
        new File("/cache/fota").delete();
        assertFalse(FileManager.copyFile(SRC, "/cache/fota/a.delta"));
        assertFalse(new File("/cache/fota").exists());
        assertTrue(FileManager.copyFile(SRC, "/data/dm/delta/b.delta"));
    }

    @Test
    public void assetCopyWritesAFullPathOrAPrivateFile() throws Exception {
        empty("/data/dm/delta");
        Application app = RuntimeEnvironment.getApplication();
        CopyFile copy = CopyFileMgr.CreateCopyMgrInstance(app).getCopyFileInstance(CopyFileMgr.ASSEST_COPY_TYPE);

        // The boolean selects a full destination path or a name in the app's private files
        // directory, which getFileStreamPath resolves.
        copy.doCopy("sample.txt", "/data/dm/delta/sample.txt", true);
        assertEquals("asset for the copy test\n", read("/data/dm/delta/sample.txt"));

        copy.doCopy("sample.txt", "sample.txt", false);
        assertEquals("asset for the copy test\n", read(app.getFileStreamPath("sample.txt").getPath()));
    }

    /**
     * The timeout fails the test if runCMD blocks while the command writes more output than a pipe
     * buffer holds.
     */
    @Test(timeout = 20000)
    public void runCMDReturnsAfterMoreOutputThanThePipeHolds() {
        AndroidCMD.runCMD("head -c 200000 /dev/zero");
        // runCMD logs the exit status under the DMC tag, and the first entry must show status 0.
        assertTrue(ShadowLog.getLogsForTag("DMC").get(0).msg.contains("status = 0"));
    }
}
