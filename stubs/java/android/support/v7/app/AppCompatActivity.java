// Stand-in for the Android support library's AppCompatActivity, which no registry reachable here serves:
// a plain Activity.
package android.support.v7.app;

public class AppCompatActivity extends android.app.Activity {
}
