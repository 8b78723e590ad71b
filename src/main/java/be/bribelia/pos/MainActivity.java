package be.bribelia.pos;

import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass must create the bridge before getBridge() returns a usable WebView.
        super.onCreate(savedInstanceState);

        // Keep the screen on while this activity is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Expose the native print bridge to the web app as BribeliaPrint.
        getBridge().getWebView()
            .addJavascriptInterface(new PrintBridge(this), "BribeliaPrint");
    }
}
