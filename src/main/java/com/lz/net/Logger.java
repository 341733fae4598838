/*
 * Writes messages to the Android log at a priority filtered by a one-letter level, and can append
 * each one as a timestamped line to a text file on external storage. Only debug can be called from
 * outside.
 */
package com.lz.net;

import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
	private static Boolean enabled = true;
	private static Boolean writeToFile = false;
	private static char level = 'v';
	private static String logDir = "/sdcard/";
	private static int index = 0;
	private static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static String logFileName = "wificard_log.txt";

	public static void debug(String tag,String message){
		log(tag,message,'d');
	}
	/**
	 * With level 'v' every message goes to its own priority; a message the level filters out, such
	 * as 'd' under level 'e', is not dropped but written with Log.v.
	 */
	private static void log(String tag, String message, char msgLevel){
		if(enabled){
			if('e' == msgLevel && ('e' == level || 'v' == level)){
				Log.e(tag,message);
			}
			else if('w' == msgLevel && ('w' == level || 'v' == level)){
				Log.w(tag,message);
			}
			else if('d' == msgLevel && ('d' == level || 'v' == level)){
				Log.d(tag,message);
			}
			else if('i' == msgLevel && ('d' == level || 'v' == level)){
				Log.i(tag,message);
			}
			else{
				Log.v(tag,message);
			}
			// writeToFile starts false, so no file is written unless that field is changed.
			if(writeToFile){
				String sLevel = String.valueOf(msgLevel);
				appendToFile(sLevel,tag,message);
			}			
		}
	}
	
    /**
     * Opens the file, appends one line and closes it on each call; when external storage is
     * mounted, its root replaces logDir for this and every later call.
     */
    private static void appendToFile(String level, String tag, String message) {  
    	Date now = new Date();  
    	String date = dateFormat.format(now);
    	String log = date+"    "+level+"    "+tag+"    "+message;
    	if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
    		logDir = Environment.getExternalStorageDirectory().getAbsolutePath();
    	}
    
        File file = new File(logDir, logFileName);  
        try {  
            FileWriter filerWriter = new FileWriter(file, true);//后面这个参数代表是不是要接上文件中原来的数据，不进行覆盖  
            BufferedWriter bufWriter = new BufferedWriter(filerWriter);  
            bufWriter.write(log);  
            bufWriter.newLine();  
            bufWriter.close();  
            filerWriter.close();  
        } catch (IOException e) {  
            e.printStackTrace();  
        }  
    }  
	
}
