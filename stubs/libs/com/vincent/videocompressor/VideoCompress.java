// Stand-in for the VideoCompressor library: there is no codec, so the "compressed" file is a copy of
// the input; the callback gets onStart, then onProgress(100) and onSuccess, or onFail if the copy fails.
package com.vincent.videocompressor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class VideoCompress {

    public interface CompressListener {
        void onStart();

        void onSuccess();

        void onFail();

        void onProgress(float percent);
    }

    public static void compressVideoLow(String srcPath, String destPath, CompressListener listener) {
        listener.onStart();
        File dest = new File(destPath);
        try {
            Files.copy(new File(srcPath).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            dest.delete();
            listener.onFail();
            return;
        }
        listener.onProgress(100f);
        listener.onSuccess();
    }
}
