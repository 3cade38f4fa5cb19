/*
 * The launcher activity. Each time it is created it hands the app's SharedPreferences to an
 * InstallReporter and starts it, which reports the first open once per installation.
 */
package ru.quaravan.app;

import android.app.Activity;
import android.os.Bundle;

public final class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new InstallReporter(
                this,
                getSharedPreferences(getPackageName(), MODE_PRIVATE)
        ).start();
    }
}
