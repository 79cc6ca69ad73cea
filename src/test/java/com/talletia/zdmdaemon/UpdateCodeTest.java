/*
 * Tests how UpdateCode handles its status files. chmodFileMod must create /data/upversion, and
 * handleInitVariable must reset fota_result and error_code to four zero bytes and a newline.
 * readUpdateStatus must choose fota_result over error_code.
 */
package com.talletia.zdmdaemon;

import static com.talletia.zdmdaemon.ZdmDaemonReceiverTest.ZEROS;
import static com.talletia.zdmdaemon.ZdmDaemonReceiverTest.empty;
import static com.talletia.zdmdaemon.ZdmDaemonReceiverTest.read;
import static com.talletia.zdmdaemon.ZdmDaemonReceiverTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateCodeTest {

    @Before
    public void emptyDirectories() {
        // Both directories are emptied before each test so files left by one test cannot change
        // what readUpdateStatus returns in another.
        empty("/data/upversion", "/cache/fota");
    }

    @Test
    public void handleInitVariableResetsTheStatusFilesUnderDataUpversion() throws Exception {
        new File("/data/upversion").delete();
        UpdateCode.getInstance().chmodFileMod();
        assertTrue(new File("/data/upversion").isDirectory());

        UpdateCode.getInstance().handleInitVariable();
        assertEquals("\0\0\0\0", new String(UpdateCode.getInstance().readUpdateStatus()));
        // result_file is expected to hold the path of fota_result, not a status value.
        assertEquals("/data/upversion/fota_result", read("/data/upversion/result_file"));
        assertEquals(ZEROS, read("/data/upversion/fota_result"));
        assertEquals(ZEROS, read("/cache/fota/error_code"));
    }

    @Test
    public void readUpdateStatusPrefersANonZeroFotaResultOverErrorCode() throws Exception {
        write("/data/upversion/fota_result", "\1\0\0\0\n");
        write("/cache/fota/error_code", "\0\0ZZ\n");
        assertEquals("\1\0\0\0", new String(UpdateCode.getInstance().readUpdateStatus()));

        write("/data/upversion/fota_result", ZEROS);
        // Once fota_result is back to zeros, readUpdateStatus reads error_code instead. Only four
        // bytes come back in either case, so the trailing newline is dropped.
        assertEquals("\0\0ZZ", new String(UpdateCode.getInstance().readUpdateStatus()));
    }
}
