/*
 * Broadcast receiver that carries an update-report flag across a reboot through shared preferences
 * and reports the result as a broadcast. A recovery-reboot broadcast resets the status file under
 * /cache/fota, sets and saves the report flag, records whether the update type extra differs from
 * the default, and starts the daemon service. On boot, loadConfigReport fills the fields from
 * preferences before handleReportStatus reads them. If the flag is set, it reads a four-char
 * status code from the file, or through Fota when the redbend flag is set, broadcasts "Successful"
 * or "Dismatch", clears the flag and resets the file. A third action kills the background
 * processes of another package.
 */
package com.talletia.zdmdaemon;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.talletia.zdmdaemon.redbend.Fota;
import com.talletia.zdmdaemon.util.AndroidCMD;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

//receiver to listen boot complete event and sync broadcast with zdmapp
public class ZdmDaemonReceiver extends BroadcastReceiver
{
    
    private static final String LOG_TAG = "ZdmDaemonReceiver";

    /**
     * Created lazily on the first onReceive call, together with editor; every other method that
     * touches preferences assumes both are set.
     */
    private SharedPreferences settings;

    private SharedPreferences.Editor editor;

    public static final String KEY_ZDM_DAEMON_PREFERENCES = "zdmDaemon";

    public static final String CONF_KEY_REPORT = "report";

    public static final String CONF_KEY_INIT_VALUE = "init";

    public static final String CONF_KEY_NEED_COPY = "copy";

    public static final String CONF_KEY_FORREDBEND = "for_redbend";

    private static final String KILL_ZDMAPP = "android.intent.action.KILL_ZDMAPP";

    private static final String GET_FUMO_RESULT = "android.intent.action.GET_FUMO_RESULT";

    private static final String RECOVERY_REBOOT = "android.intent.action.RECOVERY_REBOOT";

    public static final String CONF_KEY_REPORT_VALUE = "status";

    public static File GOTA_DIR = new File("/cache/fota");

    public static File FS_ERROR_CODE = new File(GOTA_DIR, "error_code");

    /**
     * Static, so it holds the four chars read most recently by any instance; isSuccessful checks
     * this value, not a fresh read.
     */
    private static char statusCode[] = null;

    private static final String reportCode_action = "com.talletia.zdm.GOTA_CODE";

    private boolean report = false;

    private Context context;

    private int initValue;

    private boolean copy;

    private boolean forRedbend;

    //onReceive method handle BROADCAST_INTENT if app get message
    @Override
    public void onReceive(Context context, Intent intent)
    {
        this.context = context;
        if (null == settings)
        {
            initSharedPreference(context);
        }
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED))
        {

            Log.i(LOG_TAG, "[ZdmDaemonReceiver]recv ACTION_BOOT_COMPLETED ");
            // Must run before handleReportStatus, which reads the report, initValue and forRedbend
            // fields that this call fills.
            loadConfigReport();
            handleReportStatus(context);
            chmodFileMod();
        }
        if (intent.getAction().equals(RECOVERY_REBOOT))
        {
            // initValue is only loaded in loadConfigReport, so on this path it holds whatever this
            // instance already has, 0 by default.
            handleInitVariable();
            this.report = true;
            // The saved true flag is what makes the next boot send a status broadcast.
            saveReportStatus(this.report);
            startServiceforReboot(intent);
        }

        // Calling equalsIgnoreCase on the constant returns false rather than throwing when the
        // action is null.
        if (KILL_ZDMAPP.equalsIgnoreCase(intent.getAction()))
        {
            killZdmApp(context);
        }
    }

    private void saveReportStatus(boolean report)
    {
        this.editor.putBoolean(CONF_KEY_REPORT, report);
        this.editor.commit();
    }

    private void initSharedPreference(Context context)
    {
        settings = context.getSharedPreferences(KEY_ZDM_DAEMON_PREFERENCES, Context.MODE_PRIVATE);
        editor = settings.edit();

    }

    public final boolean isReport()
    {
        return report;
    }

    public final void setReport(boolean report)
    {
        this.report = report;
    }

    /**
     * Does nothing unless the report flag loaded from preferences is true.
     */
    private synchronized void handleReportStatus(Context context)
    {
        if (report)
        {
            try
            {
                doReportStatus(context);
            }
            catch (Exception e)
            {
                Log.e(LOG_TAG, "[ZdmDaemonReceiver]doReportStatus ERROR! " + e.getMessage());
            }
            finally
            {
                // Running in finally clears the flag even when reading failed, so a status is
                // reported at most once per recovery reboot.
                this.editor.putBoolean(CONF_KEY_REPORT, false);
                this.editor.commit();
                this.setReport(false);
                handleInitVariable();
            }
        }
    }

    private void handleInitVariable()
    {
        try
        {
            setVariableForUpdate();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(LOG_TAG, "[dmDaemonReceiver]setVariableForUpdate exception:" + e.getMessage());
        }
    }

    public char[] readUpdateStatus() throws Exception
    {
        // The file may hold fewer than four chars; any slot that is not filled stays '\0' and
        // makes isSuccessful false.
        char buffer[] = new char[4];
        FileReader errorCodeFile = new FileReader(FS_ERROR_CODE);
        try
        {
            errorCodeFile.read(buffer);
        }
        finally
        {
            errorCodeFile.close();
        }
        return buffer;
    }

    public void setVariableForUpdate() throws Exception
    {
        // The directory is created and opened up, the old file is deleted and rewritten from
        // initValue, and then it is read back only so the log shows what was written.
        GOTA_DIR.mkdirs();
        AndroidCMD.runCMD("chmod 777 " + GOTA_DIR);
        FS_ERROR_CODE.delete();
        writeValueToFile(FS_ERROR_CODE, initValue);
        statusCode = readUpdateStatus();
        Log.i(LOG_TAG, "[ZdmDaemonReceiver]read statusCode = " + (int) statusCode[0] + " " + (int) statusCode[1] + " "
                + (int) statusCode[2] + " " + (int) statusCode[3]);

    }

    private static void writeValueToFile(File savepath, int value) throws Exception
    {
        handleInitFile(savepath, value);
    }

    // writes the value as four chars, lowest byte first, followed by a newline
    private static void handleInitFile(File savepath, int value) throws Exception
    {
        FileWriter fileWriter = new FileWriter(savepath);
        try
        {
            for (int i = 0; i < 4; i++)
            {
                // Writer.write(int) keeps the low 16 bits, so for larger values each char can also
                // carry bits from the next byte.
                fileWriter.write(value);
                value >>= 8;
            }
            fileWriter.write("\n");
        }
        finally
        {
            fileWriter.close();
            // Runs the shell sync after closing, so the written data is flushed to storage before
            // any later reboot.
            AndroidCMD.runCMD("sync");
        }
    }

    private void doReportStatus(Context context) throws Exception
    {
        Log.i(LOG_TAG, "[ZdmDaemonReceiver]enter doReportStatus ");
        readStatusCodeAndSend(context);

    }

    private void readStatusCodeAndSend(Context context) throws Exception
    {
        // The forRedbend flag was saved by startServiceforReboot during the recovery-reboot
        // broadcast, so it selects the reader for the update that was started then.
        if (forRedbend)
        {
            Fota mFota = new Fota();
            statusCode = mFota.readUpdateStatus();
        }
        else
        {
            statusCode = readUpdateStatus();
        }
        Log.i(LOG_TAG, "[ZdmDaemonReceiver]read statusCode = " + (int) statusCode[0] + " " + (int) statusCode[1] + " "
                + (int) statusCode[2] + " " + (int) statusCode[3]);
        if (isSuccessful())
        {
            String result = "Successful";
            Log.i(LOG_TAG, "[ZdmDaemonReceiver]sendStatusBroadCast result = " + result);
            sendStatusBroadCast(context, result);
        }
        else
        {
            String result = "Dismatch";
            Log.i(LOG_TAG, "[ZdmDaemonReceiver]sendStatusBroadCast result = " + result);
            sendStatusBroadCast(context, result);
        }
    }

    private void sendStatusBroadCast(Context context, String result)
    {
        // The receiver of the GOTA_CODE action gets the result string under this extra key.
        final String STATUS_CODE = "statusCode";
        Intent intent = new Intent();
        intent.setAction(reportCode_action);
        intent.putExtra(STATUS_CODE, result);
        context.sendBroadcast(intent);
        Log.i(LOG_TAG, "[ZdmDaemonReceiver]sended " + reportCode_action + " broadcast");
    }

    private boolean isSuccessful()

    {
        // Only the exact sequence NUL, NUL, 'Z', 'Z' counts as success; every other content,
        // including a short file, gives "Dismatch".
        if (statusCode[0] == 0 && statusCode[1] == 0 && statusCode[2] == 'Z' && statusCode[3] == 'Z')
        {
            return true;
        }
        return false;
    }

    private void startService()
    {
        Intent svc = new Intent(context, ZdmDaemon.class);
        context.startService(svc);
    }

    private void startServiceforReboot(Intent originIntent)
    {
        Intent svc = new Intent();
        svc.setAction("com.talletia.zdmdaemon.ZdmDaemon");
        // Restricting the action-based intent to this app's package lets it resolve only to the
        // daemon service.
        svc.setPackage(context.getPackageName());

        svc.putExtra(ZdmDaemon.OPERATION, ZdmDaemon.RECOVERY_REBOOT);
        // The delta file path and update type are forwarded unchanged from the broadcast to the
        // service.
        svc.putExtra(ZdmDaemon.DELTA_FILE, originIntent.getStringExtra(ZdmDaemon.DELTA_FILE));
        svc.putExtra(Fota.UpdateTypeName, originIntent.getIntExtra(Fota.UpdateTypeName, Fota.DefaultValue));

        // A non-default update type marks the update as redbend, so the next boot reads the status
        // through Fota instead of the error_code file.
        if (originIntent.getIntExtra(Fota.UpdateTypeName, Fota.DefaultValue) != Fota.DefaultValue)
        {
            editor.putBoolean(CONF_KEY_FORREDBEND, true);
            editor.commit();
        }
        else
        {
            editor.putBoolean(CONF_KEY_FORREDBEND, false);
            editor.commit();
        }
        context.startService(svc);
    }

    private void loadConfigReport()
    {
        this.report = settings.getBoolean(CONF_KEY_REPORT, false);
        // If no value is stored, the status file is later reset to four NUL chars.
        initValue = settings.getInt(CONF_KEY_INIT_VALUE, 0);
        copy = settings.getBoolean(CONF_KEY_NEED_COPY, false);
        forRedbend = settings.getBoolean(CONF_KEY_FORREDBEND, false);
    }

    private void chmodFileMod()
    {
        if (!GOTA_DIR.exists())
        {
            GOTA_DIR.mkdirs();
        }
        // Opens the directory to every user so that processes other than this one can write the
        // status file.
        final String cmd = "chmod 777 " + GOTA_DIR;
        AndroidCMD.runCMD(cmd);
    }

    private void killZdmApp(Context context)
    {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // This only ends processes of that package that are in the background.
        activityManager.killBackgroundProcesses("com.talletia.zdm");
        Log.d(LOG_TAG, "exitApplication");
    }
}
