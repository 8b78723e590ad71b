package be.bribelia.pos;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

/** Diagnostic screen: shows HardwareProbe's plain-text report. */
public class DiagnosticActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // It is final so the inner Runnable can capture it.
        final TextView report = new TextView(this);
        report.setTypeface(Typeface.MONOSPACE);
        report.setTextIsSelectable(true);
        // This placeholder stays until the probe thread posts the finished report.
        report.setText("Building report…");
        ScrollView scroll = new ScrollView(this);
        scroll.addView(report);
        setContentView(scroll);

        // The report is built off the main thread: the printer bind test waits for
        // onServiceConnected, which Android delivers on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String text = HardwareProbe.buildReport(getApplicationContext());
                // Views may only be touched on the main thread, so the finished text is posted
                // back there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        report.setText(text);
                    }
                });
            }
        }, "HardwareProbe").start();
    }
}
