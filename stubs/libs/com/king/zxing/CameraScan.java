// Stand-in for ZXingLite's CameraScan. There is no camera: a frame reaches the analyzer only through
// scanFrame(Bitmap); a decoded result is returned as RESULT_OK with SCAN_RESULT. Vibration, beep and
// zoom are device features the stand-in leaves out.
package com.king.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;

import com.google.zxing.Result;
import com.king.zxing.analyze.MultiFormatAnalyzer;

public class CameraScan {

    public static final String SCAN_RESULT = "SCAN_RESULT";

    private final CaptureActivity activity;
    private MultiFormatAnalyzer analyzer;

    CameraScan(CaptureActivity activity) {
        this.activity = activity;
    }

    public static String parseScanResult(Intent data) {
        return data == null ? null : data.getStringExtra(SCAN_RESULT);
    }

    public CameraScan setVibrate(boolean vibrate) {
        return this;
    }

    public CameraScan setPlayBeep(boolean playBeep) {
        return this;
    }

    public CameraScan setNeedAutoZoom(boolean needAutoZoom) {
        return this;
    }

    public CameraScan setAnalyzer(MultiFormatAnalyzer analyzer) {
        this.analyzer = analyzer;
        return this;
    }

    public void scanFrame(Bitmap frame) {
        if (analyzer == null)
            return;
        Result result = analyzer.analyze(frame);
        if (result == null)
            return;
        Intent intent = new Intent();
        intent.putExtra(SCAN_RESULT, result.getText());
        activity.setResult(Activity.RESULT_OK, intent);
        activity.finish();
    }
}
