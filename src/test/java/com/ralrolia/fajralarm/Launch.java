/*
 * Starts the app in its host here, Robolectric, as a tap on the launcher icon would, and prints
 * what the settings screen then shows. Not a test: run it with `mvn -q test -Dtest=Launch`.
 */
package com.ralrolia.fajralarm;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent tap = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> main =
                (Class<? extends Activity>) Class.forName(tap.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(main, tap).setup().get();
        System.out.println(((TextView) screen.findViewById(R.id.tvStatus)).getText());
        System.out.println(((TextView) screen.findViewById(R.id.btnTime)).getText());
    }
}
