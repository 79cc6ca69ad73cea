/*
 * Started service that reboots the device into recovery to apply an update when asked. onStart and
 * onStartCommand both route the start intent to handleCommand, which reads the OPERATION,
 * DELTA_FILE and update-type extras. For the RECOVERY_REBOOT operation it either hands the delta
 * path to Fota when an update type other than Fota.DefaultValue is given, or writes that path into
 * the recovery command file and reboots into recovery through PowerManager. mRedelivery decides
 * the restart mode returned to the system.
 */
package com.talletia.zdmdaemon;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.talletia.zdmdaemon.redbend.Fota;
import com.talletia.zdmdaemon.util.AndroidCMD;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * ZDM升级重启服务
 * 
 * 
 */
public class ZdmDaemon extends Service {

    private static String LOG_TAG = "ZdmDaemon";

    public static final String OPERATION = "OPERATION";
    public static final String DELTA_FILE = "com.talletia.zdmdaemon.DELTA_FILE";

    public static final String RECOVERY_REBOOT =
            "com.talletia.zdmdaemon.RECOVERY_REBOOT";

    // recovery启动会读这个目录下的command文件
    private File RECOVERY_DIR = new File("/cache/recovery");
    /**
     * reboot deletes and rewrites this file before each recovery reboot.
     */
    private File COMMAND_FILE = new File(RECOVERY_DIR, "command");

    /**
     * Defaults to true, so unless setIntentRedelivery(false) is called the system redelivers the
     * last intent if the process is killed.
     */
    private boolean mRedelivery = true;

    /**
     * 为true时onStartCommand返回START_REDELIVER_INTENT，否则返回START_NOT_STICKY
     * 
     * @param enabled
     */
    public void setIntentRedelivery(boolean enabled) {
        mRedelivery = enabled;
    }

    @Override
    public void onCreate() {}

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(LOG_TAG, "[ZdmDaemon]onStart");

        // The return value is dropped here; onStartCommand is overridden without calling super, so
        // the framework's default route from onStartCommand into onStart is not taken.
        handleCommand(intent);
    }

    private int handleCommand(Intent intent) {
        Log.i(LOG_TAG, "[ZdmDaemon]handleCommand");

        if (intent == null) {
            // A null intent, a missing OPERATION or an operation other than RECOVERY_REBOOT all
            // end with the same restart-mode return and no other effect.
            return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
        }

        String operation = intent.getStringExtra(OPERATION);
        String deltaName = intent.getStringExtra(DELTA_FILE);
        int updateTypeValue =
                intent.getIntExtra(Fota.UpdateTypeName, Fota.DefaultValue);

        Log.i(LOG_TAG, "[ZdmDaemon]OPERATION : " + operation);
        Log.i(LOG_TAG, "[ZdmDaemon]DELTA_FILE : " + deltaName);
        Log.i(LOG_TAG, "[ZdmDaemon]updateTypeValue : " + updateTypeValue);

        if (operation == null) {
            return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
        }

        if (operation.equals(RECOVERY_REBOOT)) {
            // With no DELTA_FILE extra the default argument line is used; for example, deltaName
            // null gives --update_package=/cache/update.zip.
            String deltaPath =
                    deltaName != null ? deltaName : "--update_package=/cache/update.zip";
            // 使用驱动升级
            if (updateTypeValue != Fota.DefaultValue) {
                // A new Fota is built per command; prepare takes the update type before reboot
                // gets the path and this service as the Context. An IOException from reboot is
                // only printed, so the service carries on without this code rebooting.
                Fota mFota = new Fota();
                mFota.prepare(updateTypeValue);
                try {
                    mFota.reboot(deltaPath, this);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                reboot(deltaPath);
            }
        }

        return mRedelivery ? START_REDELIVER_INTENT : START_NOT_STICKY;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(LOG_TAG, "[ZdmDaemon]onStartCommand");

        return handleCommand(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.i(LOG_TAG, "[ZdmDaemon]onDestroy");

    }

    /**
     * Writes flagParameters plus a newline as the whole content of /cache/recovery/command, passes
     * sync to AndroidCMD.runCMD, then reboots with reason recovery. If the write throws an
     * IOException it logs and returns, so a failed write stops before the reboot.
     */
    private void reboot(String flagParameters) {
        Log.i(LOG_TAG, "[ZdmDaemon]reboot");

        RECOVERY_DIR.mkdirs();
        COMMAND_FILE.delete();
        try {
            FileWriter command = new FileWriter(COMMAND_FILE);
            command.write(flagParameters);
            command.write("\n");
            command.close();
            AndroidCMD.runCMD("sync");
        } catch (IOException e) {
            Log.e(LOG_TAG, "[ZdmDaemon]IOException");
            e.printStackTrace();
            return;
        }

        PowerManager pm =
                (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // PowerManager.reboot does not return when the reboot succeeds, so the log line after it
        // is reached only if the reboot does not happen.
        pm.reboot("recovery");

        Log.i(LOG_TAG, "[ZdmDaemon]reboot end");
    }

}
