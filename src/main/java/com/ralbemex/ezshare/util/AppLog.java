/*
 * Thin wrappers over android.util.Log. A null tag falls back to "EZSHARE", and debug and error
 * messages sent that way get the calling class, method and line from the stack as a prefix.
 */
package com.ralbemex.ezshare.util;

import android.util.Log;

public class AppLog {

	public AppLog() {
		
	}
	

	
	
	public static String getCallerInfo() {
    	StringBuffer buf = new StringBuffer();
    	
    	// Index 2 skips getCallerInfo itself and the logDebug or logError frame, so it names their
    	// caller. Called directly, it names the caller's caller instead.
    	StackTraceElement element = new Throwable().getStackTrace()[2];
    	buf.append(element.getClassName());
    	buf.append(".").append(element.getMethodName());
    	buf.append("(").append(element.getLineNumber()).append(") ");
    	
    	return buf.toString();
    }
	public static void logDebug(String tag, String msg) {
		if (tag == null) {
			Log.d("EZSHARE", getCallerInfo() + msg);
		} else {
			Log.d(tag, msg);
		}
	}

	public static void logErrorWithTrace(String tag, String msg, Throwable throwable) {
		if (tag == null) {
			tag = "EZSHARE";
		}

		Log.e(tag, msg, throwable);
	}

	public static void logException(Throwable e) {
		Log.e("EZSHARE", e.getMessage(), e);
	}
	
	public static void logError(String tag, String msg) {
        if (tag == null) {
            Log.e("EZSHARE", getCallerInfo() + msg);
        } 
        else {
            Log.e(tag, msg);
        }
    }

}
