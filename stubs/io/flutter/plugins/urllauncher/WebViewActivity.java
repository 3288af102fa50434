// Compile stand-in for a type of the url_launcher plugin, which is not part of this program: only its
// unreachable kind touches it.
package io.flutter.plugins.urllauncher;

import android.app.Activity;

public class WebViewActivity extends Activity {
}
