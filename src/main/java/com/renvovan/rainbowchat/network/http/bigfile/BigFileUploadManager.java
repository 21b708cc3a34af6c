package com.renvovan.rainbowchat.network.http.bigfile;

import android.os.AsyncTask;

import java.util.HashMap;
import java.util.Map;
import java.util.Observer;

/**
 * Runs the chunked uploads in the background, each file (by its id, the MD5) at most once at a
 * time, and holds the observer the chat screen in front sets to hear of upload changes.
 */
public class BigFileUploadManager {
    private final Map<String, BigFileUploadTask> tasks = new HashMap<>();
    private Observer fileStatusChangedObserver;

    public synchronized boolean isUploading(String id) {
        return id != null && tasks.containsKey(id);
    }

    /** Ignored while a task with the same id runs. */
    public void addUploadTask(BigFileUploadTask task) {
        synchronized (this) {
            if (isUploading(task.getId()))
                return;
            tasks.put(task.getId(), task);
        }
        task.manager = this;
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    synchronized void taskEnded(BigFileUploadTask task) {
        if (tasks.get(task.getId()) == task)
            tasks.remove(task.getId());
    }

    public Observer getFileStatusChangedObserver() {
        return fileStatusChangedObserver;
    }

    public void setFileStatusChangedObserver(Observer fileStatusChangedObserver) {
        this.fileStatusChangedObserver = fileStatusChangedObserver;
    }
}
