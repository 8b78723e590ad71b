/*
 * Checks the diagnostic screen's report under Robolectric. Each test may first plant fake device
 * state, such as a resolvable and bindable printer service or a USB device with a printer-class
 * interface. It then calls showReport, which sets the WebView provider version, launches the
 * screen from its launcher intent and waits for the finished text. Assertions match exact report
 * lines, so they depend on the report's spacing, bullets and section titles.
 */
package be.bribelia.pos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Binder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Starts the diagnostic screen from its launcher intent and waits for the report to appear. */
    private String showReport(String webViewVersion) throws InterruptedException {
        // The provider version is set on every call, so one test can build several reports with
        // different WebView versions.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = webViewVersion;
        ShadowWebView.setCurrentWebViewPackage(webView);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, DiagnosticActivity.class.getName());
        // Fails early if the manifest does not expose the diagnostic screen for the launcher
        // intent.
        assertNotNull(app.getPackageManager().resolveActivity(launcher, 0));
        Activity activity = Robolectric.buildActivity(DiagnosticActivity.class, launcher).setup().get();
        assertEquals(app.getString(R.string.title_activity_diagnostic), activity.getTitle().toString());

        ViewGroup content = activity.findViewById(android.R.id.content);
        // Reaches the report text view through the scroll view that DiagnosticActivity sets as its
        // content.
        TextView view = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        // Uses uptime rather than wall-clock time, so the 30-second limit is unaffected by clock
        // changes. On timeout the partial text is returned and the callers' assertions report it.
        long deadline = SystemClock.uptimeMillis() + 30_000;
        String text;
        do {
            // The sleep gives the report thread time to run between looper idles; without idling,
            // its posted setText and any service connection it waits on would never be delivered.
            Thread.sleep(20);
            // Runs the report's post, and delivers service connections to the waiting probe.
            shadowOf(Looper.getMainLooper()).idle();
            text = view.getText().toString();
        } while (!text.endsWith("End of report.\n") && SystemClock.uptimeMillis() < deadline);
        return text;
    }

    @Test
    public void diagnosticScreenShowsTheWholeReport() throws InterruptedException {
        String report = showReport("120.0.6099.230");

        // The header must be the report's very first lines, including the app version and build
        // number.
        assertTrue(report.startsWith("BRIBELIA POS — HARDWARE DIAGNOSTIC REPORT\napp 1.0.5 (build 5)\n"));
        for (String title : new String[] {"1. DEVICE", "2. OPERATING SYSTEM", "3. SCREEN",
                "4. MEMORY / STORAGE / CPU", "5. WEBVIEW", "6. GOOGLE SERVICES",
                "7. KIOSK / DEVICE OWNER", "8. PRINTER SERVICES", "9. ANDROID PRINT FRAMEWORK",
                "10. USB DEVICES", "11. SERIAL PORTS", "12. VENDOR PACKAGES & SERVICES"}) {
            // The title is passed as the message, so a failure names the missing section.
            assertTrue(title, report.contains("--- " + title));
        }
        assertTrue(report.endsWith("End of report.\n"));
    }

    @Test
    public void respondingPrinterServiceIsListedWithItsDescriptor() throws InterruptedException {
        // The same string serves as the intent action and, through attachInterface below, as the
        // binder descriptor the report is expected to print.
        String action = "woyou.aidlservice.jiuiv5.IWoyouService";
        String pkg = "woyou.aidlservice.jiuiv5";
        Intent intent = new Intent(action).setPackage(pkg);
        ComponentName service = new ComponentName(pkg, pkg + ".PrinterService");
        ResolveInfo resolved = new ResolveInfo();
        resolved.serviceInfo = new ServiceInfo();
        resolved.serviceInfo.packageName = pkg;
        resolved.serviceInfo.name = service.getClassName();
        // Registering a ResolveInfo for exactly this action and package makes the probe's resolve
        // check succeed.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, resolved);
        Binder binder = new Binder();
        binder.attachInterface(null, action);
        // Binding this intent connects to the given component and returns the binder, so the
        // report can show binds true and read its descriptor.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, service, binder);

        String report = showReport("120.0.6099.230");

        assertTrue(report, report.contains("  • " + action + "\n"
                + "      package    : " + pkg + "\n"
                + "      resolves   : true\n"
                + "      binds      : true\n"
                + "      descriptor : " + action + "\n"));
        // Once one service responds, the fallback message for no responding service must be
        // absent.
        assertFalse(report.contains("None of the known printer AIDL services responded"));
    }

    @Test
    public void usbPrinterClassInterfaceIsFlagged() throws InterruptedException {
        // Interface classes 3 and 7 are given, and only class 7 is expected to carry the
        // printer-class marker.
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[] {
            new UsbInterface(0, 0, null, 3, 0, 0), new UsbInterface(1, 0, null, 7, 1, 2)});
        // The hex ids appear in decimal in the report: 0x0416 is 1046 and 0x5011 is 20497.
        UsbDevice printer = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0,
                null, null, "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return null;
                    }
                });
        UsbManager usb = (UsbManager) app.getSystemService(Context.USB_SERVICE);
        // Registers the device with the shadow USB manager; false leaves it without permission
        // granted.
        shadowOf(usb).addOrUpdateUsbDevice(printer, false);

        String report = showReport("120.0.6099.230");

        assertTrue(report, report.contains("  • /dev/bus/usb/001/002  vendorId=1046 productId=20497\n"
                + "      interface 0 class=3\n"
                + "      interface 1 class=7  <-- USB PRINTER CLASS\n"));
    }

    @Test
    public void webViewVerdictFollowsTheMajorVersion() throws InterruptedException {
        // The verdict depends on the leading number of the version. Major 120 gives OK, major 99
        // gives RISK.
        assertTrue(showReport("120.0.6099.230").contains("  Verdict: OK — modern Chromium"));
        assertTrue(showReport("99.0.4844.88").contains("  Verdict: RISK — Chromium 99 is old"));
        // A version with no numeric major is still printed as is, but no verdict line is written.
        String report = showReport("beta");
        assertTrue(report.contains("  WebView version: beta\n"));
        assertFalse(report.contains("Verdict"));
    }
}
