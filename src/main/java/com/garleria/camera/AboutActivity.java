/*
 * Shows the app's name followed by its version name, centred in one full-screen text view. If the
 * package lookup fails, the version stays empty and only the name and a trailing space appear.
 */
package com.garleria.camera;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TextView tv = new TextView(this);
        tv.setGravity(Gravity.CENTER);
        tv.setText(getString(R.string.app_name) + " " + version);
        setContentView(tv);
    }
}
