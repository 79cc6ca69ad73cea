package com.talletia.zdmdaemon.util;

import android.util.Log;

import java.io.InputStreamReader;

public class AndroidCMD {
	
	/**
	 * Runtime.exec(String) splits cmd on whitespace and runs it without a shell. The exit status
	 * and the combined stdout and stderr are only logged. Failures are logged and never thrown.
	 */
	public static void runCMD(String cmd) {
		String res = "";
		char[] buf = new char[1024];
		int status = -1;
		try {
			Process mProcess = Runtime.getRuntime().exec(cmd);
			status = mProcess.waitFor();
			InputStreamReader input = new InputStreamReader(mProcess
					.getInputStream());
			int length = -1;
			while ((length = input.read(buf)) != -1) {
				if (res != null) {
					res += String.copyValueOf(buf, 0, length);
				}
			}
			input = new InputStreamReader(mProcess.getErrorStream());
			length = -1;
			while ((length = input.read(buf)) != -1) {
				if (res != null) {
					res += String.copyValueOf(buf, 0, length);
				}
			}
			Log.i("DMC", "runCMD#" + cmd + " status = " + status + " res = "
					+ res);
		} catch (Exception e) {
			Log.e("DMC", "Exception runCMD#" + cmd);
			e.printStackTrace();
		}
	}
}
