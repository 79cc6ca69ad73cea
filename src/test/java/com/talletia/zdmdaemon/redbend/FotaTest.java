/*
 * Checks that Fota.prepare writes to fota_fifo the last record expected for update types 1 to 3
 * and writes the type to update_type. It also checks that type 4 writes no update_type file.
 */
package com.talletia.zdmdaemon.redbend;

import static com.talletia.zdmdaemon.ZdmDaemonReceiverTest.empty;
import static com.talletia.zdmdaemon.ZdmDaemonReceiverTest.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FotaTest {
    private static final String RECORD_1 = "\1\0\0\0\1\0\0\0\0\0\0\0\0\0\0\0";
    private static final String RECORD_5 = "\2\0\0\0\2\0\0\0\0\10kZ\0\0\0\0";

    @Test
    public void prepareEndsWithTheLastRecordAndWritesTheUpdateType() throws Exception {
        // Indexed by type, so slot 0 is never read. Types 1 and 3 expect the same record.
        String[] lastRecord = {null, RECORD_5, RECORD_1, RECORD_5};
        for (int type = 1; type <= 3; type++) {
            // Emptied on every pass so a file left by the previous type cannot satisfy the next
            // check.
            empty("/cache/fota");
            new Fota().prepare(type);
            assertEquals(lastRecord[type], read("/cache/fota/fota_fifo"));
            assertEquals((char) type + "\0\0\0\n", read("/cache/fota/update_type"));
        }
        empty("/cache/fota");
        new Fota().prepare(4);
        assertFalse(new File("/cache/fota/update_type").exists());
    }
}
