// Stand-in for the Alipay payment SDK's PayTask: no payment service is reached; every payV2 call
// answers resultStatus "6001" (the user left without paying), so the app falls back to its web cashier.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /**
     * Drops the activity, as payV2 ignores showLoading; the real PayTask uses both to show its
     * payment UI.
     */
    public PayTask(Activity activity) {
    }

    /**
     * Answers as the SDK does when the user cancels: resultStatus "6001", a memo and an empty result.
     * An empty order string is refused with "4000" (order parameters wrong), as nothing could be paid.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        if (orderInfo == null || orderInfo.trim().isEmpty()) {
            result.put("resultStatus", "4000");
            result.put("memo", "empty order string");
        } else {
            result.put("resultStatus", "6001");
            result.put("memo", "not paid: no payment service in this build (order string of "
                    + orderInfo.length() + " characters)");
        }
        result.put("result", "");
        return result;
    }
}
