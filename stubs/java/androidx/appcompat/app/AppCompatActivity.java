// Stand-in for androidx.appcompat's AppCompatActivity (one user, GSInhouseActivity, which needs
// nothing beyond a plain Activity); the real AAR needs a dozen AARs' resources merged.
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
