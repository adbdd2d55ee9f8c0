/*
 * Runs the app as a launcher would and shows its first screen as text and as an image. launch
 * finds the launcher activity through the package's launch intent and sets it up, and FeaturesTest
 * uses the same path. start walks the view tree, printing check boxes, non-empty text views and
 * spinners, then draws the decor view into a PNG. The fixed screen qualifiers and native graphics
 * mode give the drawing a real size and real pixels.
 */
package com.weltedor.android.screenon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric, its host here. The manifest's application is created,
 * then its MAIN/LAUNCHER activity is started; it prints what the screen shows and saves
 * target/screen.png. Run it with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    /** Starts the activity the manifest names for MAIN/LAUNCHER, as a launcher does. */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Null when the manifest declares no MAIN/LAUNCHER activity, and the next line then throws
        // NullPointerException.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start, resume and visible, so its views are
        // filled and laid out.
        return Robolectric.buildActivity(activityClass, intent).setup();
    }

    @Test
    public void start() throws Exception {
        View screen = launch().get().getWindow().getDecorView();
        print(screen);
        // The bitmap takes the decor view's laid-out size; for example, 360dp at xhdpi (2x) is 720
        // pixels wide.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // Throws FileNotFoundException when the target directory does not exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/screen.png");
    }

    private static void print(View view) {
        // The order of the branches matters. CheckBox is a TextView, so it is tested first. A
        // TextView with empty text prints nothing. Spinner is a ViewGroup, so it is matched before
        // the recursion and its children are never visited.
        if (view instanceof CheckBox)
            System.out.println("[" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + ((CheckBox) view).getText());
        else if (view instanceof TextView && ((TextView) view).length() > 0)
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        else if (view instanceof Spinner)
            System.out.println("Spinner: " + ((Spinner) view).getSelectedItem());
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
