package com.renvovan.rainbowchat.network.http.bigfile;

/**
 * Hears a chunked upload on the main thread. chunk is the 1-based chunk about to be sent (so
 * chunk - 1 chunks are on the server), chunks the file's count of chunks; both are -1 when the
 * upload stopped before it began.
 */
public interface BigFileUploadTaskListener {
    /** progress: percent of the chunks that are on the server. */
    void onUploading(String fileName, String fileMd5, String filePath, int progress, int chunk, int chunks);

    void onUploadSuccess(String fileName, String fileMd5, String filePath, int chunk, int chunks);

    void onError(String fileName, String fileMd5, String filePath, int errorCode, int chunk, int chunks);

    void onPause(String fileName, String fileMd5, String filePath, int chunk, int chunks);
}
