package be.bribelia.pos;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashSet;
import java.util.Set;

/**
 * Native print bridge exposed to the web app as BribeliaPrint.
 *
 * Loads a ticket URL from the allowed host in an off-screen WebView with JavaScript
 * disabled and hands the loaded page to the Android print framework.
 */
public class PrintBridge {

    // Width of the ticket roll in millimetres.
    private static final int PAPER_WIDTH_MM = 58;

    /** Millimetres to mils (thousandths of an inch), the unit PrintAttributes.MediaSize expects. */
    private static int mm(int millimetres) {
        // One inch is 25.4 mm; for example, 58 mm gives round(2283.46) = 2283 mils, and 297 mm
        // gives 11693.
        return Math.round(millimetres * 1000f / 25.4f);
    }

    private final Activity activity;
    // Keeps each off-screen print WebView referenced until its page has loaded.
    private final Set<WebView> printViews = new HashSet<>();

    public PrintBridge(Activity activity) {
        this.activity = activity;
    }

    @JavascriptInterface
    public boolean available() {
        return true;
    }

    @JavascriptInterface
    public void printUrl(String url) {
        if (url == null) return;
        String host = Uri.parse(url).getHost();
        // Only the exact host or its subdomains pass; other URLs, and URLs without a host, are
        // dropped silently.
        if (host == null || !(host.equals("pos-host.example") || host.endsWith(".pos-host.example"))) {
            return;
        }
        // WebView must be created and used on the UI thread, while JavaScript interface calls
        // arrive on a background thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Off-screen, discardable WebView — never touches the main one.
                WebView pw = new WebView(activity);
                pw.getSettings().setJavaScriptEnabled(false);
                pw.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String loaded) {
                        // Releasing this view's reference lets it be collected; views of newer
                        // print calls stay held until their own pages have loaded.
                        printViews.remove(view);
                        PrintManager pm = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                        if (pm == null) return;
                        PrintDocumentAdapter adapter =
                            view.createPrintDocumentAdapter("Bribelia ticket");
                        // Custom 58 x 297 mm roll media with no margins.
                        PrintAttributes.MediaSize roll = new PrintAttributes.MediaSize(
                            "BRIBELIA_ROLL_58", "Rouleau 58 mm",
                            mm(PAPER_WIDTH_MM), mm(297));
                        pm.print("Bribelia ticket", adapter, new PrintAttributes.Builder()
                            .setMediaSize(roll)
                            .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
                            .build());
                    }
                });
                // The reference is held until the page finishes loading; otherwise the view could
                // be collected before the page loads.
                printViews.add(pw);
                pw.loadUrl(url);
            }
        });
    }
}
