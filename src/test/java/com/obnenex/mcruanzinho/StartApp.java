package com.obnenex.mcruanzinho;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in its host, Robolectric, from the manifest's launcher intent, and prints what the launcher shows.
 * Run with `mvn -B test -Dtest=StartApp`; its name keeps it out of the normal test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws ClassNotFoundException {
        // The package name is read from the application, and the launch intent resolves to the
        // manifest's launcher activity, so no class is named here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity launcher = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ListView screens = launcher.findViewById(R.id.screens);
        System.out.println(launcher.getTitle());
        // Prints each row as its toString gives it.
        for (int i = 0; i < screens.getCount(); i++)
            System.out.println("  " + screens.getItemAtPosition(i));
    }
}
