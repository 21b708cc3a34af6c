/*
 * Runs at most one large-file download at a time and reports each stage of it to a single
 * observer. startTask cancels any current task, records the file's md5, directory, name and
 * length, and starts an HttpBigFileDownloadHelper task whose callbacks update the shared
 * fileStatus and forward each event with the md5. pauseTask drops the task but keeps the file
 * details, while cancelTask also clears them. fileStatus starts as null, becomes FILE_DOWNLOADING,
 * then ends as FILE_COMPLETE, FILE_DOWNLOAD_PAUSE or FILE_NOT_COMPLETE; isDownloading and isPause
 * read it.
 */
package com.renvovan.rainbowchat.network.http.bigfile;

import android.content.Context;
import android.util.Log;

import com.selsatec.android.HttpBigFileDownloadHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.ReceivedFileHelper;

public class BigFileDownloadManager {
    private static final String TAG = BigFileDownloadManager.class.getSimpleName();
    private Context context = null;
    /** 大文件下载任务对象，本管理器同时只有一个下载任务（开始新任务时会先取消当前任务）。
     */
    private HttpBigFileDownloadHelper.DownloadAsyncRoot downloadTask = null;

    /**
     * These describe the current task's file: pauseTask keeps them and clear resets them.
     */
    private String fileName = null;
    private String fileDir = null;
    private String fileMd5 = null;
    private long fileLength = 0;

    public static enum FileStatus {
        FILE_COMPLETE, FILE_DOWNLOADING, FILE_DOWNLOAD_PAUSE, FILE_NOT_COMPLETE
    }
    /** 当前文件的状态 */
    private FileStatus fileStatus = null;

    /**
     * Every callback checks this for null, so events are dropped while no observer is set.
     */
    private BigFileDownloadObserver downloadObserver = null;

    /**
     * 工具类的构造方法。
     *
     * @param context 不允许为null
     */
    public BigFileDownloadManager(Context context) {
        this.context = context;
    }

    /**
     * Forgets the task reference without cancelling it, and resets fileStatus to null.
     */
    public void clear() {
        downloadTask = null;

        fileName = null;
        fileDir = null;
        fileMd5 = null;
        fileLength = 0;
        fileStatus = null;
    }


    /***
     * 开始一个大文件下载任务（会先取消当前的任务）。
     *
     * @param _fileMd5 文件的md5
     * @param _currentLength 本地已下载的长度
     * @param _fileDir 保存目录
     * @param _fileName 文件名
     * @param _fileLength 文件总长度
     */
    public void startTask(String _fileMd5, long _currentLength, String _fileDir, String _fileName, long _fileLength)
    {
        // Cancelling first keeps a single task running. It also calls the observer's onCancel with
        // the previous md5 before the new details replace it.
        this.cancelTask(true);

        fileMd5 = _fileMd5;
        fileDir = _fileDir;
        fileName = _fileName;
        fileLength = _fileLength;

        String fileToBeDownloadURL = ReceivedFileHelper.getBigFileDownloadURL(this.context, _fileMd5, _currentLength);
        Log.d(TAG, "[大文件下载管理器]马上开始从"+fileToBeDownloadURL+"下载文件数据了。。。。。。。。");
        printDebug();

        // The callbacks of this anonymous task write the manager's fields, so fileStatus changes
        // as the task starts, succeeds or fails.
        downloadTask = new HttpBigFileDownloadHelper.DownloadAsyncRoot(this.context, fileToBeDownloadURL, fileDir, fileName, fileLength)
        {
            // This holds the last progress value forwarded. It starts at -1, so a first update of
            // 0 still reaches the observer.
            private int oldProgress = -1;

            @Override
            protected void onPreExecute()
            {
                Log.d(TAG, "[大文件下载管理器] onPreExecute -------------");
                printDebug();

                this.oldProgress = -1;

                fileStatus = FileStatus.FILE_DOWNLOADING;

                if(downloadObserver != null) {
                    downloadObserver.onPreExecute(fileMd5);
                }
            }

            @Override
            protected void onProgressUpdate(Integer... progress)
            {
                // Repeated values are filtered out: updates 5, 5, 6 reach the observer as 5 and 6.
                if(progress[0] != this.oldProgress) {
                    Log.d(TAG, "[大文件下载管理器] onProgressUpdate("+progress[0]+") -------------");

                    if(downloadObserver != null)
                        downloadObserver.onProgressUpdate(fileMd5, progress);

                    this.oldProgress = progress[0];
                }
            }

            @Override
            protected void onPostExecute_onException(Exception e)
            {
                Log.e(TAG, "[大文件下载管理器] onPostExecute_onException -------------", e);
                printDebug();

                // A failed download is turned into a pause: the task is dropped but the file
                // details stay, so getFileName and isCurrentFile still see this file. The observer
                // gets onPause before onPostExecute_onException.
                pauseTask();

                if(downloadObserver != null)
                    downloadObserver.onPostExecute_onException(fileMd5, e);
            }

            @Override
            protected void onPostExecute_onSucess(String s)
            {
                Log.i(TAG, "[大文件下载管理器] onPostExecute_onSucess("+s+") -------------");
                printDebug();

                fileStatus = FileStatus.FILE_COMPLETE;

                if(downloadObserver != null)
                    downloadObserver.onPostExecute_onSucess(fileMd5, s);
            }
        };

        // 本地已下载长度等于文件长度时，无需真的从网络下载
        if(_currentLength == _fileLength) {
            Log.i(TAG, "[大文件下载管理器] 文件"+_fileName+"已经下载完成了，本次任务不需要真的从网络下载！(_currentLength="+_currentLength+", _fileLength="+_fileLength+")");
            downloadTask.forceComplete();
        }
        else
            downloadTask.execute();

    }

    /**
     * 取消当前的下载任务。
     *
     * @param notifyObserver true表示同时通知观察者
     */
    public void cancelTask(boolean notifyObserver)
    {
        Log.d(TAG, "[大文件下载管理器] cancelTask()已被调用。。");
        printDebug();

        // clear() below forgets the md5, so the observer is told the one read here
        String cancelledFileMd5 = fileMd5;
        // 当前有下载任务（正在下载或已被暂停）时，需要取消它
        if(downloadTask != null){
            try
            {
                downloadTask.cancel(true);
                // If cancel throws, clear is skipped and the old details remain, though fileStatus
                // below is still set.
                clear();

                Log.i(TAG, "[大文件下载管理器] cancelTask()成功【OK】");
            }
            catch (Exception e)
            {
                Log.w(TAG, "[大文件下载管理器] cancelTask()时发生了异常【NO】", e);
            }
        }

        // This is set after clear, so a cancelled manager reports FILE_NOT_COMPLETE rather than
        // null, even when no task existed.
        fileStatus = FileStatus.FILE_NOT_COMPLETE;

        if(notifyObserver)
            if(downloadObserver != null)
                downloadObserver.onCancel(cancelledFileMd5);
    }

    public void pauseTask()
    {
        Log.d(TAG, "[大文件下载管理器] pauseTask()已被调用。。");
        printDebug();

        // 当前有下载任务时，需要取消它
        if(downloadTask != null){
            try
            {
                downloadTask.cancel(true);
                // Unlike cancelTask, this drops only the task reference; md5, name, directory and
                // length stay.
                downloadTask = null;

                Log.i(TAG, "[大文件下载管理器] pauseTask()成功【OK】");
            }
            catch (Exception e)
            {
                Log.w(TAG, "[大文件下载管理器] pauseTask()时发生了异常【NO】", e);
            }
        }

        fileStatus = FileStatus.FILE_DOWNLOAD_PAUSE;

        // onPause is fired even when no task was running.
        if(downloadObserver != null)
            downloadObserver.onPause(fileMd5);
    }

    /**
     * 当[大文件下载管理器]当前正在下载文件，返回true；否则返回false。
     *
     * @return
     */
    public boolean isDownloading()
    {
        return (fileStatus == FileStatus.FILE_DOWNLOADING);
    }

    public boolean isPause()
    {
        return (fileStatus == FileStatus.FILE_DOWNLOAD_PAUSE);
    }

    public FileStatus getFileStatus()
    {
        return fileStatus;
    }

    /**
     * 判断要下载的文件和[大文件下载管理器]当前正在下载的文件是否一样（不区分大小写）。
     *
     * @param _fileMd5
     * @return true表示参数所表示的文件和[大文件下载管理器]当前正在处理的是同一个文件，否则不是
     */
    public boolean isCurrentFile(String _fileMd5)
    {
        return (this.fileMd5 != null
                && _fileMd5 != null
                && this.fileMd5.toLowerCase().equals(_fileMd5.toLowerCase())
        );
    }

    public void setDownloadObserver(BigFileDownloadObserver downloadObserver)
    {
        // Replaces any previous observer; setting null stops all event delivery.
        this.downloadObserver = downloadObserver;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void printDebug()
    {
        Log.w(TAG, "[大文件下载管理器] "
                        +"[fileStatus="+this.fileStatus+", isDownloading?"+this.isDownloading()+"]"
                        +"fileName="+fileName
                        +", fileDir="+fileDir
                        +", fileMd5="+fileMd5
                        +", fileLen="+fileLength
        );
    }

    ///////////////////////////////////////////////////////////////////

    public static abstract class BigFileDownloadObserver {

        /**
         * In the function you can use getFileName() to decide whether a notification should be given.
         *
         * @param fileMd5 非null、由本框架产生的fileMd5字段值
         */
        protected abstract void onPreExecute(String fileMd5);

        /***
         * 下载进度更新。
         *
         * @param fileMd5 非null、由本框架产生的fileMd5字段值
         * @param progress
         */
        protected abstract void onProgressUpdate(String fileMd5, Integer... progress);

        /***
         * Record the error.
         *
         * @param fileMd5 非null、由本框架产生的fileMd5字段值
         * @param e
         */
        protected abstract void onPostExecute_onException(String fileMd5, Exception e);

        /***
         * 大文件下载成功完成。
         *
         * @param fileMd5 非null、由本框架产生的fileMd5字段值
         * @param fName
         */
        protected abstract void onPostExecute_onSucess(String fileMd5, String fName);

        /***
         * 大文件下载过程被取消。
         *
         * @param fileMd5 非null、由本框架产生的fileMd5字段值
         */
        protected abstract void onCancel(String fileMd5);

        /***
         * 大文件下载过程被暂停。
         *
         * @param fileMd5 非null、由本框架产生的fileMd5字段值
         */
        protected abstract void onPause(String fileMd5);
    }
}
