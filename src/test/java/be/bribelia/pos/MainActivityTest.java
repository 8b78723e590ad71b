/*
 * Checks the main screen's print path under Robolectric with two shadows. One shadow makes a
 * WebView finish loading as soon as it is asked and remembers which views loaded. The other
 * records each job handed to Android's print manager in place of printing it. launch runs before
 * each test: it clears the static records, sets a WebView provider and starts the activity from
 * its launcher intent. It then takes the PrintBridge exposed to the page as BribeliaPrint and
 * forgets the loads made during startup. The tests then check which addresses get printed, with
 * what attributes, and which are refused.
 */
package be.bribelia.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.WebView;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainActivityTest.LoadingWebView.class, MainActivityTest.RecordingPrintManager.class})
public class MainActivityTest {

    /** Plays the host's part: a page finishes loading as soon as it is asked for. */
    @Implements(WebView.class)
    public static class LoadingWebView extends ShadowWebView {
        /**
         * Static, so it outlives each shadow instance and lets tests see which views loaded in
         * order; it must be cleared between tests.
         */
        static final List<WebView> loaded = new ArrayList<>();
        @RealObject WebView real;

        @Implementation
        protected void loadUrl(String url) {
            // Records the real view, not the shadow, so tests can compare it with the bridge's own
            // WebView and read its settings.
            loaded.add(real);
            // Page-finished callbacks fire here, before the load is recorded, so code that waits
            // for a page to load and then prints runs at once.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }

        @Implementation
        protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
            // The adapter's layout and write callbacks do nothing, so no document is ever
            // produced; tests look only at what reaches print.
            return new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                        android.os.CancellationSignal signal, LayoutResultCallback callback,
                        android.os.Bundle extras) {}

                @Override
                public void onWrite(PageRange[] pages, android.os.ParcelFileDescriptor destination,
                        android.os.CancellationSignal signal, WriteResultCallback callback) {}
            };
        }
    }

    /** Records what reaches Android's print framework. */
    @Implements(PrintManager.class)
    public static class RecordingPrintManager {
        /**
         * Jobs and attributes are added together, so the same index refers to one print call in
         * both lists.
         */
        static final List<String> jobs = new ArrayList<>();
        static final List<PrintAttributes> attributes = new ArrayList<>();

        @Implementation
        protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attrs) {
            jobs.add(name);
            attributes.add(attrs);
            // Returns no job object; the recorded name and attributes are all the tests inspect.
            return null;
        }
    }

    private MainActivity activity;
    private PrintBridge bridge;

    @Before
    public void launch() {
        // These lists are static and shared by all tests in the class, so they must be emptied
        // before each test.
        RecordingPrintManager.jobs.clear();
        RecordingPrintManager.attributes.clear();
        // A device has a WebView provider; Capacitor reads its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webView);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        assertNotNull(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0));
        activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Getting the object registered as BribeliaPrint and casting it shows the page is given a
        // PrintBridge.
        bridge = (PrintBridge) shadowOf(activity.getBridge().getWebView())
                .getJavascriptInterface("BribeliaPrint");
        // Only the loads that follow the launch are print views.
        LoadingWebView.loaded.clear();
    }

    @Test
    public void mainScreenKeepsScreenOnAndExposesBribeliaPrint() {
        int flags = activity.getWindow().getAttributes().flags;
        // Checks the keep-screen-on window flag by masking it out of the window's flags.
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue(bridge.available());
    }

    @Test
    public void printUrlPrintsTicketsOfThePosHostOnTheRoll() {
        String[] urls = {"https://pos-host.example/ticket/1", "https://shop.pos-host.example/ticket/2"};
        for (String url : urls) {
            bridge.printUrl(url);
            // The print work is posted to the main looper, so it is idled after each call to run
            // that call's load and print before the next one.
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(2, LoadingWebView.loaded.size());
        for (int i = 0; i < urls.length; i++) {
            WebView printView = LoadingWebView.loaded.get(i);
            // Each ticket must load in a separate view, not in the page's own WebView, and with
            // JavaScript disabled.
            assertNotSame(activity.getBridge().getWebView(), printView);
            assertEquals(urls[i], shadowOf(printView).getLastLoadedUrl());
            assertFalse(printView.getSettings().getJavaScriptEnabled());

            assertEquals("Bribelia ticket", RecordingPrintManager.jobs.get(i));
            PrintAttributes attrs = RecordingPrintManager.attributes.get(i);
            assertEquals("BRIBELIA_ROLL_58", attrs.getMediaSize().getId());
            // 2283 mils is about 58 mm (2283 × 25.4 / 1000 ≈ 58.0), the roll width named by the
            // media id.
            assertEquals(2283, attrs.getMediaSize().getWidthMils());
            // 11693 mils is about 297 mm, the page height expected for each ticket.
            assertEquals(11693, attrs.getMediaSize().getHeightMils());
            assertEquals(PrintAttributes.Margins.NO_MARGINS, attrs.getMinMargins());
        }
    }

    @Test
    public void printUrlDropsOtherUrlsSilently() {
        // Covers a null address, a relative path, another host and a host that only ends in the
        // same characters without a dot before them, all of which must be refused.
        for (String url : new String[] {null, "ticket/1", "https://other.example/t",
                "https://evilpos-host.example/t"}) {
            bridge.printUrl(url);
        }
        // One idle after all calls is enough: any posted work would have run, so empty lists show
        // nothing was queued.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(LoadingWebView.loaded.isEmpty());
        assertTrue(RecordingPrintManager.jobs.isEmpty());
    }
}
