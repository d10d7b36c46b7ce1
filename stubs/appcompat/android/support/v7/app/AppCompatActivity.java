/*
 * Stand-in for appcompat-v7's AppCompatActivity. appcompat is served only as AARs, which Maven
 * can't put on a class path, so this is a plain Activity for the activities that extend it.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
