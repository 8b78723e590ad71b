/*
 * Builds a plain-text device diagnostic report in one static pass. buildReport appends twelve
 * numbered sections to a single StringBuilder: sections 1 and 2 are written inline, and the rest
 * go through helper methods that add lines with kv or direct appends. Most helpers catch Throwable
 * and write an error line in place of their data, so one failing probe costs only its own lines.
 * The printer section calls tryBind for each candidate service; tryBind blocks for up to three
 * seconds per resolved candidate, waiting on a latch that the connection callbacks release.
 */
package be.bribelia.pos;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Builds a plain-text diagnostic report about this device: what it is, what Android it runs,
 * what WebView it has, which kiosk / printer services it exposes, which USB devices are plugged
 * in, and which tty devices are visible.
 *
 * <p>This class never prints, never opens a device port, never claims a USB interface
 * and never sends a command to any hardware. It only reads metadata (package info,
 * {@code bindService} probes, attached USB descriptors, build fields, file listings).
 */
final class HardwareProbe {

    /**
     * The private constructor blocks instantiation; every member is static.
     */
    private HardwareProbe() {}

    // ------------------------------------------------------------------
    // Known printer service actions. Each entry is {action, package};
    // binding is always scoped to the package with setPackage().
    // ------------------------------------------------------------------
    private static final String[][] PRINTER_CANDIDATES = {
        {"woyou.aidlservice.jiuiv5.IWoyouService",            "woyou.aidlservice.jiuiv5"},
        {"com.sunmi.extprinterservice.PrinterService",        "com.sunmi.extprinterservice"},
        {"com.imin.printerservice.PrinterService",            "com.imin.printerservice"},
        {"com.imin.aidlservice.IPrinterService",              "com.imin.printerservice"},
        {"com.telpo.tps550.api.printer.PrinterService",       "com.telpo.tps550.api"},
        {"com.android.printerservice.PrinterService",         "com.android.printerservice"},
        {"com.pos.printerservice.PrinterService",             "com.pos.printerservice"},
    };

    /**
     * matchesKeyword tests these as lowercase substrings, so short entries match inside longer
     * words: "com.example.composer" matches on "pos".
     */
    private static final String[] KEYWORDS = {
        "print", "printer", "pos", "cash", "drawer", "scan", "scanner", "sunmi",
        "woyou", "imin", "telpo", "noryox", "smartpos", "serial", "nfc", "reader", "emv"
    };

    // ==================================================================
    // Report assembly
    // ==================================================================

    static String buildReport(Context ctx) {
        // One builder is shared by every helper, so the order of the section calls below is the
        // order of the output.
        StringBuilder r = new StringBuilder();
        r.append("BRIBELIA POS — HARDWARE DIAGNOSTIC REPORT\n");
        r.append("app 1.0.5 (build 5)\n");
        r.append("=========================================\n\n");

        section(r, "1. DEVICE");
        kv(r, "Manufacturer", Build.MANUFACTURER);
        kv(r, "Brand", Build.BRAND);
        kv(r, "Model", Build.MODEL);
        kv(r, "Device", Build.DEVICE);
        kv(r, "Product", Build.PRODUCT);
        kv(r, "Hardware", Build.HARDWARE);
        kv(r, "Board", Build.BOARD);
        kv(r, "Build display", Build.DISPLAY);
        kv(r, "Fingerprint", Build.FINGERPRINT);
        // TextJoin writes "(null)" when the ABI array is null instead of throwing.
        kv(r, "ABIs", TextJoin.join(", ", Build.SUPPORTED_ABIS));
        r.append('\n');

        section(r, "2. OPERATING SYSTEM");
        kv(r, "Android release", Build.VERSION.RELEASE);
        kv(r, "API level (SDK_INT)", String.valueOf(Build.VERSION.SDK_INT));
        kv(r, "Security patch", Build.VERSION.SECURITY_PATCH);
        // String concatenation turns a null TYPE or TAGS into the text "null", unlike kv, which
        // writes "(null)".
        kv(r, "Build type / tags", Build.TYPE + " / " + Build.TAGS);
        // Firmware not signed with release-keys is flagged as pre-production or uncertified.
        boolean releaseKeys = Build.TAGS != null && Build.TAGS.contains("release-keys");
        // There are three cases: null tags give "(unknown)"; tags containing "release-keys"
        // anywhere give OK; anything else, such as "test-keys", is printed raw with the warning.
        kv(r, "Firmware signing keys",
                Build.TAGS == null ? "(unknown)"
                : releaseKeys ? "release-keys (OK)"
                : Build.TAGS + "  <-- NOT release-keys: pre-production or uncertified firmware");
        // Only "userdebug" and "eng" count as true; "user", any other value or null give false.
        kv(r, "Build is a debug/eng variant",
                String.valueOf("userdebug".equals(Build.TYPE) || "eng".equals(Build.TYPE)));
        r.append('\n');

        section(r, "3. SCREEN");
        appendScreen(ctx, r);
        r.append('\n');

        section(r, "4. MEMORY / STORAGE / CPU");
        appendResources(ctx, r);
        r.append('\n');

        section(r, "5. WEBVIEW  (Bribelia runs inside it — critical)");
        appendWebView(ctx, r);
        r.append('\n');

        section(r, "6. GOOGLE SERVICES");
        appendPackageVersion(ctx, r, "Play Services", "com.google.android.gms");
        appendPackageVersion(ctx, r, "Play Store", "com.android.vending");
        r.append('\n');

        section(r, "7. KIOSK / DEVICE OWNER");
        appendKiosk(ctx, r);
        r.append('\n');

        section(r, "8. PRINTER SERVICES  (bind test — the key result)");
        appendPrinterBind(ctx, r);
        r.append('\n');

        section(r, "9. ANDROID PRINT FRAMEWORK");
        appendPrintFramework(ctx, r);
        r.append('\n');

        section(r, "10. USB DEVICES");
        appendUsb(ctx, r);
        r.append('\n');

        section(r, "11. SERIAL PORTS");
        appendSerial(r);
        r.append('\n');

        section(r, "12. VENDOR PACKAGES & SERVICES  (keyword sweep)");
        appendSuspiciousPackages(ctx, r);
        r.append('\n');

        r.append("=========================================\nEnd of report.\n");
        return r.toString();
    }

    // ------------------------------------------------------------------
    // 3. SCREEN
    // ------------------------------------------------------------------
    private static void appendScreen(Context ctx, StringBuilder r) {
        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        kv(r, "Resolution (px)", dm.widthPixels + " x " + dm.heightPixels);
        kv(r, "Density", String.valueOf(dm.density));
        kv(r, "DensityDpi", String.valueOf(dm.densityDpi));
        kv(r, "Exact dpi (x, y)", fmt(dm.xdpi) + ", " + fmt(dm.ydpi));

        // The cast truncates. For example, 1920 px at density 1.5 gives 1280 dp, which is at least
        // 768 and so gets the desktop line below.
        int cssW = (int) (dm.widthPixels / dm.density);
        int cssH = (int) (dm.heightPixels / dm.density);
        kv(r, "CSS viewport (dp)", cssW + " x " + cssH);

        // The web layout switches between desktop and mobile at a width of 768 dp.
        kv(r, "KDS layout at this width",
                cssW >= 768 ? "DESKTOP (5-column kanban)" : "MOBILE (tabbed, one queue at a time)");

        // The guard skips the diagonal when either dpi is zero or negative, which would otherwise
        // divide by zero. Example: 1920 x 1080 px at 160 dpi on both axes gives 12 and 6.75
        // inches, sqrt(144 + 45.5625) ≈ 13.77, printed as "13.8".
        if (dm.xdpi > 0 && dm.ydpi > 0) {
            double diagInches = Math.sqrt(Math.pow(dm.widthPixels / dm.xdpi, 2)
                                        + Math.pow(dm.heightPixels / dm.ydpi, 2));
            kv(r, "Diagonal (inches)", fmt((float) diagInches));
        }
        // Any orientation other than landscape, including an undefined one, is reported as
        // portrait.
        kv(r, "Current orientation",
                ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? "landscape" : "portrait");
        // A null WindowManager or display writes no refresh line at all; only a thrown error
        // writes "unavailable" with the exception's simple class name.
        try {
            WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null && wm.getDefaultDisplay() != null) {
                kv(r, "Refresh rate (Hz)", fmt(wm.getDefaultDisplay().getRefreshRate()));
            }
        } catch (Throwable t) {
            kv(r, "Refresh rate (Hz)", "unavailable (" + t.getClass().getSimpleName() + ")");
        }
    }

    // ------------------------------------------------------------------
    // 4. MEMORY / STORAGE / CPU
    // ------------------------------------------------------------------
    private static void appendResources(Context ctx, StringBuilder r) {
        try {
            // When the service is null, no RAM lines are written, not even an error line.
            ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            if (am != null) {
                am.getMemoryInfo(mi);
                kv(r, "RAM total", mb(mi.totalMem));
                kv(r, "RAM available", mb(mi.availMem));
                kv(r, "Low memory", String.valueOf(mi.lowMemory));
                kv(r, "Per-app heap limit", am.getMemoryClass() + " MB (large: "
                        + am.getLargeMemoryClass() + " MB)");
            }
        } catch (Throwable t) {
            kv(r, "RAM", "unavailable (" + t.getClass().getSimpleName() + ")");
        }
        // This sits outside both try blocks, so the core count is always reported.
        kv(r, "CPU cores", String.valueOf(Runtime.getRuntime().availableProcessors()));
        try {
            File data = ctx.getFilesDir();
            // Both sizes are floored to whole MB by mb(); if either call throws, the remaining
            // storage lines are silently dropped.
            kv(r, "Free space (data)", mb(data.getFreeSpace()));
            kv(r, "Total space (data)", mb(data.getTotalSpace()));
        } catch (Throwable ignore) {
            // File sizing is best-effort.
        }
    }

    // ------------------------------------------------------------------
    // 5. WEBVIEW
    // ------------------------------------------------------------------
    private static void appendWebView(Context ctx, StringBuilder r) {
        // WebView.getCurrentWebViewPackage exists only from API 26 (O), so older devices get a
        // fixed line instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                PackageInfo wv = WebView.getCurrentWebViewPackage();
                if (wv == null) {
                    kv(r, "WebView provider", "NULL — no WebView package reported (!)");
                } else {
                    kv(r, "WebView provider", wv.packageName);
                    kv(r, "WebView version", wv.versionName);
                    // The verdict is based on the major version number only.
                    String major = wv.versionName == null ? "" : wv.versionName.split("\\.")[0];
                    try {
                        int m = Integer.parseInt(major);
                        kv(r, "Verdict", m >= 100 ? "OK — modern Chromium, Bribelia will render correctly"
                                                  : "RISK — Chromium " + m + " is old, layout/JS issues likely");
                    } catch (NumberFormatException e) {
                        // Non-numeric version: no verdict line.
                    }
                }
            } catch (Throwable t) {
                kv(r, "WebView provider", "error: " + t);
            }
        } else {
            kv(r, "WebView provider", "unavailable below API 26");
        }
        try {
            // This runs outside the API branch, so the user agent is reported on every API level.
            kv(r, "Default User-Agent", WebSettings.getDefaultUserAgent(ctx));
        } catch (Throwable t) {
            kv(r, "Default User-Agent", "error: " + t);
        }
    }

    // ------------------------------------------------------------------
    // 7. KIOSK / DEVICE OWNER
    // ------------------------------------------------------------------
    private static void appendKiosk(Context ctx, StringBuilder r) {
        try {
            DevicePolicyManager dpm =
                    (DevicePolicyManager) ctx.getSystemService(Context.DEVICE_POLICY_SERVICE);
            if (dpm == null) {
                kv(r, "DevicePolicyManager", "unavailable");
                return;
            }
            // Both owner checks use this app's own package name.
            boolean owner = dpm.isDeviceOwnerApp(ctx.getPackageName());
            kv(r, "This app is device owner", String.valueOf(owner));
            // The provisioning answer is mapped to one of two fixed messages; any exception from
            // these calls falls to the single "Kiosk probe" error line.
            kv(r, "Managed-device provisioning",
                    dpm.isProvisioningAllowed(DevicePolicyManager.ACTION_PROVISION_MANAGED_DEVICE)
                            ? "ALLOWED (true kiosk / device owner possible)"
                            : "NOT allowed (device already provisioned or blocked by the OEM)");
            kv(r, "Lock task permitted for this app",
                    String.valueOf(dpm.isLockTaskPermitted(ctx.getPackageName())));
        } catch (Throwable t) {
            kv(r, "Kiosk probe", "error: " + t);
        }
    }

    // ------------------------------------------------------------------
    // 8. PRINTER SERVICE BIND TEST
    // ------------------------------------------------------------------
    private static void appendPrinterBind(Context ctx, StringBuilder r) {
        // any records whether at least one candidate wrote a block. Candidates that neither
        // resolve nor bind are left out silently.
        boolean any = false;
        for (String[] c : PRINTER_CANDIDATES) {
            String action = c[0];
            String pkg = c[1];
            BindResult res = tryBind(ctx, action, pkg);
            // tryBind never binds an unresolved intent, so in practice this equals res.resolved.
            boolean interesting = res.resolved || res.bound;
            if (!interesting) continue;
            any = true;
            r.append("  • ").append(action).append('\n');
            r.append("      package    : ").append(pkg).append('\n');
            r.append("      resolves   : ").append(res.resolved).append('\n');
            r.append("      binds      : ").append(res.bound).append('\n');
            r.append("      descriptor : ").append(res.descriptor == null ? "(none)" : res.descriptor).append('\n');
            // A candidate that resolved can still carry an error here, for example a bind timeout
            // or a failed descriptor read.
            if (res.error != null) r.append("      error      : ").append(res.error).append('\n');
        }
        if (!any) {
            r.append("  None of the known printer AIDL services responded.\n");
            r.append("  → See section 12 (keyword sweep) for vendor-specific services,\n");
            r.append("    and ask the manufacturer for the exact service/package name.\n");
        }
    }

    /**
     * Bind with BIND_AUTO_CREATE, read the binder's interface descriptor, then unbind.
     * No AIDL method is invoked; waits at most 3 seconds for the connection.
     */
    private static BindResult tryBind(Context ctx, String action, String pkg) {
        // The fields start as false/null and are filled in as each step below succeeds.
        BindResult result = new BindResult();
        Intent intent = new Intent();
        intent.setAction(action);
        // setPackage limits both the query and the bind to services inside that one package.
        intent.setPackage(pkg);

        try {
            List<ResolveInfo> resolved =
                    ctx.getPackageManager().queryIntentServices(intent, 0);
            // A null or empty list means unresolved. If the query throws, resolved stays false and
            // the error text is kept.
            result.resolved = resolved != null && !resolved.isEmpty();
        } catch (Throwable t) {
            result.error = "query failed: " + t;
        }

        // Returning early means unresolved candidates never reach bindService and cost no wait.
        if (!result.resolved) return result;

        // With a count of one, whichever arrives first, connect or disconnect, releases the
        // waiting thread.
        final CountDownLatch latch = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) {
                result.bound = true;
                try {
                    // This reads only the interface name the binder reports. The result's fields
                    // are written from the callback while the caller waits on the latch.
                    result.descriptor = service.getInterfaceDescriptor();
                } catch (Throwable t) {
                    result.error = "descriptor failed: " + t;
                }
                latch.countDown();
            }
            @Override public void onServiceDisconnected(ComponentName name) {
                latch.countDown();
            }
        };

        try {
            // BIND_AUTO_CREATE lets the system start the service if it is not already running.
            boolean started = ctx.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            if (!started) {
                result.error = "bindService returned false (permission or service refused)";
            } else if (!latch.await(3, TimeUnit.SECONDS)) {
                result.error = "bind timed out after 3s";
            }
        } catch (Throwable t) {
            result.error = "bind failed: " + t;
        } finally {
            // The finally block unbinds on every path after resolution, including a false return
            // from bindService; any exception from unbinding is swallowed.
            try {
                ctx.unbindService(connection);
            } catch (Throwable ignore) {
                // Already unbound, or never bound.
            }
        }
        return result;
    }

    // ------------------------------------------------------------------
    // 9. ANDROID PRINT FRAMEWORK
    // ------------------------------------------------------------------
    private static void appendPrintFramework(Context ctx, StringBuilder r) {
        try {
            Intent intent = new Intent("android.printservice.PrintService");
            // The action string is the one print services declare. GET_META_DATA is requested, but
            // only the package and class name are printed.
            List<ResolveInfo> services = ctx.getPackageManager()
                    .queryIntentServices(intent, PackageManager.GET_META_DATA);
            if (services == null || services.isEmpty()) {
                r.append("  No Android print services installed.\n");
                r.append("  → window.print() from the WebView cannot reach the built-in printer.\n");
                r.append("  → A native printer bridge is mandatory.\n");
            } else {
                for (ResolveInfo ri : services) {
                    android.content.pm.ServiceInfo si = ri.serviceInfo;
                    // Entries without serviceInfo are skipped instead of dereferenced.
                    if (si == null) continue;
                    r.append("  • ").append(si.packageName).append('/').append(si.name).append('\n');
                }
            }
        } catch (Throwable t) {
            r.append("  error: ").append(t).append('\n');
        }
    }

    // ------------------------------------------------------------------
    // 10. USB
    // ------------------------------------------------------------------
    private static void appendUsb(Context ctx, StringBuilder r) {
        try {
            UsbManager usb = (UsbManager) ctx.getSystemService(Context.USB_SERVICE);
            if (usb == null) {
                r.append("  UsbManager unavailable.\n");
                return;
            }
            // The map is keyed by device name; devices are listed in the map's iteration order.
            Map<String, UsbDevice> devices = usb.getDeviceList();
            if (devices == null || devices.isEmpty()) {
                r.append("  No USB devices currently attached.\n");
                return;
            }
            for (UsbDevice d : devices.values()) {
                r.append("  • ").append(d.getDeviceName())
                 .append("  vendorId=").append(d.getVendorId())
                 .append(" productId=").append(d.getProductId()).append('\n');
                // Every interface is listed with its class code, and USB_CLASS_PRINTER interfaces
                // are flagged on the same line.
                for (int i = 0; i < d.getInterfaceCount(); i++) {
                    android.hardware.usb.UsbInterface iface = d.getInterface(i);
                    r.append("      interface ").append(i)
                     .append(" class=").append(iface.getInterfaceClass())
                     .append(iface.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER ? "  <-- USB PRINTER CLASS" : "")
                     .append('\n');
                }
            }
        } catch (Throwable t) {
            r.append("  error: ").append(t).append('\n');
        }
    }

    // ------------------------------------------------------------------
    // 11. SERIAL PORTS  (list only, never open)
    // ------------------------------------------------------------------
    private static void appendSerial(StringBuilder r) {
        File dev = new File("/dev");
        // File.list returns null when the path cannot be listed, which gets its own message rather
        // than "No tty devices".
        String[] names = dev.list();
        if (names == null) {
            r.append("  /dev is not listable by an unprivileged app (expected on modern Android).\n");
            return;
        }
        // Sorting gives a stable alphabetical order regardless of the order the directory listing
        // returns.
        Arrays.sort(names);
        boolean any = false;
        for (String n : names) {
            // This matches names that start with "tty" but not the bare "tty" node: "ttyS0" and
            // "ttyUSB0" are listed. canRead and canWrite only check access and open nothing.
            if (n.startsWith("tty") && !n.equals("tty")) {
                any = true;
                File f = new File(dev, n);
                r.append("  • /dev/").append(n)
                 .append("  readable=").append(f.canRead())
                 .append(" writable=").append(f.canWrite()).append('\n');
            }
        }
        if (!any) r.append("  No tty devices visible.\n");
    }

    // ------------------------------------------------------------------
    // 12. PACKAGE / SERVICE KEYWORD SWEEP
    // ------------------------------------------------------------------
    private static void appendSuspiciousPackages(Context ctx, StringBuilder r) {
        try {
            PackageManager pm = ctx.getPackageManager();
            // GET_SERVICES fills pi.services so that service class names can be matched below.
            List<PackageInfo> packages =
                    pm.getInstalledPackages(PackageManager.GET_SERVICES);
            // LinkedHashMap keeps hits in the order the package manager returned the packages.
            Map<String, List<String>> hits = new LinkedHashMap<>();

            for (PackageInfo pi : packages) {
                String pkgName = pi.packageName;
                if (pkgName == null) continue;
                // A missing applicationInfo counts as a user package.
                boolean isSystem = pi.applicationInfo != null
                        && (pi.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0;

                List<String> reasons = new ArrayList<>();
                // The package name and each service name are tested separately, so one package can
                // collect several reasons, while a package with no reasons is left out.
                if (matchesKeyword(pkgName)) reasons.add("(package name)");

                if (pi.services != null) {
                    for (android.content.pm.ServiceInfo si : pi.services) {
                        if (si.name != null && matchesKeyword(si.name)) {
                            reasons.add(si.name + (si.exported ? "  [exported]" : "  [not exported]"));
                        }
                    }
                }
                if (!reasons.isEmpty()) {
                    // The key is a display label with the system/user suffix, so each package is
                    // printed once with its list of reasons.
                    hits.put(pkgName + (isSystem ? "  [system]" : "  [user]"), reasons);
                }
            }

            if (hits.isEmpty()) {
                r.append("  No matching packages. If this list is empty on a POS terminal,\n");
                r.append("  package visibility is probably filtering results.\n");
                return;
            }
            for (Map.Entry<String, List<String>> e : hits.entrySet()) {
                r.append("  • ").append(e.getKey()).append('\n');
                for (String reason : e.getValue()) {
                    r.append("      ").append(reason).append('\n');
                }
            }
        } catch (Throwable t) {
            r.append("  error: ").append(t).append('\n');
        }
    }

    private static boolean matchesKeyword(String packageOrName) {
        // Locale.ROOT keeps lowercasing independent of the device locale, which avoids special
        // case rules such as Turkish dotless i. For example, "com.Example.PrinterHost" becomes
        // "com.example.printerhost" and matches "print".
        String lower = packageOrName.toLowerCase(java.util.Locale.ROOT);
        for (String k : KEYWORDS) {
            if (lower.contains(k)) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // small helpers
    // ------------------------------------------------------------------
    private static void appendPackageVersion(Context ctx, StringBuilder r, String label, String pkg) {
        try {
            // NameNotFoundException is caught apart from other errors, so an absent package reads
            // "NOT INSTALLED" rather than an error line.
            PackageInfo pi = ctx.getPackageManager().getPackageInfo(pkg, 0);
            kv(r, label, "installed — " + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            kv(r, label, "NOT INSTALLED");
        } catch (Throwable t) {
            kv(r, label, "error: " + t);
        }
    }

    private static void section(StringBuilder r, String title) {
        r.append("--- ").append(title).append(" ---\n");
    }

    private static void kv(StringBuilder r, String key, String value) {
        // Every value line is indented two spaces; a null value prints "(null)".
        r.append("  ").append(key).append(": ").append(value == null ? "(null)" : value).append('\n');
    }

    private static String mb(long bytes) {
        // Integer division floors the result: 1,572,864 bytes (1.5 MB) prints "1 MB", and anything
        // under 1 MB prints "0 MB".
        return (bytes / (1024L * 1024L)) + " MB";
    }

    private static String fmt(float value) {
        // ROOT locale fixes the decimal point as "." on every device; 13.77 prints "13.8".
        return String.format(java.util.Locale.ROOT, "%.1f", value);
    }

    /** Minimal join(); a null array yields "(null)". */
    private static final class TextJoin {
        /**
         * Example: {"arm64-v8a", "armeabi-v7a"} with ", " gives "arm64-v8a, armeabi-v7a"; a null
         * element is appended as "null", and an empty array gives "".
         */
        static String join(String sep, String[] parts) {
            if (parts == null) return "(null)";
            StringBuilder b = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) b.append(sep);
                b.append(parts[i]);
            }
            return b.toString();
        }
    }

    /**
     * A mutable holder shared between tryBind and its ServiceConnection callback;
     * appendPrinterBind prints each field.
     */
    private static final class BindResult {
        boolean resolved;
        boolean bound;
        String descriptor;
        String error;
    }
}
