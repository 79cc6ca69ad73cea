/*
 * Prepares a firmware-over-the-air update and reads back its result, passing all state through
 * files under /cache rather than through fields. prepare sends fixed 16-char records to a FIFO in
 * /cache/fota, then deletes and rewrites a set of marker files there, including the update type.
 * reboot writes a recovery command file and schedules a reboot into recovery. readUpdateStatus
 * deletes the delta files and checks the AP and BP success markers. prepare leaves those markers
 * zeroed, and zeroed markers read as failure, so success is reported only if something else
 * rewrites them after prepare.
 */
package com.talletia.zdmdaemon.redbend;

import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Fota {
	
	public static String UpdateTypeName = "updateType";
	public static int DefaultValue = -1;
	/**
	 * prepare checks for these delta images and readUpdateStatus deletes them; prepare only logs
	 * when either is missing.
	 */
	public static String bootFileStr = "/data/dm/delta/multi_image.delta";
	public static String systeFileStr = "/data/dm/delta/system.delta";
	/**
	 * Recovery reads its command from COMMAND_FILE; reboot recreates this directory and replaces
	 * the command and log files before each reboot.
	 */
	private static File RECOVERY_DIR = new File("/cache/recovery");
	private static File COMMAND_FILE = new File(RECOVERY_DIR, "command");
	private static File LOG_FILE = new File(RECOVERY_DIR, "log");
	/**
	 * Marker files under FOTA_DIR carry update state across the reboot; setVariableForUpdate
	 * deletes each one and rewrites it as four chars and a newline.
	 */
	private static File FOTA_DIR = new File("/cache/fota");
	private static File AP_UPDATE_SUCCED = new File(FOTA_DIR, "ap_update_succed");
	private static File BP_UPDATE_SUCCED = new File(FOTA_DIR, "bp_update_succed");
	@SuppressWarnings("unused")
	private static File FS_UPDATE_SUCCED = new File(FOTA_DIR, "fs_update_succeed");
	private static File BOOTIMG_COPY = new File(FOTA_DIR, "bootimg_copy");
	private static File UPDATE_TYPE = new File(FOTA_DIR, "update_type");
	private static File UPDATE_DONE = new File(FOTA_DIR, "update_done");
	private static File AP_ERROR_CODE = new File(FOTA_DIR, "ap_error_code");
	private static File BP_ERROR_CODE = new File(FOTA_DIR, "bp_error_code");
	@SuppressWarnings("unused")
	private static File FS_ERROR_CODE = new File(FOTA_DIR, "error_code");
	private static File UPDATE_LANGUAGE = new File(FOTA_DIR, "update_language");
	private static File SYSTEM_VERIFY = new File(FOTA_DIR, "system_verify");
	private static File UPDATE_SYS_VERIFY = new File(FOTA_DIR, "update_sys_verify");
	/**
	 * FOTA_FIFO receives the 16-char records built by dataWriteToFifo, one record per
	 * setFlashFlagbyOb call.
	 */
	private static File FOTA_FIFO = new File(FOTA_DIR, "fota_fifo");
	/**
	 * INIT_VALUE is the reset value for marker files; the UPDATE_TYPE_* values are the updateType
	 * codes prepare acts on, stored as the first char of UPDATE_TYPE.
	 */
	private static int INIT_VALUE = 0; 
	private static int UPDATE_TYPE_BOOT = 1;
	private static int UPDATE_TYPE_SYS = 2;
	private static int UPDATE_TYPE_BOTH = 3;


	/**
	 * Any exception is logged and swallowed, so callers can't tell whether the FIFO writes or
	 * marker resets succeeded. Records are sent in this order: for updateType 1, records 3, 1, 6,
	 * 4, 5; for 3, records 1, 8, 4, 5; for 2, only record 1.
	 */
	public void prepare(int updateType) {
		try {
				if(!isFotaFileExist())
					{
						Log.e("zdmDaemon", "file not exist");
					}
				if (!FOTA_DIR.exists()) {					
					FOTA_DIR.mkdirs();
				}									
				// Only a boot update sends record 3, and it goes before record 1.
				if (updateType == UPDATE_TYPE_BOOT) {
					setFlashFlagbyOb(3);
				}
				
				setFlashFlagbyOb(1);
				setVariableForUpdate(updateType);
		} catch (Exception e) {
			Log.e("zdmDaemon", "fota exception");
			e.printStackTrace();
		}
	}
	
	/**
	 * An IOException from writing the command file propagates before any reboot is scheduled. new
	 * Handler() binds to the calling thread's Looper, so the caller's thread needs one; the reboot
	 * runs there 100 ms later through the given context.
	 */
	public void reboot(String prompt, final Context context) throws IOException {  

       Log.i("zdmDaemon","VdmcFumoHandler, reboot");

		RECOVERY_DIR.mkdirs();              

		// Old command and log files are removed first, so recovery sees only the command written
		// below.
		deleteCommand();
		LOG_FILE.delete();

      {
			Log.i("zdmDaemon","VdmcFumoHandler, reboot, write command=" + prompt);
			FileWriter command = new FileWriter(COMMAND_FILE);
			try {
				command.write(prompt);
				command.write("\n");
				command.flush();
				boolean commandfile = COMMAND_FILE.exists();
				Log.i("zdmDaemon", "command file: " + commandfile);

			} finally {
				command.close();
            }
		}

		Log.i("zdmDaemon","VdmcFumoHandler, reboot, send reboot intent begin");

		Handler handler = new Handler();
		Runnable runnable = new Runnable() {
			public void run() {
				Log.i("zdmDaemon","recovery");
				PowerManager pManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				pManager.reboot("recovery");
			}
		};
		// The method returns right after posting, and the reboot happens later on the handler's
		// thread.
		handler.postDelayed(runnable,100);
		Log.i("zdmDaemon","VdmcFumoHandler, reboot, send reboot intent end");
	}

	/**
	 * Returns 0, 0, 90, 90 when both markers match their success patterns; otherwise it returns
	 * four zero chars, because a new char array starts zeroed. The delta files are deleted first,
	 * whatever the result.
	 */
	public  char[] readUpdateStatus() {
		char[] buf = new char[4];
		deleteFile(systeFileStr);
		deleteFile(bootFileStr);
		if(resultAPUpdate() && resultBPUpdate())
		{
			Log.i("zdmDaemon", "update Succeed");		
			buf[0]=0;
			buf[1]=0;
			buf[2]=90;
			buf[3]=90;
		} 
		else 
		{
			Log.i("zdmDaemon", "update failed");
		}
		return buf;

	}
	private void deleteFile(String fileName)
	{
		File fl = new File(fileName);
		if (fl.exists()) {
			fl.delete();
		}
		
	}
	
	/**
	 * True only when both delta files exist.
	 */
	private boolean isFotaFileExist() {
		boolean AP = false,BP=false;  
		if(existFile(systeFileStr))
			AP = true;
		if(existFile(bootFileStr))
			BP = true;
		if(AP&&BP)
			{Log.i("zdmDaemon", "ap and bp exist");
			return true;
			}
		else
			return false;
		
	}
	
	private boolean existFile(String file) {
		boolean exists = false;  
		File   f   =   new   File(file);  
		if   (f.exists())  
		{  
		    exists = true;  
		}
		return exists;

	}
	
	/**
	 * Opens FOTA_FIFO and writes the 16-char record for flag. A flag outside 1 to 8 yields no
	 * record; the resulting exception, like any write failure, is printed and swallowed.
	 */
	private void setFlashFlagbyOb(int flag) throws IOException 
	{ 		
		
		char arrays[] = dataWriteToFifo(flag); 
		  Log.i("zdmDaemon", "setFlashFlagbyOb() flag = " + Integer.toString(flag));
  		   try
  		   {     
  		   FileWriter fw = new FileWriter(FOTA_FIFO);
  	           {
  	         fw.write(arrays, 0, arrays.length);
  	         fw.close();
  		       }  
  		   } catch (Exception e) 
  		   {        
  		 		e.printStackTrace();   
  		   }

	}
	
    /**
     * Flags 1 to 8 each get a 16-char record; positions that are not set stay zero. Any other flag
     * is logged and gives null.
     */
    private char[] dataWriteToFifo(int obFlag) 
    {
		char arrays[] = null;

		try 
		{
			switch (obFlag) 
			{
			case 1:
				arrays = new char[16];
				arrays[0] = '\1';
				arrays[4] = '\1';
				break;
			case 2:
				arrays = new char[16];
				arrays[0] = '\1';
				arrays[4] = '\2';
				break;
			case 3:
				arrays = new char[16];
				arrays[0] = '\2';
				arrays[8] = '\1';
				arrays[10] = 'Z';
				arrays[11] = 'Z';
				break;
			case 4:
				arrays = new char[16];
				arrays[0] = '\2';
				arrays[4] = '\1';
				break;
			case 5:
				arrays = new char[16];
				arrays[0] = '\2';
				arrays[4] = '\2';
                arrays[9] = 8;
                arrays[10] = 'k';
				arrays[11] = 'Z';
				break;
			case 6:
				arrays = new char[16];
				arrays[0] = '\2';
				arrays[4] = '\5';
				arrays[8] = '\1';
				break;
			case 7:
				arrays = new char[16];
				arrays[0] = '\2';
				arrays[4] = '\5';
				arrays[8] = '\2';
				break;
			case 8:
				arrays = new char[16];
				arrays[0] = '\2';
				arrays[4] = '\5';
				arrays[8] = '\3';
				break;
			default:
				Log.i("zdmDaemon", "fatal error");
				arrays = null;
				break;
			}
		} 
		catch (Exception e) 
		{
			System.out.println("=============Exception:" + e);
			arrays = null;
		}
		
		return arrays;
	}
	 
    /**
     * Deleting every marker before rewriting it keeps stale results from an earlier run from
     * surviving. UPDATE_TYPE is written only for types 1, 2 or 3 and stays deleted otherwise.
     * Records 4 and 5 are sent for every type except 2, unknown types included.
     */
    private void setVariableForUpdate(int updateType) throws IOException
    {                   
       int initValue = INIT_VALUE;  
       Log.i("zdmDaemon","VdmcFumoHandler, setVariableForUpdate");
       // FileWriter can't create a missing parent directory, so the directory is made here as
       // well.
       FOTA_DIR.mkdirs();
       // init below variable
       AP_UPDATE_SUCCED.delete();
       BP_UPDATE_SUCCED.delete();
       BOOTIMG_COPY.delete();
       UPDATE_TYPE.delete();
       UPDATE_DONE.delete();
       AP_ERROR_CODE.delete();
       BP_ERROR_CODE.delete();
       UPDATE_LANGUAGE.delete();
       SYSTEM_VERIFY.delete();
       UPDATE_SYS_VERIFY.delete();
       UPDATE_LANGUAGE.delete();
       Log.i("zdmDaemon","VdmcFumoHandler, setVariableForUpdate write value");
       writeValueToFile(AP_UPDATE_SUCCED, initValue);
       writeValueToFile(BP_UPDATE_SUCCED, initValue);
       writeValueToFile(BOOTIMG_COPY, initValue);
       if(updateType == UPDATE_TYPE_BOOT)
       {
          writeValueToFile(UPDATE_TYPE, UPDATE_TYPE_BOOT);
          setFlashFlagbyOb(6);
       } 
       else if(updateType == UPDATE_TYPE_SYS)
       {
          writeValueToFile(UPDATE_TYPE, UPDATE_TYPE_SYS);
       }
       else if(updateType == UPDATE_TYPE_BOTH)
       {
          writeValueToFile(UPDATE_TYPE, UPDATE_TYPE_BOTH);
          setFlashFlagbyOb(8);
       }                         
       writeValueToFile(UPDATE_DONE, initValue);
       writeValueToFile(AP_ERROR_CODE, initValue);
       writeValueToFile(BP_ERROR_CODE, initValue);
       writeValueToFile(UPDATE_LANGUAGE, initValue);
       writeValueToFile(SYSTEM_VERIFY, initValue);
       writeValueToFile(UPDATE_SYS_VERIFY, initValue);
       
       if (updateType != UPDATE_TYPE_SYS) {
    	    setFlashFlagbyOb(4);
    	    setFlashFlagbyOb(5);
       }
    } 
    
    /**
     * Each write(int) stores the low 16 bits as one char. For value 3 the file holds chars 3, 0,
     * 0, 0 and a newline; for 0 it holds four zero chars and a newline.
     */
    private static void writeValueToFile(File file, int value) throws IOException
    {
       FileWriter fw = new FileWriter(file);
       try  
       {
          fw.write(value);
          fw.write(value >> 8);
          fw.write(value >> 8);
          fw.write(value >> 8);
          fw.write("\n");
       }
       finally
       {
          fw.close();
       }
    }  
    
    private void deleteCommand() {
        if (COMMAND_FILE != null) {
        	COMMAND_FILE.delete();
        	 Log.i("zdmDaemon","delete command");
        }
    }

	/**
	 * True only when the first four chars match the fixed pattern that starts with char 2; a
	 * missing or unreadable file gives false. The zeros written by setVariableForUpdate never
	 * match.
	 */
	private boolean resultAPUpdate() {
		boolean ret = false;

		try {

			char buf[] = readStatus(AP_UPDATE_SUCCED);
			if ((buf[0] == '\2') && (buf[1] == '\0') && (buf[2] == '\132')
					&& (buf[3] == '\132')) {
				ret = true;
			} else {
				ret = false;
			}
		} catch (Exception e) {
			Log.i("zdmDaemon", "APExist. Exception!!");
			ret = false;
		}

		return ret;
	}

	/**
	 * Same check as resultAPUpdate, applied to BP_UPDATE_SUCCED, except that the first char must
	 * be 3.
	 */
	private boolean resultBPUpdate() {
		boolean ret = false;
		Log.i("zdmDaemon", "resultBPUpdate in");
		try {

			char buf[] = readStatus(BP_UPDATE_SUCCED);
			if (buf[0] == '\3' && (buf[1] == '\0') && (buf[2] == '\132')
					&& (buf[3] == '\132')) {
				ret = true;
			} else {
				ret = false;
			}
		} catch (Exception e) {
			Log.i("zdmDaemon", "BPExist. Exception!!");

			ret = false;
		}

		return ret;
	}


    /**
     * A single read call takes at most four chars, and a shorter file leaves the rest zero. A
     * missing file throws FileNotFoundException to the caller.
     */
    private char[] readStatus(File filename) throws IOException
    {
       char buffer[] = new char[4];
       Log.i("zdmDaemon","readStatus filename = " + filename);
       FileReader fr = new FileReader(filename);
       try
       {
          fr.read(buffer); 
       }
       finally
       {
          fr.close();
       }
       Log.i("zdmDaemon", filename.getAbsolutePath() + " : " +
		     Integer.toHexString(buffer[0]) + " " +
		     Integer.toHexString(buffer[1]) + " " +
		     Integer.toHexString(buffer[2]) + " " +
		     Integer.toHexString(buffer[3]));
       return buffer;
    }
    	


	
}
