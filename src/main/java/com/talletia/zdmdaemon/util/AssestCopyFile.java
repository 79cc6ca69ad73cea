/*
 * Copies one file out of the app's assets, in 1 KB chunks, either to an absolute path or into the
 * app's private files directory.
 */
package com.talletia.zdmdaemon.util;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 *复制assets目录下的文件到其他指定路径下
 * */
public class AssestCopyFile extends CopyFile {
	private static final String LOG_TAG = "zdm_zc";
	
	public AssestCopyFile(Context context) {
		this.context = context;
	}

	@Override
	public void doCopy(String srcFileName, String destFileName, boolean isPathFullName) throws Exception{
		Log.i(LOG_TAG, "[AssestCopyFile]doCopy destFileName=" + destFileName);
		InputStream is = null;
		FileOutputStream os = null;
		try {
			Log.i(LOG_TAG, "[AssestCopyFile]new File ");
			File saveFile = new File(destFileName);
			Log.i(LOG_TAG, "[AssestCopyFile]new File success : " + saveFile.getPath());
			if(saveFile.exists())
			{
				saveFile.delete();
			}

			is = context.getResources().getAssets().open(srcFileName);
			Log.i(LOG_TAG, "[AssestCopyFile]context.getResources().getAssets().open success ");

			// When isPathFullName is false, destFileName goes to openFileOutput, which takes a
			// bare file name, not a path.
			if(isPathFullName)
			{
				os = new FileOutputStream(saveFile);
			}
			else
			{
				os = context.openFileOutput(destFileName, Context.MODE_PRIVATE);
			}
			
			byte[] buffer = new byte[1024];
			int count = 0;
			while ((count = is.read(buffer)) !=-1) {
				os.write(buffer, 0, count);
			}
			if(saveFile.exists())
				Log.i(LOG_TAG, "target " + saveFile.getPath() + " exist!");
		} finally {
			// Errors while closing are ignored, but any failure to open or copy still propagates
			// to the caller.
			try {
				is.close();
				os.close();
			} catch (Exception ex) {
			}
		}
	}

}
