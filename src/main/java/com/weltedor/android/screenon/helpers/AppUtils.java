/*
 * Helpers for the app itself: reading its own package info, formatting a millisecond count as a
 * clock-style string, and showing the about dialog. The about text fills the version label from
 * the package info, then hands the title and message to DialogUtils.showDialog.
 */
package com.weltedor.android.screenon.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.weltedor.android.screenon.R;

/**
 * 经常要用的app的工具类
 */
public class AppUtils {

    /**
     * 获取PackageInfo
     */
    public static PackageInfo getPackageInfo(Context context) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure the error is logged and null is returned, so callers must check
            // for null, as showAboutDialog does.
            Log.e("Example.KeepScreenOn", "Failed to get PackageInfo:" + e.getMessage(), e);
        }
        return packageInfo;
    }

    /**
     * 将毫秒改变为时间
     */
    public static String formatDuration(long duration) {
        //转换成秒
        long seconds = duration / 1000;
        //代表分钟和小时
        long mins = 0;
        long hours = 0;

        //当秒大于等于0的时候
        if (seconds >= 0) {
            //将秒转换成分钟,剩下来的秒为除以60的余数
            mins = seconds / 60;
            // Example: 3,725,000 ms gives 3725 s, which is 62 min with 5 s left, then 1 h with 2
            // min left, printed as 01:02:05. 65,000 ms gives 00:01:05, with no hour part.
            if (mins > 0) {
                seconds = seconds % 60;

                //将分钟转换成小时,剩下的分钟为除以60的余数
                hours = mins / 60;
                if (hours > 0) {
                    mins = mins % 60;
                }
            }
        }

        //StringBuffer是线程安全的StringBuilder,StringBuilder用于单线程字符串缓冲
        StringBuffer sb = new StringBuffer();
        // The hour field is printed only when non-zero, so short durations come out as mm:ss.
        if (hours > 0) {
            sb.append(String.format("%02d:", hours));
        }
        sb.append(String.format("%02d:", mins));
        sb.append(String.format("%02d", seconds));
        return sb.toString();
    }

    /**
     * 显示about_dialog
     */
    public static void showAboutDialog(Context context) {
        String title = context.getResources().getString(R.string.label_about) + " " + context.getResources().getString(R.string.app_name);
        PackageInfo packageInfo = getPackageInfo(context);
        String version = context.getResources().getString(R.string.label_about_version);
        String support = context.getResources().getString(R.string.label_about_support);
        String copyright = context.getResources().getString(R.string.label_about_copyright);

        if (packageInfo != null) {
            // Every "?" in the version label is replaced by the version name. Without package info
            // the label is shown unchanged.
            version = version.replace("?", packageInfo.versionName);
        }

        String aboutMessage = version + "\n" + support + "\n" + copyright;
        DialogUtils.showDialog(context, title, aboutMessage);
    }

}
