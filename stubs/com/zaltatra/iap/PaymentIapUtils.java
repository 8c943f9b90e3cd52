/*
 * Stand-in for the in-app billing service, which is not rebuilt here: no purchase is ever
 * registered, so every build that asks is treated as unpaid.
 */
package com.zaltatra.iap;

import android.content.Context;

public class PaymentIapUtils {

    public static boolean getReg(Context context) {
        return false;
    }
}
