// Stand-in for ZXingLite's MultiFormatAnalyzer: decodes a Bitmap frame with zxing core's
// MultiFormatReader, using the hints and scan area of its DecodeConfig.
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
            if (!decodeConfig.isFullAreaScan()) {
                int size = Math.min((int) (Math.min(width, height) * decodeConfig.getAreaRectRatio()), Math.min(width, height));
                int left = Math.max(0, Math.min(width - size, (width - size) / 2 + decodeConfig.getAreaRectHorizontalOffset()));
                int top = Math.max(0, Math.min(height - size, (height - size) / 2 + decodeConfig.getAreaRectVerticalOffset()));
                return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source.crop(left, top, size, size))), decodeConfig.getHints());
            }
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(source)), decodeConfig.getHints());
        } catch (ReaderException e) {
            return null;
        }
    }
}
