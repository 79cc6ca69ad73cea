/*
 * Static helpers that copy one file over another, replacing the target, and delete a file; both
 * log failures instead of throwing.
 */
package com.talletia.zdmdaemon.util;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileManager {
    private static String TAG = "FileManager.";
    private static File FOTADir = new File("/cache/fota");

    /**
     * Returns true only when the whole copy finished and sync was run. A destination whose path
     * contains /cache/fota is copied only if that directory exists, while any other destination is
     * always attempted. For example, /cache/fota/x with no /cache/fota directory is logged and
     * returns false.
     */
    public static boolean copyFile(String srcFileName, String destFileName) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean hasSuccess = false;
        try {
            byte[] buffer = new byte[1024];
            int count = 0;
            if(FOTADir.exists() || !destFileName.contains(FOTADir.getAbsolutePath())) {
                deleteFile(destFileName);
                File saveFile = new File(destFileName);
                saveFile.createNewFile();
                fis = new FileInputStream(srcFileName);
                fos = new FileOutputStream(saveFile);
                while ((count = fis.read(buffer)) !=-1)
                {
                    fos.write(buffer, 0, count);
                }
                // The streams are closed before sync so the data is written out; the finally block
                // closes them again, which these stream types allow.
                fis.close();
                fos.close();
            	// The sync result is only logged, so a failed sync still counts as success.
            	AndroidCMD.runCMD("sync");
                hasSuccess = true;
            } else {
                Log.i(TAG, "FOTADir " + FOTADir.getAbsolutePath() + "not exists");
            }
        } catch(Exception e) {
            Log.d(TAG, "GOTA.copyUpdateFile() Exception : " + e.getMessage());
            e.printStackTrace();
        } finally {
            if(fis != null) {
                try {
                    fis.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
            if(fos != null) {
                try {
                    fos.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return hasSuccess;
    }
    
    /**
     * A missing file is only logged, and a failed delete is not reported.
     */
    public static void deleteFile(String fileName) {
        
        Log.d(TAG, "MyFile deleteFile fileName : " + fileName);
        try {
            File fl = new File(fileName);
            if(fl.exists()) {
                Log.d(TAG, "MyFile deleteFile file exist. Delete it");
                fl.delete();
            } else {
                Log.d(TAG, "MyFile deleteFile file none-exist");
            }
        } catch(Exception e) {
            Log.d(TAG, "MyFile deleteFile IOException : " + e.getMessage());
        }
    }
    
}
