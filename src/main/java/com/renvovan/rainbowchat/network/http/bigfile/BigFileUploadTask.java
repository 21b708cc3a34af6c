/*
 * Uploads one file in fixed-size chunks on a worker thread and posts progress and the outcome to
 * the main thread. A Builder fills the private fields, and BigFileUploadManager sets manager and
 * runs the task on an executor. run checks the file and builds the form fields all chunks share.
 * For each chunk, it reads the bytes with RandomAccessFile, copies them to a temp file and hands
 * them to HttpFileUploadHelper, trying up to three times. Each way out of run posts one of
 * onError, onPause or onUploadSuccess through end, which first removes the task from its manager.
 */
package com.renvovan.rainbowchat.network.http.bigfile;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.renvovan.rainbowchat.MyApplication;
import com.renvovan.rainbowchat.logic.chat_friend.model.RosterElementEntity;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * Uploads one file in chunks of CHUNK_SIZE bytes, from a given 1-based chunk on (chunks the server
 * already holds are not sent again). Each chunk is a multipart POST to the task's URL with the form
 * fields user_uid, file_name, file_md5, file_size, chunk (1-based) and chunks, and the chunk's bytes
 * as the file. The listener hears each step on the main thread.
 */
public class BigFileUploadTask implements Runnable {
    private static final String TAG = BigFileUploadTask.class.getSimpleName();

    /**
     * 512 KiB, that is 524,288 bytes per chunk; only the last chunk may be shorter.
     */
    public static final int CHUNK_SIZE = 512 * 1024;
    /** The file is missing or can't be read. */
    public static final int ERROR_FILE = 1;
    /** A chunk was refused or could not be sent. */
    public static final int ERROR_UPLOAD = 2;
    /**
     * The total number of attempts for a chunk, including the first one.
     */
    private static final int TRIES_PER_CHUNK = 3;

    private String id;
    private String fileName;
    private String url;
    private String filePath;
    private String fileMd5;
    /**
     * Defaults to 1, so a task built without setChunck sends the whole file.
     */
    private int chunk = 1;
    private BigFileUploadTaskListener listener;

    /** Set by the manager that runs the task; told when the task ends. */
    BigFileUploadManager manager;
    /**
     * Bound to the main looper, so every listener call runs on the main thread, whichever thread
     * runs the task.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BigFileUploadTask() {
    }

    public String getId() {
        return id;
    }

    @Override
    public void run() {
        // A null path becomes an empty one that isFile rejects, so the result is ERROR_FILE with
        // chunk and chunks both -1.
        File file = new File(filePath == null ? "" : filePath);
        if (!file.isFile()) {
            end(() -> listener.onError(fileName, fileMd5, filePath, ERROR_FILE, -1, -1));
            return;
        }
        // Ceiling division: a 1,200,000-byte file gives (1,200,000 + 524,287) / 524,288 = 3
        // chunks. An empty file gives 0, which is raised to 1 so one zero-byte chunk is still
        // sent.
        final int chunks = (int) Math.max(1, (file.length() + CHUNK_SIZE - 1) / CHUNK_SIZE);
        RosterElementEntity localUser = MyApplication.getInstance2().getIMClientManager().getLocalUserInfo();
        Map<String, String> fields = new HashMap<>();
        fields.put("user_uid", localUser == null ? "" : localUser.getUser_uid());
        fields.put("file_name", fileName);
        fields.put("file_md5", fileMd5);
        fields.put("file_size", String.valueOf(file.length()));
        fields.put("chunks", String.valueOf(chunks));

        // Clamps the start chunk to the range 1..chunks: setChunck(0) starts at 1, and
        // setChunck(10) on a 3-chunk file starts at 3, so the last chunk is sent again.
        int current = Math.max(1, Math.min(chunk, chunks));
        // The first progress report goes out before anything is sent; resuming at chunk 2 of 3
        // shows 33 at once.
        report(current, chunks);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            for (; current <= chunks; current++) {
                // Interruption is checked only between chunks, so a chunk already started is
                // finished first. onPause reports the first unsent chunk, which a later task can
                // pass to setChunck to continue.
                if (Thread.currentThread().isInterrupted()) {
                    final int at = current;
                    end(() -> listener.onPause(fileName, fileMd5, filePath, at, chunks));
                    return;
                }
                // The product is computed in long because int would overflow once the offset
                // reaches 2^31, at chunk 4097.
                long offset = (long) (current - 1) * CHUNK_SIZE;
                // In the 1,200,000-byte example, chunk 3 holds 1,200,000 − 1,048,576 = 151,424
                // bytes.
                byte[] data = new byte[(int) Math.min(CHUNK_SIZE, file.length() - offset)];
                in.seek(offset);
                in.readFully(data);
                // The same map is reused for every chunk; only the chunk field changes between
                // requests.
                fields.put("chunk", String.valueOf(current));
                if (!sendChunk(data, fields)) {
                    final int at = current;
                    end(() -> listener.onError(fileName, fileMd5, filePath, ERROR_UPLOAD, at, chunks));
                    return;
                }
                // After the last chunk this reports chunks + 1, which gives progress 100.
                report(current + 1, chunks);
            }
        } catch (IOException e) {
            Log.w(TAG, "Reading " + filePath + " failed", e);
            // The chunk reported is the one being read or sent when the error came. sendChunk's
            // temp-file IOExceptions also land here, so they report ERROR_FILE rather than
            // ERROR_UPLOAD.
            final int at = current;
            end(() -> listener.onError(fileName, fileMd5, filePath, ERROR_FILE, at, chunks));
            return;
        }
        // chunks + 1 matches the last onUploading call: every chunk is on the server.
        end(() -> listener.onUploadSuccess(fileName, fileMd5, filePath, chunks + 1, chunks));
    }

    private boolean sendChunk(byte[] data, Map<String, String> fields) throws IOException {
        // The bytes go through a temp file because HttpFileUploadHelper takes a path; the finally
        // block deletes it whether the upload succeeds, fails or throws.
        File part = File.createTempFile("upload", ".part");
        try {
            try (OutputStream out = new FileOutputStream(part)) {
                out.write(data);
            }
            // Attempts follow each other with no delay; if all three return false, run reports
            // ERROR_UPLOAD for this chunk.
            for (int i = 0; i < TRIES_PER_CHUNK; i++) {
                if (HttpFileUploadHelper.uploadFile(part.getAbsolutePath(), fileName, url, fields))
                    return true;
            }
            return false;
        } finally {
            part.delete();
        }
    }

    /** nextChunk: the 1-based chunk about to be sent. */
    private void report(int nextChunk, int chunks) {
        // Integer division rounds down: nextChunk 2 of 3 gives 1 * 100 / 3 = 33.
        final int progress = (nextChunk - 1) * 100 / chunks;
        mainHandler.post(() -> listener.onUploading(fileName, fileMd5, filePath, progress, nextChunk, chunks));
    }

    private void end(Runnable lastCall) {
        mainHandler.post(() -> {
            // The task leaves the manager before the listener runs, in the same main-thread step.
            // A listener that re-adds a task for the same id inside its callback is therefore not
            // blocked by isUploading.
            if (manager != null)
                manager.taskEnded(this);
            lastCall.run();
        });
    }

    public static class Builder {
        /**
         * Every setter writes into this one instance and build returns it each time, so one
         * Builder yields one task.
         */
        private final BigFileUploadTask task = new BigFileUploadTask();

        public Builder setId(String id) {
            task.id = id;
            return this;
        }

        public Builder setFileName(String fileName) {
            task.fileName = fileName;
            return this;
        }

        public Builder setUrl(String url) {
            task.url = url;
            return this;
        }

        public Builder setFilePath(String filePath) {
            task.filePath = filePath;
            return this;
        }

        public Builder setFileMd5(String fileMd5) {
            task.fileMd5 = fileMd5;
            return this;
        }

        /** The 1-based chunk to start from. */
        public Builder setChunck(int chunk) {
            task.chunk = chunk;
            return this;
        }

        public Builder setListener(BigFileUploadTaskListener listener) {
            task.listener = listener;
            return this;
        }

        public BigFileUploadTask build() {
            return task;
        }
    }
}
