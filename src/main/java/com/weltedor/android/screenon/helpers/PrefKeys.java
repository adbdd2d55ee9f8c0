package com.weltedor.android.screenon.helpers;

import com.weltedor.android.screenon.App;

/**
 * The name depends on App's class name, so moving or renaming App changes it.
 */
public class PrefKeys {
    // used for shared preferences' name
    public static final String servicePrefName = App.class.getName() + ".servicePref";
}
