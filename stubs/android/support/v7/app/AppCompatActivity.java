/*
 * Stand-in for the support library's AppCompatActivity (appcompat's aar needs an artifact that
 * is not served here): a plain Activity whose support action bar hands on to the platform's.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        return new ActionBar(this);
    }
}
