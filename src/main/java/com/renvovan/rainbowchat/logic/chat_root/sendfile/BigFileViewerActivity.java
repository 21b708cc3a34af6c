/*
 * Shows one file of a file message and drives its download through the app's shared
 * BigFileDownloadManager. The intent supplies the name, folder, MD5, size and whether a download
 * is needed. The screen keeps no state of its own: each refresh derives it from the local file's
 * length and the manager's current task. The action button and every observer callback end in
 * refreshViews, which picks one of four states: complete (open), downloading this file (pause),
 * partly downloaded (continue) or nothing yet (download). The observer is attached in initViews
 * and cleared in onDestroy.
 */
package com.renvovan.rainbowchat.logic.chat_root.sendfile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.renvovan.rainbowchat.R;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileDownloadManager;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.android.widget.WidgetUtils;
import com.selsatec.epc.common.util.CommonUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * A file of a file message: its name and size; a received one is downloaded (resumably, with the
 * app's BigFileDownloadManager) by the action button, which then opens it with another app.
 */
public class BigFileViewerActivity extends ActivityRoot {
    private String fileName;
    private String fileDir;
    private String fileMd5;
    private long fileLength;
    private boolean needDownload;

    private ProgressBar progressBar;
    private TextView statusView;
    private Button actionButton;
    private BigFileDownloadManager downloadManager;

    @Override
    protected void initDataFromIntent() {
        // The list is positional: name, folder, MD5, length as a Long, then needDownload as a
        // Boolean. Any other order fails these casts with a ClassCastException.
        ArrayList<Object> data = IntentFactory.parseBigFileViewerIntent(getIntent());
        fileName = (String) data.get(0);
        fileDir = (String) data.get(1);
        fileMd5 = (String) data.get(2);
        fileLength = (Long) data.get(3);
        needDownload = (Boolean) data.get(4);
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        customeTitleBarResId = R.id.bigfile_viewer_titleBar;
        setContentView(R.layout.chatting_bigfile_viewer);
        setTitle(R.string.chat_media_bigfile_title);

        ((ImageView) findViewById(R.id.bigfile_viewer_iconView)).setImageResource(SendFileHelper.getFileIconDrawableId(fileName));
        ((TextView) findViewById(R.id.bigfile_viewer_nameView)).setText(fileName);
        ((TextView) findViewById(R.id.bigfile_viewer_sizeView)).setText(CommonUtils.getConvenientFileSize(fileLength, 2));
        progressBar = findViewById(R.id.bigfile_viewer_progressBar);
        statusView = findViewById(R.id.bigfile_viewer_statusView);
        actionButton = findViewById(R.id.bigfile_viewer_actionBtn);

        // The manager is shared, so this screen's observer is attached before the first refresh.
        // The field initializer has already built that observer when this runs, even though it is
        // declared further down.
        downloadManager = imc().getBigFileDownloadManager();
        downloadManager.setDownloadObserver(downloadObserver);
        refreshViews();
    }

    @Override
    protected void initListeners() {
        // The checks run in the same order as in refreshViews, so the action matches the label
        // shown: open, pause, or start or continue.
        actionButton.setOnClickListener(v -> {
            if (isComplete()) {
                openFile();
            } else if (isDownloadingThis()) {
                downloadManager.pauseTask();
            } else {
                File file = file();
                // A local file longer than the expected size cannot be a prefix of it. It is
                // deleted, so file.length() below gives 0 and the download restarts from the first
                // byte. Otherwise the existing length is the resume offset, e.g. 400 of 1000 bytes
                // resumes at 400.
                if (file.length() > fileLength)
                    file.delete();
                downloadManager.startTask(fileMd5, file.length(), fileDir, fileName, fileLength);
            }
            refreshViews();
        });
    }

    private File file() {
        return new File(fileDir, fileName);
    }

    private boolean isComplete() {
        // A file that needs no download counts as complete without a size check. A downloaded one
        // counts only when its length equals fileLength exactly.
        return !needDownload || (file().isFile() && file().length() == fileLength);
    }

    private boolean isDownloadingThis() {
        // The manager may be busy with another file, so both the MD5 match and the running state
        // are needed.
        return downloadManager.isCurrentFile(fileMd5) && downloadManager.isDownloading();
    }

    private void refreshViews() {
        long local = file().length();
        // Progress is a whole percent, e.g. 250 of 1000 bytes gives 25. A size of 0 or less shows
        // 0 instead of dividing by zero.
        progressBar.setProgress(isComplete() ? 100 : fileLength <= 0 ? 0 : (int) (local * 100 / fileLength));
        if (isComplete()) {
            statusView.setText(R.string.chat_media_bigfile_status_complete);
            actionButton.setText(R.string.chat_media_bigfile_open);
        } else if (isDownloadingThis()) {
            statusView.setText(R.string.chat_media_bigfile_status_downloading);
            actionButton.setText(R.string.chat_media_bigfile_pause);
        } else if (local > 0) {
            statusView.setText(R.string.chat_media_bigfile_status_paused);
            actionButton.setText(R.string.chat_media_bigfile_continue);
        } else {
            statusView.setText(R.string.chat_media_bigfile_status_none);
            actionButton.setText(R.string.chat_media_bigfile_download);
        }
    }

    private void openFile() {
        File file = file();
        Uri uri;
        try {
            // getUriForFile throws IllegalArgumentException for a file outside the provider's
            // configured paths, and a plain file Uri is used then.
            uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            uri = Uri.fromFile(file);
        }
        int dot = fileName.lastIndexOf('.');
        String type = dot < 0 ? null
                : MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileName.substring(dot + 1).toLowerCase(Locale.ROOT));
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, type == null ? "*/*" : type)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException e) {
            WidgetUtils.showToast(this, $$(R.string.chat_media_no_app), WidgetUtils.ToastType.WARN);
        }
    }

    private final BigFileDownloadManager.BigFileDownloadObserver downloadObserver = new BigFileDownloadManager.BigFileDownloadObserver() {
        @Override
        protected void onPreExecute(String md5) {
            refreshViews();
        }

        @Override
        protected void onProgressUpdate(String md5, Integer... progress) {
            // Progress from another file's download is ignored. String.valueOf keeps a null md5
            // from throwing, and the case of the hex digits does not matter.
            if (fileMd5.equalsIgnoreCase(String.valueOf(md5)))
                progressBar.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute_onException(String md5, Exception e) {
            if (fileMd5.equalsIgnoreCase(String.valueOf(md5)))
                WidgetUtils.showToast(BigFileViewerActivity.this, $$(R.string.chat_media_bigfile_download_failed), WidgetUtils.ToastType.ERROR);
            refreshViews();
        }

        @Override
        protected void onPostExecute_onSucess(String md5, String fName) {
            refreshViews();
        }

        @Override
        protected void onCancel(String md5) {
            refreshViews();
        }

        @Override
        protected void onPause(String md5) {
            refreshViews();
        }
    };

    @Override
    protected void onDestroy() {
        // Clears the observer set in initViews, so the shared manager is not left holding this
        // finished screen.
        downloadManager.setDownloadObserver(null);
        super.onDestroy();
    }
}
