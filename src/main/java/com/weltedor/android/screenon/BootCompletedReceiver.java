/*
 * After the device finishes booting, reads the settings that ScreenOnActivity last copied into the
 * shared service preference file. It restarts KeepOnService only when the saved choice is the
 * always option (-1) and resume on reboot is enabled. The restart sends the same extras the
 * activity sends. loadSettings fills the fields first, then onReceive decides from them.
 */
package com.weltedor.android.screenon;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.weltedor.android.screenon.helpers.PrefKeys;

public class BootCompletedReceiver extends BroadcastReceiver
{
    private int keepOnValue = 0;
    private boolean allowDim = false;
    private boolean runAsService = false;
    private boolean resumeKeepOn = false;
    private boolean resumeOnReboot = false;

    /**
     * Defaults apply when nothing has been saved yet, so a fresh install yields keepOnValue 0 and
     * no restart.
     */
    protected void loadSettings()
    {
        SharedPreferences prefs = App.getAppContext().getSharedPreferences(PrefKeys.servicePrefName, Context.MODE_PRIVATE);
        keepOnValue = prefs.getInt("Key_KeepOnValue", 0);
        allowDim = prefs.getBoolean("Key_AllowDim", false);
        runAsService = prefs.getBoolean("Key_RunAsService", true);
        resumeKeepOn = prefs.getBoolean("Key_ResumeKeepOn", false);
        resumeOnReboot = prefs.getBoolean("Key_ResumeOnReboot", false);
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
            try {
                loadSettings();

                Log.d("Acme.KeepScreenOn", "onValue=" + keepOnValue + ", resumeOnReboot=" + resumeOnReboot);
                // -1 is the always option's value, so timer and system choices are never restarted
                // here.
                if (keepOnValue == -1 && resumeOnReboot) {
                    Intent itStartService = new Intent(context, KeepOnService.class);
                    // The service shows the name only for value 0, so with -1 this label appears
                    // only in its log output.
                    itStartService.putExtra("Key_KeepOnName", "Until I turn off");
                    itStartService.putExtra("Key_KeepOnValue", keepOnValue);
                    itStartService.putExtra("Key_AllowDim", allowDim);
                    itStartService.putExtra("Key_RunAsService", runAsService);
                    itStartService.putExtra("Key_ResumeKeepOn", resumeKeepOn);

                    ComponentName compName = context.startService(itStartService);
                    Log.d("Acme.KeepScreenOn", "compName=" + compName);
                }
            }
            catch(Exception e) {
                // Failures while reading settings or starting the service are printed and
                // otherwise dropped, so the device boots without keep-on.
                e.printStackTrace();
            }
        }
    }
}
