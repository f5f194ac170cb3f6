/*
 * Downloads queued ReaderResource requests one at a time through OkDownload and acts as the
 * listener for every task it starts. enqueue adds a request and starts a looper on a shared pool
 * if none is active. run takes requests from the front, and executeResource runs a blocking
 * DownloadTask for each downloadable part of the request's chain. The listener methods run on that
 * thread, post BookEvents through the manager and forward details to an optional
 * DownloadInfoCallback. taskEnd and executeResource share errorTask and retry to decide on
 * retries, and runningTask, set in taskStart, is what dequeue, clear and shutdown cancel.
 */
package zalridex.bookmanager;

import android.os.Handler;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.liulishuo.okdownload.DownloadTask;
import com.liulishuo.okdownload.core.Util;
import com.liulishuo.okdownload.core.breakpoint.BlockInfo;
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo;
import com.liulishuo.okdownload.core.cause.EndCause;
import com.liulishuo.okdownload.core.listener.DownloadListener4;
import com.liulishuo.okdownload.core.listener.assist.Listener4Assist;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * download queue is asynchronous, queued resources are downloaded one by one on the looper thread
 * <p>
 * DownloadQueue.taskStart,taskEnd run by the download thread
 */
class DownloadQueue extends DownloadListener4 implements Runnable {

    private static final int ID_INVALID = 0;
    /**
     * Pool with no core threads and a SynchronousQueue: each execute hands the runnable to an idle
     * thread or starts a new one, and idle threads end after 30 seconds. One queue never runs two
     * loopers because of the looping flag, not because of the pool, which is static and shared by
     * every queue instance.
     */
    private static final Executor SERIAL_EXECUTOR = new ThreadPoolExecutor(0,
            Integer.MAX_VALUE, 30, TimeUnit.SECONDS, new SynchronousQueue<>(),
            Util.threadFactory("DynamicSerial", false));
    /**
     * Changed only while holding the lock on this; index 0 is the next resource run takes.
     */
    private final ArrayList<ReaderResource> taskList;
    private volatile boolean shutedDown = false;
    /**
     * True while a looper run() is scheduled or active; set and cleared under the same lock as
     * taskList.
     */
    private volatile boolean looping = false;
    /**
     * Set by taskStart on the download thread and cleared by taskEnd, dequeue and clear; volatile
     * so other threads see it without the lock.
     */
    private volatile DownloadTask runningTask;
    private DownloadManager2 mDownloadManager;
    /**
     * Book code of the last task that ended without completing; executeResource compares it with
     * the current resource to choose between retrying and giving up.
     */
    private String errorTask;
    /**
     * CANCELED and other non-error endings set this to maxRetryCount so cannotRetry becomes true
     * at once.
     */
    private int retry;
    private int minimalProgressCallbackMs;
    private long minimalAvailableSpace;
    private int maxRetryCount;
    private DownloadInfoCallback mDownloadInfoCallback;
    private Handler mHandler;

    DownloadQueue(DownloadManager2 manager, Handler handler, int minimalProgressCallbackMs,
                  long minimalAvailableSpace,
                  int maxRetryCount) {
        mDownloadManager = manager;
        mHandler = handler;
        this.minimalProgressCallbackMs = minimalProgressCallbackMs;
        this.minimalAvailableSpace = minimalAvailableSpace;
        this.maxRetryCount = maxRetryCount;
        this.taskList = new ArrayList<>();
        // Read once here, so the listener methods keep using the callback present at construction.
        this.mDownloadInfoCallback = BookManager.getDownloadInfoCallback();
    }

    void setMinimalProgressCallbackMs(int minimalProgressCallbackMs) {
        this.minimalProgressCallbackMs = minimalProgressCallbackMs;
    }

    void setMinimalAvailableSpace(long minimalAvailableSpace) {
        this.minimalAvailableSpace = minimalAvailableSpace;
    }

    void setMaxRetryCount(int maxRetryCount) {
        this.maxRetryCount = maxRetryCount;
    }

    boolean enqueue(ReaderResource task) {
        synchronized (this) {
            // A duplicate, meaning compareTo returns 0 against the running resource or any queued
            // one, is rejected. processing takes this lock again, which works because Java locks
            // are reentrant.
            if (processing(task)) {
                return false;
            }

            // Top-priority resources jump ahead of everything queued; of two top-priority
            // enqueues, the later one runs first.
            if (task.topPriority) {
                taskList.add(0, task);
            } else {
                taskList.add(task);
            }

            // Checked and set under the same lock run uses to clear it, so a resource added while
            // the looper is exiting is either picked up by it or starts a new looper.
            if (!looping) {
                looping = true;
                startNewLooper();
            }

            return true;
        }
    }

    /**
     * Cancels the running task if it matches. The running task is read once, because the download
     * thread clears it when the task ends.
     */
    boolean dequeue(ReaderResource resource) {
        DownloadTask running = runningTask;
        if (resource.compareTo(getResource(running)) == 0) {
            running.cancel();
            runningTask = null;
            return true;
        }
        // Only the first queued match is removed, and it needs no cancel because no task exists
        // for it yet.
        synchronized (this) {
            for (int i = 0; i < taskList.size(); i++) {
                if (taskList.get(i).compareTo(resource) == 0) {
                    taskList.remove(i);
                    return true;
                }
            }
        }
        return false;
    }

    boolean processing(ReaderResource resource) {
        // The running resource is checked first, outside the lock, then each queued entry.
        if (resource.compareTo(getResource()) == 0) {
            return true;
        }
        synchronized (this) {
            for (ReaderResource rr : taskList) {
                if (rr.compareTo(resource) == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    void clear() {
        synchronized (this) {
            DownloadTask running = runningTask;
            if (running != null) {
                running.cancel();
            }
            // Cleared at once instead of waiting for taskEnd, so counts and duplicate checks stop
            // seeing the cancelled task immediately.
            runningTask = null;
            taskList.clear();
        }
    }

    public int getWorkingTaskId() {
        DownloadTask running = runningTask;
        return running != null ? running.getId() : ID_INVALID;
    }

    int getTaskCount() {
        // The running task counts as one more; two queued plus one downloading gives 3.
        return taskList.size() + (runningTask == null ? 0 : 1);
    }

    int getTaskCountByTag(String tag) {
        int count = 0;
        synchronized (this) {
            for (ReaderResource resource : taskList) {
                if (resource.match(tag)) {
                    count++;
                }
            }
        }

        // The running resource is counted separately because run removed it from taskList before
        // downloading.
        ReaderResource resource = getResource();
        if (resource != null && resource.match(tag)) {
            count++;
        }

        return count;
    }

    synchronized void shutdown() {
        // The cancelled task's taskEnd sets retry to the maximum, so the current chain stops, and
        // run then sees this flag and returns.
        shutedDown = true;
        DownloadTask running = runningTask;
        if (running != null) {
            running.cancel();
        }
        taskList.clear();
    }

    @Override
    public void run() {
        // Each new looper starts with no failure carried over from an earlier one.
        errorTask = null;
        while (!shutedDown) {
            ReaderResource resource;
            synchronized (this) {
                // On exit, message 0 is sent to the handler with a 20000 ms delay; run removes it
                // again as soon as it takes another resource.
                if (taskList.isEmpty()) {
                    runningTask = null;
                    looping = false;
                    mHandler.sendEmptyMessageDelayed(0, 20000);
                    return;
                } else {
                    resource = taskList.remove(0);
                }
            }

            mHandler.removeMessages(0);
            executeResource(resource);
        }
    }


    private void executeResource(ReaderResource resource) {

        // Walks the chain through getDownloadableResource, one blocking download per pass, until
        // it yields null.
        ReaderResource downloadableResource = resource == null ? null : resource.getDownloadableResource();
        while (downloadableResource != null) {
            // Free space is checked before every part; below the minimum, postSpaceError empties
            // the queue and this chain ends.
            if (BookManager.getAvailableSpace() < minimalAvailableSpace) {
                postSpaceError();
                break;
            }

            // Retry trace with maxRetryCount 3: the first pass sets retry to 0; an ERROR makes
            // errorTask this book code, so the next pass sees isErrorTask and runs with retry 1.
            // This repeats until retry is 3; when that attempt also fails, taskEnd posts ERROR,
            // and the following pass finds cannotRetry true and returns, giving four attempts in
            // all.
            boolean isErrorTask = errorTask != null && errorTask.equals(resource.bookCode);

            if (isErrorTask) {
                if (cannotRetry()) {
                    Log.d("BookManager", "retry task but failed: " + downloadableResource.url);
                    return;
                }

                Log.d("BookManager", "retry task: " + downloadableResource.url);

                retry++;
            } else {
                retry = 0;
            }

            // Callbacks are not moved to the UI thread, so every listener method runs on this
            // looper thread. Data goes to the suffixed temp path and is renamed only on
            // completion.
            final DownloadTask task = new DownloadTask.Builder(downloadableResource.url, ReaderResource.getTempPath(downloadableResource, DownloadManager2.TMP_FILE_SUFFIX))
                    .setMinIntervalMillisCallbackProcess(minimalProgressCallbackMs)
                    .setWifiRequired(resource.wifi)
                    .setAutoCallbackToUIThread(false)
                    .setConnectionCount(1)
                    .build();
            // Cleared before executing so a task that completes leaves no stale failure; taskEnd
            // sets it again if this one fails.
            errorTask = null;

            // Every listener method recovers the ReaderResource from this tag, so it must be set
            // before execute.
            task.addTag(R.id.resource, resource);
            // Cancelling a running task interrupts this thread; the flag is cleared so the next
            // task is not ended without a taskEnd.
            Thread.interrupted();
            // execute blocks until taskEnd has run, so the next pass already sees the errorTask
            // and retry that taskEnd set.
            task.execute(this);
            downloadableResource = downloadableResource.getDownloadableResource();
        }
    }

    private void startNewLooper() {
        SERIAL_EXECUTOR.execute(this);
    }

    // listener
    @Override
    public void taskStart(@NonNull DownloadTask task) {
        // Published on the download thread; dequeue, clear and getWorkingTaskId read it from
        // others.
        runningTask = task;
        ReaderResource resource = getResource(task);
        BreakpointInfo info = task.getInfo();
        BookEvent event = new BookEvent(resource.bookCode, BookManager.PENDING);
        // Without breakpoint info, progress starts from 0 of 0 bytes; with it, a resumed download
        // reports its saved offset.
        if (info == null) {
            event.progress = resource.calculateProgress(task.getUrl(), 0, 0);
        } else {
            event.progress = resource.calculateProgress(task.getUrl(), info.getTotalOffset(), info.getTotalLength());
        }
        mDownloadManager.post(event);
        if (mDownloadInfoCallback != null) {
            mDownloadInfoCallback.taskStart(resource);
        }
    }

    @Override
    public void connectStart(@NonNull DownloadTask task, int blockIndex, @NonNull Map<String, List<String>> requestHeaderFields) {
        if (mDownloadInfoCallback != null)
            mDownloadInfoCallback.connectStart(getResource(task), blockIndex);
    }

    @Override
    public void connectEnd(@NonNull DownloadTask task, int blockIndex, int responseCode, @NonNull Map<String, List<String>> responseHeaderFields) {
        if (mDownloadInfoCallback != null)
            mDownloadInfoCallback.connectEnd(getResource(task), blockIndex);
    }

    @Override
    public void infoReady(DownloadTask task, @NonNull BreakpointInfo info, boolean fromBreakpoint, @NonNull Listener4Assist.Listener4Model model) {
        if (mDownloadInfoCallback != null) {
            mDownloadInfoCallback.infoReady(getResource(task));
        }
    }

    @Override
    public void progressBlock(DownloadTask task, int blockIndex, long currentBlockOffset) {
        if (mDownloadInfoCallback != null) {
            mDownloadInfoCallback.progressBlock(getResource(task), blockIndex, currentBlockOffset);
        }
    }

    @Override
    public void progress(DownloadTask task, long currentOffset) {
        ReaderResource resource = getResource(task);
        BookEvent event = new BookEvent(resource.bookCode, BookManager.PROGRESS);
        event.progress = resource.calculateProgress(task.getUrl(), currentOffset, task.getInfo().getTotalLength());
        mDownloadManager.post(event);

        if (mDownloadInfoCallback != null) {
            mDownloadInfoCallback.progress(resource, currentOffset, event.progress);
        }
    }

    @Override
    public void blockEnd(DownloadTask task, int blockIndex, BlockInfo info) {
        if (mDownloadInfoCallback != null) {
            mDownloadInfoCallback.blockEnd(getResource(task), blockIndex);
        }
    }

    @Override
    public void taskEnd(DownloadTask task, EndCause cause, @Nullable Exception realCause, @NonNull Listener4Assist.Listener4Model model) {
        ReaderResource resource = getResource(task);
        if (cause == EndCause.COMPLETED) {
            errorTask = null;
            // Renames the finished temp file for the chain node whose URL matches this task.
            downloadComplete(task.getUrl(), resource);
            // Install starts only once the resource reports every part ready. COMPLETED comes
            // before install is handed off.
            if (resource.isReadyForInstall()) {
                mDownloadManager.post(new BookEvent(resource.bookCode, BookManager.COMPLETED));
                InstallManager.install(resource, mDownloadManager);
            }
        } else if (cause == EndCause.ERROR) {
            Log.e("BookManager", task.getUrl());
            errorTask = resource.bookCode;
            // Earlier failures are retried silently by executeResource; the ERROR event goes out
            // only once retries are spent.
            if (cannotRetry()) {
                mDownloadManager.post(new BookEvent(resource.bookCode, BookManager.ERROR));
            }
        } else if (cause == EndCause.CANCELED) {
            // No event is posted; the maximum retry count makes the next pass of executeResource
            // return, dropping the rest of the chain.
            errorTask = resource.bookCode;
            retry = maxRetryCount;
        } else {
            // Causes other than COMPLETED, ERROR and CANCELED end the chain the same way and post
            // their mapped event; a pre-allocation failure also empties the queue as a space
            // error.
            errorTask = resource.bookCode;
            retry = maxRetryCount;
            int type = getEventType(cause);
            mDownloadManager.post(new BookEvent(resource.bookCode, type));
            if (type == BookManager.PRE_ALLOCATE_FAILED) {
                postSpaceError();
            }
        }

        // Cleared only if this task is still the recorded one, since dequeue or clear may already
        // have reset it.
        clearRunningTask(task);

        if (realCause != null) {
            realCause.printStackTrace();
        }

        if (mDownloadInfoCallback != null) {
            mDownloadInfoCallback.taskEnd(resource, getEndDesc(cause));
        }
    }

    /**
     * Only reached for causes other than COMPLETED, ERROR and CANCELED; anything not listed maps
     * to NONE.
     */
    private int getEventType(EndCause cause) {
        switch (cause) {
            case FILE_BUSY:
                return BookManager.FILE_BUSY;
            case SAME_TASK_BUSY:
                return BookManager.SAME_TASK_BUSY;
            case PRE_ALLOCATE_FAILED:
                return BookManager.PRE_ALLOCATE_FAILED;
            default:
                return BookManager.NONE;
        }
    }

    /**
     * Text passed to DownloadInfoCallback.taskEnd; unlisted causes give UNKNOWN.
     */
    private String getEndDesc(EndCause cause) {
        switch (cause) {
            case FILE_BUSY:
                return "FILE_BUSY";
            case SAME_TASK_BUSY:
                return "SAME_TASK_BUSY";
            case PRE_ALLOCATE_FAILED:
                return "PRE_ALLOCATE_FAILED";
            case ERROR:
                return "ERROR";
            case COMPLETED:
                return "COMPLETED";
            case CANCELED:
                return "CANCELED";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Follows nextResource from the head until a node's url equals the task URL, then renames that
     * node's suffixed file to its final temp path. A failed rename is only logged, and no match
     * does nothing.
     */
    private void downloadComplete(String url, ReaderResource resource) {
        do {
            if (resource.url.equals(url)) {
                File file = ReaderResource.getTempPath(resource);
                File downloaded = ReaderResource.getTempPath(resource, DownloadManager2.TMP_FILE_SUFFIX);

                if (!downloaded.renameTo(file)) {
                    Log.e("BookManager", "failed to rename temp file: " + downloaded.getPath());
                }
                break;
            }
            resource = resource.nextResource;
        } while (resource != null);
    }

    /**
     * With a maximum of 0, the first failure is already final.
     */
    private boolean cannotRetry() {
        return retry >= maxRetryCount;
    }

    private void clearRunningTask(DownloadTask task) {
        if (task != runningTask) {
            return;
        }

        runningTask = null;
    }

    /**
     * Null for a null task, otherwise the resource tagged in executeResource.
     */
    private ReaderResource getResource(DownloadTask task) {
        return task != null ? (ReaderResource) task.getTag(R.id.resource) : null;
    }

    private ReaderResource getResource() {
        return getResource(runningTask);
    }

    /**
     * Cancels the running task, empties the queue, and then posts the global event QUEUE_CLEARED
     * with no book code.
     */
    private void postSpaceError() {
        clear();
        BookEvent event = new BookEvent("", BookManager.QUEUE_CLEARED);
        event.setExtra("space_error");
        mDownloadManager.post(event);
    }
}
