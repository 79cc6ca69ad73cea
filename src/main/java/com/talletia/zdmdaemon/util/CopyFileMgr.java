/*
 * Keeps one shared manager, created on first request, and caches one CopyFile per copy type, so
 * repeated requests for a type reuse the same copier. Every type, known or unknown, gets an
 * AssestCopyFile.
 */
package com.talletia.zdmdaemon.util;

import android.content.Context;

import java.util.HashMap;

public class CopyFileMgr {
	public static final int ASSEST_COPY_TYPE = 1;
	
	private static CopyFileMgr instance = null;
	private CopyFile copyFile;
	private HashMap<Integer, CopyFile> copyFileHolder = new HashMap<Integer, CopyFile>();
	private Context context;
	
	private CopyFileMgr(Context context) {
		this.context = context;
	}
	
	/**
	 * The first call's context is kept; later calls return the same instance and ignore their
	 * argument.
	 */
	public static CopyFileMgr CreateCopyMgrInstance(Context context) {
		if (instance == null) {
			instance = new CopyFileMgr(context);
		}
		return instance;
	}
	
	public CopyFile getCopyFileInstance(int copyType) {
		copyFile = copyFileHolder.get(copyType);
		if (copyFile == null) {
			copyFile = createCopyFileInstance(copyType);
			copyFileHolder.put(copyType, copyFile);
		}
		return copyFile;
	}

	public CopyFile createCopyFileInstance(int copyType) {
		switch (copyType){
		case ASSEST_COPY_TYPE:
			//复制assest下的文件
			copyFile = new AssestCopyFile(context);
			break;
		default:
			copyFile = new AssestCopyFile(context);
			break;
		}
		return copyFile;
	}
}
