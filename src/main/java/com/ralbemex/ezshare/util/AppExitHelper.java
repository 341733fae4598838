/*
 * Ends the app process, optionally arranging for EZShareActivity to start again. On a background
 * thread it finishes each activity in the shared static activities list, then sets an alarm to
 * start the app again one second later when a restart is asked for, and finally kills the process.
 */
package com.ralbemex.ezshare.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.ralbemex.ezshare.EZShareActivity;

import java.util.List;

public class AppExitHelper {

    private static AppExitHelper instance;
    /**
     * Filled by code outside this class; exitApp reads it and skips a null list or null entries.
     */
    public static List<Activity> activities;

    private AppExitHelper() {
    }

    public static AppExitHelper getInstance() {
        if (instance == null) {
            instance = new AppExitHelper();
        }
        return instance;
    }

    /**
     * Returns at once because the work runs on a new thread. The alarm must be set before
     * killProcess, since no line after that call runs.
     */
    public void exitApp(final Context context, final boolean restart) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                //关闭所有Activity
                if (activities != null) {
                    for (Activity activity : activities) {
                        if (activity != null) {
                            try {
                                activity.finish();
                            } catch (Exception e) {
                            }
                        }
                    }
                }

                if (restart) {
                    //显示启动项
                    Intent intent = new Intent(context.getApplicationContext(), EZShareActivity.class);
                    PendingIntent restartIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // RTC counts wall-clock time, so the launch fires at now + 1000 ms, and it
                    // does not wake a sleeping device.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent);// 1秒钟后重启应用
                }

                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        }).start();
    }
}
