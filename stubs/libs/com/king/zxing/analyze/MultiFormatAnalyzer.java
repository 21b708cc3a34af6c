// Stand-in for ZXingLite's MultiFormatAnalyzer: decodes a whole Bitmap frame with zxing core's
// MultiFormatReader, using the hints of its DecodeConfig (the app always scans the full area).
package com.king.zxing.analyze;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.king.zxing.DecodeConfig;

public class MultiFormatAnalyzer {
    private final DecodeConfig decodeConfig;

    public MultiFormatAnalyzer(DecodeConfig decodeConfig) {
        this.decodeConfig = decodeConfig;
    }

    public Result analyze(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), decodeConfig.getHints());
        } catch (ReaderException e) {
            return null;
        }
    }
}
