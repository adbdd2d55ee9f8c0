/*
 * Checks the helper rules the features depend on: duration formatting, placeholder replacement,
 * timer options when the values array is shorter than the labels, and the banner lookup when the
 * layout has no ad view.
 */
package com.weltedor.android.screenon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.res.Resources;
import android.widget.FrameLayout;

import com.weltedor.android.screenon.helpers.AdUtils;
import com.weltedor.android.screenon.helpers.AppUtils;
import com.weltedor.android.screenon.helpers.DialogUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the features rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void durationsShowHoursOnlyWhenNonzero() {
        // Minutes and seconds are always two digits, and hours appear only from one hour up:
        // 3725000 ms is 1 h 2 min 5 s, giving 01:02:05, while 3599999 ms truncates to 59:59.
        assertEquals("00:00", AppUtils.formatDuration(0));
        assertEquals("01:05", AppUtils.formatDuration(65000));
        assertEquals("59:59", AppUtils.formatDuration(3599999));
        assertEquals("01:02:05", AppUtils.formatDuration(3725000));
    }

    @Test
    public void placeholdersAreReplacedInOrderAndLiterally() {
        // Placeholders are replaced one index at a time, in order, so text inserted earlier is
        // replaced later: {0} to {1} gives "{1} and {1}", then {1} to b gives "b and b". A $ and a
        // backslash are copied literally, and null arguments return the template unchanged.
        assertEquals("3 of {1}", DialogUtils.formatPlaceholders("{0} of {1}", new String[] {"3"}));
        assertEquals("b and b", DialogUtils.formatPlaceholders("{0} and {1}", new String[] {"{1}", "b"}));
        assertEquals("cost $1 \\", DialogUtils.formatPlaceholders("cost {0}", new String[] {"$1 \\"}));
        assertEquals("{0}", DialogUtils.formatPlaceholders("{0}", null));
    }

    @Test
    public void timerLabelsBeyondTheValuesReuseTheLastValue() {
        Resources appResources = RuntimeEnvironment.getApplication().getResources();
        // Only the values array shrinks to two entries, so the labels keep their full length and
        // the activity must pad the values.
        ScreenOnActivity activity = new ScreenOnActivity() {
            @Override
            public Resources getResources() {
                return new Resources(appResources.getAssets(), appResources.getDisplayMetrics(), appResources.getConfiguration()) {
                    @Override
                    public String[] getStringArray(int id) {
                        return id == R.array.on_option_values ? new String[] {"5", "10"} : super.getStringArray(id);
                    }
                };
            }
        };
        activity.initOptions();
        int labels = appResources.getStringArray(R.array.on_options).length;
        // Every label gets an option, and those past the two values reuse the last one, 10; the
        // spinner value starts at the first value, 5.
        assertEquals(labels, activity.timerOptions.length);
        assertEquals(5, activity.timerOptions[0].value);
        assertEquals(10, activity.timerOptions[1].value);
        assertEquals(10, activity.timerOptions[labels - 1].value);
        assertEquals(5, activity.spinnerValue);
        assertEquals(0, activity.selectedOption.value);
    }

    @Test
    public void noAdViewInTheLayoutGivesNoBanner() {
        // An empty layout has no view with the ad id, so no banner is returned.
        assertNull(AdUtils.loadAdView(new FrameLayout(RuntimeEnvironment.getApplication()), R.id.adView));
    }
}
