/*
 * Base type for copiers that copy a named source to a destination using a context set by
 * subclasses.
 */
package com.talletia.zdmdaemon.util;

import android.content.Context;

public abstract class CopyFile {
	protected Context context;
	
	/**
	 * 复制的文件为permitting权限,仅自己拥有读写权限, private
	 * */
	public abstract void doCopy(String srcFileName, String destFileName, boolean isPathFullName) throws Exception;

}
