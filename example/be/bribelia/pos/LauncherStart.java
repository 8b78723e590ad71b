/*
 * Starts every launcher activity of this app under Robolectric, as a home screen would, and prints
 * what each screen shows. It first registers a WebView provider package. It then builds each
 * activity the package manager resolves for the launcher intent. The main screen reports its
 * bridge's last loaded address and the print interface's availability. Any other screen has its
 * report text polled until complete and then printed.
 */
package be.bribelia.pos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: does the launcher's and the device's part, starts each launcher activity of the app
 * and prints what its screen shows. It asserts nothing. Run it with `mvn -B -Pstart test`.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {

    @Test
    public void start() throws Exception {
        // The device's part: a WebView provider, whose version Capacitor reads.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);

        // The launcher's part: the app's MAIN/LAUNCHER activities, each started from that intent.
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the query to this app, so launcher activities of other installed
        // packages are never started.
        Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(query, 0)) {
            // Copying the query keeps its action, category and package, and setClassName makes the
            // intent explicit, so each activity gets the intent a launcher would send.
            Intent launch = new Intent(query).setClassName(app, entry.activityInfo.name);
            Class<? extends Activity> type =
                    Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
            Activity screen = Robolectric.buildActivity(type, launch)
                    .create().start().resume().visible().get();
            System.out.println("=== " + entry.activityInfo.name);
            System.out.println("Title: " + screen.getTitle());
            if (screen instanceof MainActivity) {
                WebView page = ((MainActivity) screen).getBridge().getWebView();
                PrintBridge print = (PrintBridge) shadowOf(page).getJavascriptInterface("BribeliaPrint");
                System.out.println("Loaded address: " + shadowOf(page).getLastLoadedUrl());
                System.out.println("BribeliaPrint.available(): " + print.available());
            } else {
                ViewGroup content = screen.findViewById(android.R.id.content);
                // Relies on the layout DiagnosticActivity builds: a scroll view as the content's
                // first child, holding the report text view.
                TextView report = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
                // A background thread fills the report and posts it to the main looper. Each pass
                // sleeps to give that thread time, then idles the looper to run the post. After 60
                // seconds of wall-clock time the loop gives up.
                long deadline = System.currentTimeMillis() + 60_000;
                while (!report.getText().toString().endsWith("End of report.\n")
                        && System.currentTimeMillis() < deadline) {
                    Thread.sleep(20);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // Prints whatever text is present, so a timed-out run shows a partial report or
                // the placeholder rather than failing.
                System.out.println(report.getText());
            }
        }
    }
}
