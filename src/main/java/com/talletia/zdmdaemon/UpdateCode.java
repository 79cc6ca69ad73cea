/*
 * Keeps the update status held in two files, /data/upversion/fota_result and
 * /cache/fota/error_code, and reads them back as one four-char code. handleInitVariable resets
 * them in order: it makes the directories, writes the fota_result path into result_file, zeroes
 * fota_result, then zeroes error_code, logging the merged code after each of the two resets.
 * readUpdateStatus merges the two files, letting fota_result win unless all four of its chars are
 * zero. Callers share one instance obtained from getInstance.
 */
package com.talletia.zdmdaemon;

import android.util.Log;

import com.talletia.zdmdaemon.util.AndroidCMD;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * 更新执行状态码
 * 
 */
public class UpdateCode {
    private static final String LOG_TAG = "UpdateCode";

    public static final String RESULT_ERROR_CODE = "error_code";
    /**
     * Same path as GOTA_FOTA_RESULT; setVariableForUpdate writes this text into result_file.
     */
    private static final String RESULT_PATH = "/data/upversion/fota_result";

    private static UpdateCode me;
    private static final File GOTA_DIRECTORY = new File("/data/upversion");
    private static final File GOTA_RESULT_FILE =
            new File(GOTA_DIRECTORY, "result_file");
    private static final File GOTA_FOTA_RESULT =
            new File(GOTA_DIRECTORY, "fota_result");

    private static final File GOTA_DIR = new File("/cache/fota");
    /**
     * The file name reuses the public RESULT_ERROR_CODE key, so changing that key also moves this
     * file.
     */
    private static final File FS_ERROR_CODE = new File(GOTA_DIR, RESULT_ERROR_CODE);

    private UpdateCode() {};

    /** to get instance of UpdateCode */
    public static UpdateCode getInstance() {
        // Created lazily on the first call; later calls return the same object.
        if (me == null) {
            me = new UpdateCode();
        }
        return me;
    }

    /** 
     * to read byte from "/cache/fota/error_code" and "/data/upversion/fota_result"
     * 
     * @return 4个char的数组（没有就是0000，fota_result非0时以其为准，否则取error_code）
     * @throws Exception
     */
    public char[] readUpdateStatus() throws Exception {
        // New char arrays are zero-filled, so a missing file, or one shorter than four chars,
        // leaves zeros in the unread slots; origiValue stays all zero and is the comparison target
        // below.
        char[] buf1 = new char[4];
        char[] buf2 = new char[4];
        char[] origiValue = new char[4];
        FileReader fr = null;
        // 优先以fota_result为准
        if (GOTA_FOTA_RESULT.exists()) {
            fr = new FileReader(GOTA_FOTA_RESULT);
            try {
                fr.read(buf1);
            } finally {
                fr.close();
            }
        }
        // fota_result为0时，再以error_code为准
        if (FS_ERROR_CODE.exists()) {
            fr = new FileReader(FS_ERROR_CODE);
            try {
                fr.read(buf2);
            } finally {
                fr.close();
            }
        }
        // fota_result全为0时改用error_code的值
        if (equals(buf1, origiValue)) {
            // 取buf2来判断
            if (!equals(buf2, origiValue)) {
                buf1 = buf2;
            } else {
                buf1 = origiValue;
            }
        }
        // Result is fota_result's chars whenever any of them is nonzero, else error_code's, else
        // four zeros; for example, fota_result missing and error_code nonzero returns the
        // error_code chars. Only the first four chars of each file are read, so the trailing
        // newline written by handleInitFile is ignored.
        return buf1;
    }

    /**
     * Element-wise compare: false on a null array or unequal lengths, true only when every
     * position matches; readUpdateStatus uses it against an all-zero array to test whether a code
     * is empty.
     */
    private boolean equals(char[] ori, char[] tar) {
        if (ori == null || tar == null || ori.length != tar.length) {
            return false;
        }

        boolean ret = true;
        for (int i = 0; i < ori.length; i++) {
            if (ori[i] != tar[i]) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    /** 初始化更新变量 */
    public void handleInitVariable() {
        // Any failure in the reset sequence is logged and swallowed, so callers never see an
        // exception, and the steps after the failing one do not run.
        try {
            setVariableForUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(LOG_TAG, "etVariableForUpdate exception:" + e.getMessage());
        }
    }

    // 设置更新执行时各个变量值
    private void setVariableForUpdate() throws Exception {

        int value = 0;

        // 所谓清空值，其实是将值设置为0
        GOTA_DIRECTORY.mkdirs();
        // The directory must exist before the chmod and the file writes below; the chmod 777
        // command string is passed to AndroidCMD.runCMD.
        AndroidCMD.runCMD("chmod 777 " + GOTA_DIRECTORY);

        // 1:将保存更新结果文件路径的文件"/data/upversion/result_file"删除。写结果路径到文件
        GOTA_RESULT_FILE.delete();
        writeResultPathToFile(GOTA_RESULT_FILE, RESULT_PATH);

        // 2：将存储更新结果的文件"/data/upversion/fota_result"写入4个0
        GOTA_FOTA_RESULT.delete();
        // value is 0, so fota_result becomes four zero chars plus a newline.
        writeValueToFile(GOTA_FOTA_RESULT, value);

        // out log
        char[] statusCode = readUpdateStatus();
        // At this point fota_result is already zero but error_code is not yet reset, so this line
        // shows the old error_code value if it held any nonzero char.
        Log.i(LOG_TAG, "read statusCode = " + (int) statusCode[0] + " "
                + (int) statusCode[1] + " " + (int) statusCode[2] + " " + (int) statusCode[3]);

        GOTA_DIR.mkdirs();
        AndroidCMD.runCMD("chmod 777 " + GOTA_DIR);
        FS_ERROR_CODE.delete();

        // 将error_code初始化为0000
        writeValueToFile(FS_ERROR_CODE, value);

        // 读取并打印初始化后的状态码
        statusCode = readUpdateStatus();
        // Both files now hold zeros, so this read returns four zeros.
        Log.i(LOG_TAG, "read statusCode = " + (int) statusCode[0] + " "
                + (int) statusCode[1] + " " + (int) statusCode[2] + " " + (int) statusCode[3]);
    }

    /**
     * Creates /cache/fota and /data/upversion when missing and opens their permissions with chmod
     * 777, without touching any file inside them.
     */
    public void chmodFileMod() {

        if (!GOTA_DIR.exists()) {
            GOTA_DIR.mkdirs();
        }
        AndroidCMD.runCMD("chmod 777 " + GOTA_DIR);

        if (!GOTA_DIRECTORY.exists()) {
            GOTA_DIRECTORY.mkdirs();
        }
        AndroidCMD.runCMD("chmod 777 " + GOTA_DIRECTORY);

    }

    /**
     * Writes the path text with no trailing newline, replacing any existing content, then passes
     * sync to AndroidCMD.runCMD.
     */
    private void writeResultPathToFile(File file, String value) throws Exception {
        FileWriter fw = new FileWriter(file);
        fw.write(value);
        fw.close();
        AndroidCMD.runCMD("sync");
    }

    private void writeValueToFile(File file, int value) throws Exception {
        handleInitFile(file, value);
    }

    /**
     * FileWriter.write(int) writes one char from the low 16 bits, so each shift emits one char: 0
     * gives four zero chars, while 0x01020304 gives 0x0304, 0x0203, 0x0102, 0x0001. The newline
     * follows, and the close and sync run even if a write fails.
     */
    private void handleInitFile(File file, int value) throws Exception {
        FileWriter fw = new FileWriter(file);
        try {
            fw.write(value);
            fw.write(value >> 8);
            fw.write(value >> 16);
            fw.write(value >> 24);
            fw.write("\n");
        } finally {
            fw.close();
            AndroidCMD.runCMD("sync");
        }
    }
}
