/*
 * Stand-in for the in-app billing purchase screen, which is not rebuilt here: it shows that the
 * billing service is unavailable and never completes a purchase.
 */
package com.zaltatra.iap;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class PaymentIapActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Purchases are not available in this build.");
        setContentView(text);
    }
}
