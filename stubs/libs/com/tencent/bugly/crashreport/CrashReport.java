// Stand-in for the Bugly crash reporter: a no-op, so nothing is sent to a remote service.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {

    public static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}
