/*
 * Screen for choosing how long the display stays on, and for starting or stopping KeepOnService to
 * match. onResume loads saved settings and fills the views; onPause reads the views back and
 * saves. A button click reads the views, picks an option, starts or stops the service with the
 * settings as extras, then closes the activity. Settings go to the activity's own preferences and
 * are copied to the shared service file the boot receiver reads.
 */
package com.weltedor.android.screenon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.weltedor.android.screenon.helpers.AdUtils;
import com.weltedor.android.screenon.helpers.AppUtils;
import com.weltedor.android.screenon.helpers.DialogUtils;
import com.weltedor.android.screenon.helpers.LabeledItem;
import com.weltedor.android.screenon.helpers.PrefKeys;
import com.google.android.gms.ads.AdView;

public class ScreenOnActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    protected AdView adView = null;

    /**
     * Kept apart from timerOptions; their values 0 and -1 are the codes the service and boot
     * receiver test.
     */
    protected LabeledItem systemOption = null;
    protected LabeledItem alwaysOption = null;

    protected boolean allowDim = false;
    protected boolean runAsService = true;
    protected boolean resumeKeepOn = false;
    protected boolean resumeOnReboot = false;

    protected LabeledItem[] timerOptions = new LabeledItem[0];
    protected LabeledItem selectedOption = null;
    /**
     * The spinner's timer value, kept separately so the spinner can show it even while the system
     * or always option is chosen.
     */
    protected int spinnerValue = 0;

    /**
     * Label and value arrays are paired by index, and extra labels reuse the last parsed value.
     * Example: labels A, B, C with vals 5, 10 give the values 5, 10 and 10. vals must be non-empty
     * and every entry must parse as an int, since vals[0] becomes the default spinnerValue.
     */
    protected void initOptions() {
        systemOption = new LabeledItem(getResources().getString(R.string.on_system), 0);
        alwaysOption = new LabeledItem(getResources().getString(R.string.on_always), -1);

        String[] labels = getResources().getStringArray(R.array.on_options);
        String[] vals = getResources().getStringArray(R.array.on_option_values);
        int value = 0;

        timerOptions = new LabeledItem[labels.length];

        for (int i = 0; i < timerOptions.length; i++) {
            if (i < vals.length)
                value = Integer.parseInt(vals[i]);
            timerOptions[i] = new LabeledItem(labels[i], value);
            timerOptions[i].index = i;
        }

        spinnerValue = Integer.parseInt(vals[0]);

        selectedOption = systemOption;
    }

    protected void setupViews() {
        Spinner spinner = (Spinner) findViewById(R.id.spinner_timer);
        ArrayAdapter<LabeledItem> adapter = new ArrayAdapter<LabeledItem>(this,
                android.R.layout.simple_spinner_item, timerOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setPromptId(R.string.keep_on);
        // The system and always options are not in the spinner list, so it shows the stored spinner
        // value.
        for (int i = 0; i < timerOptions.length; i++) {
            // The first timer with a matching value wins; with no match, the spinner keeps its
            // default position.
            if (spinnerValue == timerOptions[i].value) {
                spinner.setSelection(i);
                break;
            }
        }
        spinner.setOnItemSelectedListener(this);

        // Check boxes
        CheckBox dimmedChkBox = (CheckBox) findViewById(R.id.chkbox_dimmed);
        dimmedChkBox.setChecked(allowDim);

        CheckBox runAsServiceChkBox = (CheckBox) findViewById(R.id.chkbox_service);
        runAsServiceChkBox.setChecked(runAsService);

        CheckBox resumeChkBox = (CheckBox) findViewById(R.id.chkbox_resume);
        resumeChkBox.setChecked(resumeKeepOn);

        CheckBox resumeOnRebootChkBox = (CheckBox) findViewById(R.id.chkbox_resume_reboot);
        resumeOnRebootChkBox.setChecked(resumeOnReboot);

        Button butt = (Button) findViewById(R.id.btn_system);
        butt.setOnClickListener(this);

        butt = (Button) findViewById(R.id.btn_always);
        butt.setOnClickListener(this);

        butt = (Button) findViewById(R.id.btn_next);
        butt.setOnClickListener(this);

        // onClick has no case for close, so this button only reads the views and finishes.
        butt = (Button) findViewById(R.id.btn_close);
        butt.setOnClickListener(this);

        butt = (Button) findViewById(R.id.btn_exit);
        butt.setOnClickListener(this);
    }

    /**
     * Writes the full settings to the activity's preferences, then the subset the boot receiver
     * needs to the shared service file; the spinner value goes only to the first. commit writes
     * synchronously.
     */
    protected void saveSettings() {
        SharedPreferences.Editor edt = getPreferences(Context.MODE_PRIVATE).edit();
        edt.putInt("Key_KeepOnValue", selectedOption.value);
        edt.putBoolean("Key_AllowDim", allowDim);
        edt.putBoolean("Key_RunAsService", runAsService);
        edt.putBoolean("Key_ResumeKeepOn", resumeKeepOn);
        edt.putBoolean("Key_ResumeOnReboot", resumeOnReboot);
        edt.putInt("Key_SpinnerValue", spinnerValue);
        edt.commit();

        edt = App.getAppContext().getSharedPreferences(PrefKeys.servicePrefName, Context.MODE_PRIVATE).edit();
        edt.putInt("Key_KeepOnValue", selectedOption.value);
        edt.putBoolean("Key_AllowDim", allowDim);
        edt.putBoolean("Key_RunAsService", runAsService);
        edt.putBoolean("Key_ResumeKeepOn", resumeKeepOn);
        edt.putBoolean("Key_ResumeOnReboot", resumeOnReboot);
        edt.commit();
    }

    /**
     * Expects initOptions to have run. The chosen option comes from onValue; the stored spinner
     * value only sets the spinner.
     */
    protected void loadSettings() {
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        int onValue = sharedPref.getInt("Key_KeepOnValue", 0);

        allowDim = sharedPref.getBoolean("Key_AllowDim", false);
        runAsService = sharedPref.getBoolean("Key_RunAsService", true);
        resumeKeepOn = sharedPref.getBoolean("Key_ResumeKeepOn", false);
        resumeOnReboot = sharedPref.getBoolean("Key_ResumeOnReboot", false);
        spinnerValue = sharedPref.getInt("Key_SpinnerValue", spinnerValue);

        // Starts from the current choice: 0 and -1 map to the fixed options, then any timer with
        // the same value overrides. An unknown value keeps the previous selection. Example: stored
        // 15 with a 15-minute timer selects that timer.
        if (onValue == 0) {
            selectedOption = systemOption;
        } else if (onValue == -1) {
            selectedOption = alwaysOption;
        }
        for (int i = 0; i < timerOptions.length; i++) {
            if (onValue == timerOptions[i].value) {
                selectedOption = timerOptions[i];
                break;
            }
        }
        if (selectedOption == null)
            selectedOption = timerOptions[0];
    }

    /**
     * Copies the check boxes and spinner into fields, so onClick and onPause act on what the views
     * currently show.
     */
    protected void readViews() {
        CheckBox chkBoxDimmed = (CheckBox) findViewById(R.id.chkbox_dimmed);
        allowDim = chkBoxDimmed.isChecked();

        CheckBox chkBoxRunAsService = (CheckBox) findViewById(R.id.chkbox_service);
        runAsService = chkBoxRunAsService.isChecked();

        CheckBox resumeChkBox = (CheckBox) findViewById(R.id.chkbox_resume);
        resumeKeepOn = resumeChkBox.isChecked();

        CheckBox resumeOnRebootChkBox = (CheckBox) findViewById(R.id.chkbox_resume_reboot);
        resumeOnReboot = resumeOnRebootChkBox.isChecked();

        Spinner spinner = (Spinner) findViewById(R.id.spinner_timer);
        LabeledItem item = (LabeledItem) spinner.getSelectedItem();
        // Only spinnerValue changes here; selectedOption follows the spinner only when the timer
        // button is pressed.
        spinnerValue = item.value;
    }

    @Override
    public void onClick(View view) {
        readViews();

        switch (view.getId()) {
            case R.id.btn_system:
                selectedOption = systemOption;
                // With run-as-service set, the system option still starts the service with value
                // 0, which holds no wake lock but keeps the notification; otherwise the service is
                // stopped.
                if (runAsService)
                    startKeepOnService();
                else
                    stopKeepOnService();
                break;
            case R.id.btn_always:
                selectedOption = alwaysOption;
                startKeepOnService();
                break;
            case R.id.btn_next:
                Spinner spinner = (Spinner) findViewById(R.id.spinner_timer);
                selectedOption = (LabeledItem) spinner.getSelectedItem();
                startKeepOnService();
                break;
            case R.id.btn_exit:
                selectedOption = systemOption;
                stopKeepOnService();
                break;
        }
        // Every button ends the activity; onPause then saves the option just chosen.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The returned ad view is destroyed in onDestroy.
        adView = AdUtils.loadAdView(this.findViewById(android.R.id.content), R.id.adView);

        initOptions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        if (adView != null)
            adView.destroy();

        super.onDestroy();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        // An item was selected. You can retrieve the selected item using
        // parent.getItemAtPosition(pos)
        if (parent.getId() == R.id.spinner_timer) {
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        // Another interface callback
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
            case R.id.help_option:
                DialogUtils.showFormattedDialog(this, R.string.label_help, R.string.help_text, null);
                break;
            case R.id.about_option:
                AppUtils.showAboutDialog(this);
                break;
            default:
                return super.onOptionsItemSelected(mi);
        }
        return true;
    }

    @Override
    protected void onPause() {
        // Saving here lets the next onResume and the boot receiver see the current choices.
        readViews();
        saveSettings();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Must run before setupViews, which pushes the loaded fields into the spinner and check
        // boxes.
        loadSettings();
        setupViews();
    }

    /**
     * Sends the chosen option's label and value plus the check box settings; the service shows the
     * label as text for value 0. Starting a running service only replaces its settings. Start
     * errors are shown in a dialog rather than propagated.
     */
    protected void startKeepOnService() {
        Log.d("Acme.KeepScreenOn", "startKeepOnService() called");
        try {
            Intent itStartService = new Intent(this, KeepOnService.class);
            itStartService.putExtra("Key_KeepOnName", selectedOption.label);
            itStartService.putExtra("Key_KeepOnValue", selectedOption.value);
            itStartService.putExtra("Key_AllowDim", allowDim);
            itStartService.putExtra("Key_RunAsService", runAsService);
            itStartService.putExtra("Key_ResumeKeepOn", resumeKeepOn);
            itStartService.putExtra("Key_ResumeOnReboot", resumeOnReboot);

            ComponentName compName = startService(itStartService);
            Log.d("Acme.KeepScreenOn", "compName=" + compName);
        } catch (Exception e) {
            e.printStackTrace();
            DialogUtils.showDialog(this, R.string.label_error, "Failed to starting Service, error=" + e.getMessage());
        }
    }

    protected void stopKeepOnService() {
        Log.d("Acme.KeepScreenOn", "stopKeepOnService called");
        // Stopping leads to the service's onDestroy, which ends the loop and releases the wake
        // lock.
        Intent itStopService = new Intent(this, KeepOnService.class);
        stopService(itStopService);
    }
}
