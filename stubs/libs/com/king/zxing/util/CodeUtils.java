// Stand-in for ZXingLite's CodeUtils: QR encoding and code decoding handed on to zxing core.
package com.king.zxing.util;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.EncodeHintType;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.king.zxing.DecodeConfig;
import com.king.zxing.DecodeFormatManager;
import com.king.zxing.analyze.MultiFormatAnalyzer;

import java.util.EnumMap;
import java.util.Map;

public class CodeUtils {

    public static Bitmap createQRCode(String content, int heightPix) {
        // No ERROR_CORRECTION hint is set here, so zxing's QRCodeWriter falls back to its default
        // level L, while ZXingLite's CodeUtils asks for level H when no hints are given.
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, heightPix, heightPix, hints);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++)
                for (int x = 0; x < width; x++)
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
    }

    public static String parseQRCode(Bitmap bitmap) {
        return parse(bitmap, DecodeFormatManager.QR_CODE_HINTS);
    }

    private static String parse(Bitmap bitmap, Map<DecodeHintType, Object> hints) {
        if (bitmap == null)
            return null;
        Result result = new MultiFormatAnalyzer(new DecodeConfig().setHints(hints)).analyze(bitmap);
        return result == null ? null : result.getText();
    }
}
