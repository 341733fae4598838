/*
 * Catches any exception no thread handles, once the first getInstance call installs it as the
 * process-wide default handler. On a crash it prints the trace and appends a report to applog.txt
 * in the app cache directory. It then stops the photo and download services and the downloader.
 * Finally it either shows a restart toast and exits through AppExitHelper after two seconds, or
 * passes the crash to the handler that was installed before it. The static writeLog methods also
 * serve as a plain file logger that the static loggingDisabled flag switches off.
 */
package com.ralbemex.ezshare.share;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.ralbemex.ezshare.EZApplication;
import com.ralbemex.ezshare.imageview.download.DownloadService;
import com.ralbemex.ezshare.service.UpdatePhotoService;
import com.ralbemex.ezshare.util.AppExitHelper;
import com.ralbemex.ezshare.util.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/**
	 * Read by handleCrash: while false the crash toast is shown, and handleCrash sets it back to
	 * false after every crash it handles.
	 */
	public static boolean restartInProgress = false;

	public static boolean loggingDisabled = false;

	private Context context = null;

	private Thread.UncaughtExceptionHandler defaultHandler;

	private static CrashHandler instance = null;

	private  StringBuffer stackTraceText;
	
	private CrashHandler(Context context ) {
		this.context = context;

		// Keeps the previous default handler so a crash can still be forwarded to it when
		// handleCrash returns false.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * Only the first call creates and installs the handler; later calls return that instance and
	 * ignore their context argument.
	 */
	public static CrashHandler getInstance(Context context){
		if (null == instance){
			instance = new CrashHandler(context);
		}
		return instance;
	}
	
	/**
	 * Order matters: recordStackTrace must fill stackTraceText before handleCrash reads it.
	 */
	public void uncaughtException(Thread thread, Throwable throwable) {
		// 调试日志
		throwable.printStackTrace();
		// 保存至缓冲
		recordStackTrace(throwable);
		// 写入到log
		writeLog(throwable);
		// 关闭服务
		shutdownServices();
		// 重启应用程序
		if (handleCrash(throwable) == false && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, throwable);
		} else {
			// Gives the toast thread about two seconds to show before the app is exited.
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
			}

			AppExitHelper.getInstance().exitApp(context, true);
		}
	}

	/**
	 * Running flags are cleared before each stopService call and the intents are nulled; any
	 * exception, such as calling stop on a null photoDownloader, is swallowed and skips the
	 * remaining steps.
	 */
	private void shutdownServices() {
		try {
			if (EZApplication.photoServiceIntent != null) {
				UpdatePhotoService.running = false;
				context.stopService(EZApplication.photoServiceIntent);
				EZApplication.photoServiceIntent = null;
			}
			if (EZApplication.downloadServiceIntent != null) {
				DownloadService.running = false;
				context.stopService(EZApplication.downloadServiceIntent);
				EZApplication.downloadServiceIntent = null;
			}
			EZApplication.photoDownloader.stop();
			EZApplication.photoDownloader = null;
		} catch (Exception e) {
		} 
	}

	public static void writeLog( String message) {
		if (loggingDisabled)
			return;
		String filePath = EZApplication.cacheDir + File.separator + "applog.txt";
		File logFile = new File(filePath);
		try {
			// Size cap: a file over 1024 * 1000 = 1,024,000 bytes is deleted before this entry is
			// written, so logging starts over in an empty file.
			if (logFile.exists() && logFile.length() > (1024 * 1000)) {
				logFile.delete();
			}
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
			// Opens in append mode; each entry holds a timestamp, app version, device model and
			// Android release, then the message, and any failure is silently dropped.
			PrintStream stream = new PrintStream(new FileOutputStream(
					logFile, true));
			stream.print("'\r\n");
			stream.print( new SimpleDateFormat("'\r\n Exception:'yyyy.MM.dd HH:mm:ss").format(new Date()));
			stream.print(" \r\n version :" + EZApplication.versionName );
			stream.print(" \r\n device :" + android.os.Build.MODEL );
			stream.print(" \r\n adnroid version :" + android.os.Build.VERSION.RELEASE );
			stream.print(" \r\n log :" + message);
			stream.close();
		} catch (Throwable t1) {
		}
	}

	/**
	 * Same size cap and entry header as the String overload, but the entry ends with the full
	 * stack trace of ex instead of a message.
	 */
	public static void writeLog(Throwable ex) {
		if (loggingDisabled)
			return;
		
		String filePath = EZApplication.cacheDir + File.separator + "applog.txt";
		File logFile = new File(filePath);
		try {
			// 如果文件大于1000KB，直接删除
			if (logFile.exists() && logFile.length() > (1024 * 1000)) {
				logFile.delete();
			}
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
			PrintStream stream = new PrintStream(new FileOutputStream(
					logFile, true));
			stream.print("'\r\n");
			stream.print(new SimpleDateFormat(
					"'\r\n Exception:'yyyy.MM.dd HH:mm:ss").format(new Date()));
			stream.print(" \r\n version :" + EZApplication.versionName );
			stream.print(" \r\n device :" + android.os.Build.MODEL );
			stream.print(" \r\n adnroid version :" + android.os.Build.VERSION.RELEASE );
			ex.printStackTrace(stream);
			stream.close();
		} catch (Throwable t1) {
		}
	}

	/**
	 * Builds a fresh buffer holding the exception message followed by one stack frame per line;
	 * this is the text handleCrash logs.
	 */
	private void recordStackTrace(Throwable ex) {
		stackTraceText = new StringBuffer();
		stackTraceText.append(ex.getMessage() + "\n");
		StackTraceElement[] trace = ex.getStackTrace();
		int count = trace.length;
		for (int i = 0; i < count; i++) {
			StackTraceElement element = trace[i];
			stackTraceText.append(element.toString() + "\n");
		}
	}

	/**
	 * Returns false only when ex or context is null, which makes uncaughtException forward to the
	 * previous handler; otherwise it logs the dump, may show a toast, and returns true.
	 */
	private boolean handleCrash(final Throwable ex) {
		if ((ex == null) || (context == null))
			return false;
		
		AppLog.logErrorWithTrace("Crash dump", stackTraceText.toString(), ex);

		if (restartInProgress == false) {
			// The toast runs on a new thread with its own Looper because Toast needs one on the
			// calling thread; Looper.loop then keeps this thread alive so the message can display.
			new Thread() {
				public void run() {
					try {
						Looper.prepare();
						Toast.makeText(context.getApplicationContext(),
								"程序出现异常重启中...(" + ex.getMessage() + ")",
								Toast.LENGTH_LONG).show();
						Looper.loop();
					} catch (Throwable e1) {
					}
				}
			}.start();
		}

		restartInProgress = false;
		
		return true;
	}
}
