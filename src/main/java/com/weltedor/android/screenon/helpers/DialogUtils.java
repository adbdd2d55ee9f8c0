/*
 * Builds dialog text from string resources and shows it in a cancelable alert dialog with a single
 * close button. Templates hold numbered placeholders such as {0} and {1}. formatPlaceholders fills
 * them one by one through replacePlaceholder, and getFormattedString applies this to a resource
 * string. The showDialog overloads resolve resource IDs first and then reach the overload that
 * builds the AlertDialog.
 */
package com.weltedor.android.screenon.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.weltedor.android.screenon.R;

import java.util.regex.Matcher;

/**
 * 显示Dialog的工具类
 */
public class DialogUtils {

    public static String getFormattedString(Context context, int resourceId, String[] args) {
        String template = context.getResources().getString(resourceId);
        return formatPlaceholders(template, args);
    }

    /**
     * 用value替换template中的占位符{index}
     */
    public static String replacePlaceholder(String template, int index, String value) {
        String result = null;
        // A null template yields null.
        if (template != null) {
            // The braces are escaped because replaceAll reads the key as a regex. quoteReplacement
            // keeps $ and \ in the value literal, so "Cost {0}" with "$5" gives "Cost $5".
            String key = "\\{" + Integer.toString(index) + "\\}";
            result = template.replaceAll(key, Matcher.quoteReplacement(value));
        }
        return result;
    }

    /**
     * 给模板字符串和它的替换字符串转换成一个字符串
     */
    public static String formatPlaceholders(String template, String [] args) {
        if (template != null && args != null) {
            // Placeholders are filled in index order, so a value that itself contains a later
            // placeholder such as {1} is replaced too. A null template or args returns the
            // template unchanged.
            for (int i = 0; i < args.length; i++) {
                template = replacePlaceholder(template, i, args[i]);
            }
        }
        return template;
    }// formatPlaceholders

    public static void showFormattedDialog(Context context, int titleId, int messageId, String[] args) {
        String title = context.getResources().getString(titleId);
        String message = getFormattedString(context, messageId, args);
        showDialog(context, title, message);
    }

    public static void showDialog(Context context, int titleId, String message) {
        String title = context.getResources().getString(titleId);
        showDialog(context, title, message);
    }

    //显示对话框
    public static void showDialog(Context context, String title, String message) {
        //AlertDialog.Builder是个用来创建任意一个AlertDialog的可用的构造器,能设置title,内容文本,buttons,设置好后你能用show() 方法创建一个AlertDialog!
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setCancelable(true);
        //设置positive按钮
        builder.setPositiveButton(
                context.getResources().getString(R.string.label_close),
                new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Close only dismisses the dialog and triggers no other action.
                        dialog.dismiss();
                    }
                }
        );
        // show() both creates the dialog and displays it.
        builder.show();
    }

}
