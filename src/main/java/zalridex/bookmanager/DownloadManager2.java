/*
 * Turns add, pause and delete requests into work on a lazily created DownloadQueue, and reports
 * state as BookEvent posts plus DownloadInfoCallback calls. A new task is first transferred by the
 * resource. It is then skipped if already installed, installed directly if ready, or queued.
 * Install progress returns through start and complete as UNZIP_START and UNZIP_END. Limits are
 * stored here and pushed to the live queue, and the handler drops an empty queue so the next add
 * builds a new one with current settings.
 */
package zalridex.bookmanager;

import android.os.Handler;
import android.os.Message;

public class DownloadManager2 implements InstallManager.Install {
    static final String FILE_SUFFIX = ".eb";
    static final String TMP_FILE_SUFFIX = ".tmp";
    /**
     * These values are the defaults handed to each queue this manager creates.
     */
    private int minimalProgressCallbackMs = 300;
    /**
     * 600*1024*1024 = 629,145,600 bytes; the product is computed in int, within its range, and
     * then widened to long.
     */
    private long minimalAvailableSpace = 600 * 1024 * 1024; //至少要有600MB的空间才可以进行下载和安装
    private int maxRetryCount = 2;

    private DownloadQueue mDownloadQueue;
    private Poster mPoster;
    /**
     * Handler(Callback) binds to the Looper of the thread that constructs this manager. On any
     * message, it shuts down and forgets the queue if the queue has no tasks. The handler is
     * passed to each DownloadQueue.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (mDownloadQueue != null && mDownloadQueue.getTaskCount() == 0) {
                mDownloadQueue.shutdown();
                mDownloadQueue = null;
            }

            return true;
        }
    });

    DownloadManager2(Poster poster) {
        mPoster = poster;
    }

    /**
     * Each setter stores the value for future queues and also updates the live one, if any.
     */
    void setMinimalAvailableSpace(long minimalAvailableSpace) {
        this.minimalAvailableSpace = minimalAvailableSpace;

        if (mDownloadQueue != null) {
            mDownloadQueue.setMinimalAvailableSpace(minimalAvailableSpace);
        }
    }

    void setMinimalProgressCallbackMs(int minimalProgressCallbackMs) {
        this.minimalProgressCallbackMs = minimalProgressCallbackMs;

        if (mDownloadQueue != null) {
            mDownloadQueue.setMinimalProgressCallbackMs(minimalProgressCallbackMs);
        }
    }

    void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;

        if (mDownloadQueue != null) {
            mDownloadQueue.setMaxRetryCount(maxRetryCount);
        }
    }

    void addTask(final ReaderResource resource, boolean tryMode, boolean isOnlyWifi) {
        // Reported before transfer, so addTask is the first callback a listener receives.
        dispatchAddTask(resource);

        resource.setTryMode(tryMode);
        // Queuing waits for transfer's callback, and addTaskInternal runs there whatever the
        // success value is.
        resource.transfer(new InstallCallback() {
            @Override
            public void complete(boolean success) {
                addTaskInternal(resource, isOnlyWifi);
            }
        });
    }

    private void dispatchAddTask(ReaderResource resource) {
        DownloadInfoCallback callback = BookManager.getDownloadInfoCallback();
        if (callback != null) {
            callback.addTask(resource);
        }
    }

    private void dispatchTaskEnd(ReaderResource resource, String why) {
        DownloadInfoCallback callback = BookManager.getDownloadInfoCallback();
        if (callback != null) {
            callback.taskEnd(resource, why);
        }
    }

    private void dispatchTaskAdded(ReaderResource resource, String reason) {
        DownloadInfoCallback callback = BookManager.getDownloadInfoCallback();
        if (callback != null) {
            callback.taskAdded(resource, reason);
        }
    }

    synchronized void post(Object o) {
        if (mPoster == null) {
            throw new RuntimeException("poster is not set");
        }

        mPoster.post(o);
    }

    private void addTaskInternal(ReaderResource resource, boolean isOnlyWifi) {
        // No BookEvent is posted for this case, only taskEnd on the info callback.
        if (resource.isAllInstalledInUserDir() || resource.isAllInstalled()) {
            // 已经安装，那么就不进行下载了
            dispatchTaskEnd(resource, "already installed");
            return;
        }

        // A ready resource gets COMPLETED and is installed without queuing; install reports back
        // through start and complete below.
        if (resource.isReadyForInstall()) {
            // 资源已就绪，直接安装
            post(new BookEvent(resource.bookCode, BookManager.COMPLETED));
            InstallManager.install(resource, this);
            return;
        }

        resource.wifi = isOnlyWifi;
        // Built lazily with the current settings, because the handler may have dropped the
        // previous queue.
        if (mDownloadQueue == null) {
            mDownloadQueue = new DownloadQueue(this, mHandler, minimalProgressCallbackMs, minimalAvailableSpace,
                    maxRetryCount);
        }

        boolean success = mDownloadQueue.enqueue(resource);
        // The info callback receives "success" or "add error" from the enqueue result.
        dispatchTaskAdded(resource, success ? "success" : "add error");
        if (success) {
            // Posted only when the queue accepted the task.
            post(new BookEvent(resource.bookCode, BookManager.PENDING));
        }
    }

    void pauseTask(ReaderResource resource) {
        if (mDownloadQueue != null) {
            // Dequeues only if a queue exists.
            mDownloadQueue.dequeue(resource);
        }

        // Posted even when no queue exists.
        post(new BookEvent(resource.bookCode, BookManager.PAUSED));
    }

    void pauseAllTasks() {
        if (mDownloadQueue != null) {
            mDownloadQueue.clear();
        }

        // 没有具体的 bookCode，使用空字符串
        post(new BookEvent("", BookManager.QUEUE_CLEARED));
    }

    void deleteTask(ReaderResource resource) {
        // Goes through BookManager.pause, so deleting a task means dequeuing plus a PAUSED post;
        // the caller removes the files.
        BookManager.pause(resource);
    }

    boolean isDownloading(ReaderResource resource) {
        // False when no queue exists.
        return mDownloadQueue != null && mDownloadQueue.processing(resource);
    }

    int getDownloadCount() {
        if (mDownloadQueue == null) {
            return 0;
        }

        return mDownloadQueue.getTaskCount();
    }

    int getDownloadCountByTag(String tag) {
        if (mDownloadQueue == null) {
            return 0;
        }

        // A null tag counts all tasks.
        if (tag == null) {
            return mDownloadQueue.getTaskCount();
        }

        return mDownloadQueue.getTaskCountByTag(tag);
    }

    /**
     * Install callback for the start of unzipping.
     */
    @Override
    public void start(ReaderResource resource) {
        post(new BookEvent(resource.bookCode, BookManager.UNZIP_START));
    }

    @Override
    public void complete(ReaderResource resource, boolean success) {
        // Carries whether installation succeeded.
        BookEvent event = new BookEvent(resource.bookCode, BookManager.UNZIP_END);
        // success carries the install result for listeners of UNZIP_END.
        event.success = success;

        post(event);
    }
}
