package com.talletia.zdmdaemon.util;

import android.util.Log;

import java.io.InputStreamReader;

public class AndroidCMD {
	
	/**
	 * cmd is split on whitespace and run without a shell. Its output is read to the end before the
	 * exit status is awaited, so a full pipe can't block it. The exit status and the combined
	 * stdout and stderr are only logged. Failures are logged and never thrown.
	 */
	public static void runCMD(String cmd) {
		String res = "";
		char[] buf = new char[1024];
		int status = -1;
		try {
			Process mProcess = new ProcessBuilder(cmd.trim().split("\\s+")).redirectErrorStream(true).start();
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
			status = mProcess.waitFor();
			mProcess.destroy();
			Log.i("DMC", "runCMD#" + cmd + " status = " + status + " res = "
					+ res);
		} catch (Exception e) {
			Log.e("DMC", "Exception runCMD#" + cmd);
			e.printStackTrace();
		}
	}
}
