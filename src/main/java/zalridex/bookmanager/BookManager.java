/*
 * Static access to book resources on disk and to their downloads. setup stores the app context,
 * the id source and a DownloadManager2 built on the given Poster, then picks the screen's resource
 * variant, so it must run before any other call. Paths come from the base path: a public
 * directory, a per-user or shared book directory, and a try-read directory. Install checks, reader
 * lookup and uninstall all walk these same locations. Download calls go to the manager, while
 * uninstall deletes files on the disk executor and then posts a DeleteEvent.
 */
package zalridex.bookmanager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import zalridex.base.IdRetriever;
import zalridex.base.helper.AppExecutors;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class BookManager {
    static boolean debug = false;
    /**
     * Status codes, posted as BookEvent.eventType.
     */
    public static final int ERROR = -1;
    public static final int COMPLETED = -2;
    public static final int PROGRESS = -3;
    public static final int PAUSED = -4;
    public static final int PENDING = -5;
    public static final int UNZIP_END = -6;
    public static final int UNZIP_START = -7;
    public static final int NONE = -8;
    public static final int FILE_BUSY = -9;
    public static final int SAME_TASK_BUSY = -10;
    public static final int PRE_ALLOCATE_FAILED = -11;
    public static final int QUEUE_CLEARED = -12;

    /**
     * Created in setup. Download, pause, count and uninstall calls dereference it, so they fail
     * before setup.
     */
    private static DownloadManager2 sDownloadManager;

    private static Context sContext;
    /**
     * Holds either "Iphone2208" or "normal", set by calculateResource from the display's real
     * size.
     */
    private static String sBookResource;
    private static IdRetriever sIdRetriever;
    private static DownloadInfoCallback sDownloadInfoCallback;
    private static UnZipCallback sUnZipCallback;
    private static String sBasePath;
    /**
     * When true, the non-public book directory is nested under the user id. The short setup
     * overload passes true.
     */
    private static boolean sUserSpecified = true;
    private static final String sPublicName = "ella_public";

    public static void setup(Application app, Poster poster, IdRetriever idRetriever) {
        // Uses the app's internal files directory as the base path, with per-user directories.
        setup(app, poster, idRetriever, app.getFilesDir().getPath(), true);
    }

    public static void setup(Application app, Poster poster, IdRetriever idRetriever, String basePath,
                             boolean userSpecified) {
        sContext = app;
        sIdRetriever = idRetriever;
        sDownloadManager = new DownloadManager2(poster);

        sBasePath = basePath;
        sUserSpecified = userSpecified;

        // Must run after sContext is assigned above, because it reads the window service from it.
        calculateResource();
    }

    static Context getContext() {
        return sContext;
    }

    static DownloadInfoCallback getDownloadInfoCallback() {
        return sDownloadInfoCallback;
    }

    public static void setDownloadInfoCallback(DownloadInfoCallback downloadInfoCallback) {
        sDownloadInfoCallback = downloadInfoCallback;
    }

    static UnZipCallback getUnZipCallback() {
        return sUnZipCallback;
    }

    public static void setUnZipCallback(UnZipCallback unZipCallback) {
        sUnZipCallback = unZipCallback;
    }

    /**
     * Same effect as setMinimalProgressCallbackMs below.
     */
    public static void setDownloadProgressCallbackInterval(int ms) {
        getDownloadManager().setMinimalProgressCallbackMs(ms);
    }

    /**
     * Example with base /b: public gives /b/<public name>, per-user gives /b/<uid>/book (a fixed
     * fallback name replaces a null uid), otherwise /b/book. The uid is read on every call, so the
     * path follows the current user.
     */
    public static File getBookDir(boolean publicResource) {
        if (publicResource) {
            return new File(sBasePath, sPublicName);
        }

        if (sUserSpecified) {
            String uid = sIdRetriever.getUid();
            return new File(new File(sBasePath, uid == null ? "U20000000" : uid), "book");
        }

        return new File(sBasePath, "book");
    }

    /**
     * Try-read resources sit directly under the base path and are shared by all users.
     */
    public static File getTryResourceDir() {
        return new File(sBasePath, "try");
    }

    private static File getBookInstallDirAsFile(String bookCode, boolean publicResource) {
        return new File(getBookDir(publicResource), bookCode);
    }

    private static String getBookInstallDir(String bookCode, boolean publicResource) {
        return getBookInstallDirAsFile(bookCode, publicResource).getPath();
    }

    private static File getBookTryResourceInstallDir(String bookCode) {
        return new File(getTryResourceDir(), bookCode);
    }

    /**
     * 读正式资源而且不是公共资源的话，目录是 getBookInstallDir(bookCode, false)
     * 读正式资源而且是公共资源的话，目录是 getBookInstallDir(bookCode, true)
     * 读试读资源的话，目录是 getBookTryResourceInstallDir
     */
    public static File getResourceInstallDir(String bookCode, boolean tryMode, boolean publicResource) {
        // Try mode ignores publicResource, because try resources have a single location.
        if (tryMode) {
            return getBookTryResourceInstallDir(bookCode);
        }

        return getBookInstallDirAsFile(bookCode, publicResource);
    }

    /**
     * 正式资源是否已安装
     */
    public static boolean isBookInstalled(String bookCode) {
        return isBookInstalled(bookCode, false);
    }

    /**
     * 依次检查用户目录和公共目录下是否存在 Iphone1334 或 Iphone2208，任一存在即认为已安装
     */
    public static boolean isBookInstalled(String bookCode, boolean tryMode) {
        // Only the existence of a variant directory counts, not its contents.
        File userIphone1334 = new File(getResourceInstallDir(bookCode, tryMode, false), "Iphone1334");
        if (userIphone1334.exists()) {
            return true;
        }

        File userIphone2208 = new File(getResourceInstallDir(bookCode, tryMode, false), "Iphone2208");
        if (userIphone2208.exists()) {
            return true;
        }

        File publicIphone1334 = new File(getResourceInstallDir(bookCode, tryMode, true), "Iphone1334");
        if (publicIphone1334.exists()) {
            return true;
        }

        File publicIphone2208 = new File(getResourceInstallDir(bookCode, tryMode, true), "Iphone2208");
        return publicIphone2208.exists();
    }

    /**
     * 是否安装了伴读模式
     */
    public static boolean isBookTeachModeInstalled(String bookCode) {

        // The first variant directory that exists decides the answer. If the user Iphone1334
        // exists without component/education, the result is false even when another copy has it.
        // Try-read directories are not checked.
        File userIphone1334 = new File(getBookInstallDir(bookCode, false), "Iphone1334");
        File userIphone2208 = new File(getBookInstallDir(bookCode, false), "Iphone2208");

        if (userIphone1334.exists()) {
            return new File(userIphone1334, "component" + File.separator + "education").exists();
        }

        if (userIphone2208.exists()) {
            return new File(userIphone2208, "component" + File.separator + "education").exists();
        }

        File publicIphone1334 = new File(getBookInstallDir(bookCode, true), "Iphone1334");
        File publicIphone2208 = new File(getBookInstallDir(bookCode, true), "Iphone2208");

        if (publicIphone1334.exists()) {
            return new File(publicIphone1334, "component" + File.separator + "education").exists();
        }

        return publicIphone2208.exists() && new File(publicIphone2208,
                "component" + File.separator + "education").exists();

    }

    /**
     * 下载，tryRead 为 true 时为试读下载
     */
    public static void download(BookContainer book, boolean tryRead, boolean isOnlyWifi) {
        // Only the container's main resource is queued; tryRead becomes the resource's try mode.
        sDownloadManager.addTask(book.getMainResource(), tryRead, isOnlyWifi);
    }

    /**
     * 正式下载
     */
    public static void download(BookContainer book, boolean isOnlyWifi) {
        download(book, false, isOnlyWifi);
    }

    /**
     * 正式下载
     */
    public static void download(ReaderResource resource, boolean isOnlyWifi) {
        sDownloadManager.addTask(resource, false, isOnlyWifi);
    }

    /**
     * 以最高优先级进行下载
     */
    public static void downloadNow(ReaderResource resource, boolean isOnlyWifi) {
        // Sets the flag on the resource object itself before queuing, and nothing here clears it
        // again.
        resource.topPriority = true;
        sDownloadManager.addTask(resource, false, isOnlyWifi);
    }

    /**
     * 暂停下载
     */
    public static void pause(BookContainer book) {
        // Dequeues the main resource and posts PAUSED, even when it was not queued.
        sDownloadManager.pauseTask(book.getMainResource());
    }

    public static void pause(ReaderResource resource) {
        sDownloadManager.pauseTask(resource);
    }

    public static void pauseAll() {
        sDownloadManager.pauseAllTasks();
    }

    /**
     * 删除所有（包括正式和试读）
     */
    @SuppressWarnings("unused")
    public static void uninstall(BookContainer book) {
        uninstall(book.getMainResource());
    }

    public static void uninstall(ReaderResource resource) {
        // Pausing first removes the queued task; deletion then uses only the book code, so the
        // user, public and try-read installs of that code are all removed.
        sDownloadManager.deleteTask(resource);
        uninstall(resource.getBookCode());
    }

    @SuppressWarnings("unused")
    public static void uninstallSync(BookContainer book) {
        uninstallSync(book.getMainResource());
    }

    public static void uninstallSync(ReaderResource resource) {
        sDownloadManager.deleteTask(resource);
        uninstallSync(resource.getBookCode());
    }

    public static void uninstall(String bookCode) {
        // Runs on the disk I/O executor and returns at once; the DeleteEvent posted at the end
        // signals completion.
        execute(new Uninstall(bookCode));
    }

    public static void uninstallSync(String bookCode) {
        // Runs the same deletion on the caller's thread and blocks until it finishes.
        new Uninstall(bookCode).run();
    }

    private static void deleteTempFiles(String bookCode) {
        // Removes the temporary download paths for both the book and parenting resource types.
        File book = ReaderResource.getTempPath(bookCode, ReaderResource.RESOURCE_TYPE_BOOK);
        deleteIfExist(book);

        File teach = ReaderResource.getTempPath(bookCode, ReaderResource.RESOURCE_TYPE_PARENTING);
        deleteIfExist(teach);
    }

    /**
     * Depth-first delete: children go first because File.delete fails on a non-empty directory. A
     * failed delete is only logged and is not reported to the caller.
     */
    private static void deleteIfExist(File file) {
        if (file.exists()) {
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                for (File child : files) {
                    deleteIfExist(child);
                }
            }

            if (!file.delete()) {
                Log.e(BookManager.class.getSimpleName(), "failed to delete file: " + file.getPath());
            }
        }
    }

    public static void setDebug(boolean debug) {
        BookManager.debug = debug;
    }

    public static boolean isDownloading(BookContainer book) {
        // Checks only the main resource, unlike the overload below, which walks the nextResource
        // chain.
        return sDownloadManager.isDownloading(book.getMainResource());
    }

    public static boolean isDownloading(ReaderResource readerResource) {
        ReaderResource resource = readerResource;

        // The do-while reads the first resource before any null check, so readerResource must not
        // be null. It returns true as soon as any resource in the chain is processing.
        do {
            if (sDownloadManager.isDownloading(resource)) {
                return true;
            }

            resource = resource.nextResource;
        } while (resource != null);

        return false;
    }

    public static boolean isBookUp2Date(String bookCode, String currentVersion, boolean publicResource) {
        // Checks only the one install directory. Missing info gives false, and TextUtils.equals
        // treats two nulls as equal.
        File file = getBookInstallDirAsFile(bookCode, publicResource);
        BookLocalInfo info = InstallManager.readInfo(file);
        return info != null && TextUtils.equals(info.resourceVersion, currentVersion);
    }

    /**
     * 依次从用户目录、公共目录读取，试读模式下最后再从试读目录读取
     * 目录里面直接是 Iphone2208 或者 Iphone1334
     */
    public static File getResourceForReader(String bookCode, boolean tryMode) throws FileNotFoundException {
        File resource = chooseResourceFromDir(getBookInstallDirAsFile(bookCode, false));
        if (resource == null) {
            resource = chooseResourceFromDir(getBookInstallDirAsFile(bookCode, true));
        }

        if (resource == null && tryMode) {
            resource = chooseResourceFromDir(getBookTryResourceInstallDir(bookCode));
        }

        if (resource != null) {
            return resource;
        }

        throw new FileNotFoundException("book " + bookCode + " is not installed");
    }

    private static File chooseResourceFromDir(File dir) {
        // listFiles returns null for a missing directory, and this method then returns null.
        File[] files = dir.listFiles();
        String resourcePath = getBookResourcePath();
        if (files != null) {
            // A single entry is returned whatever its name, so a lone Iphone1334 folder is used
            // even on a tall screen.
            if (files.length == 1) {
                return files[0];
            }

            if (files.length > 1) {
                // With several entries, the variant for this screen wins, then any known variant;
                // if neither is present, the result is null.
                for (File file : files) {
                    if (file.getName().equals(resourcePath)) {
                        return file;
                    }
                }

                for (File file : files) {
                    if (file.getName().equals("Iphone2208") || file.getName().equals("Iphone1334")) {
                        return file;
                    }
                }
            }
        }

        return null;
    }

    private static void calculateResource() {
        WindowManager manager = (WindowManager) sContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();

        // getRealMetrics includes the system bars, so the size is the full display.
        manager.getDefaultDisplay().getRealMetrics(metrics);

        // The longer side is treated as height, so the result does not depend on orientation.
        final int height = Math.max(metrics.heightPixels, metrics.widthPixels);
        final int width = Math.min(metrics.heightPixels, metrics.widthPixels);

        // Screens taller than 16:9 get Iphone2208. Example: 2340x1080 gives 2340*9 = 21060 >
        // 1080*16 = 17280, so Iphone2208; 1920x1080 gives 17280, which is not greater, so normal.
        sBookResource = height * 9 > width * 16 ? "Iphone2208" : "normal";
    }

    public static String getBookResourcePath() {
        // normal maps to Iphone1334. Any other value, including null before setup, gives
        // Iphone2208.
        if ("normal".equals(sBookResource)) {
            return "Iphone1334";
        }

        return "Iphone2208";
    }

    public static String getBookResource() {
        return sBookResource;
    }

    public static Object readExtra(String bookCode, Class cls) {
        return InstallManager.readExtra(bookCode, cls);
    }

    public static List<BookLocalInfo> getInstalledBooks() {
        // User books are listed before public ones, and a book installed in both places appears
        // twice.
        List<BookLocalInfo> list = new ArrayList<>();

        File[] userBooks = getBookDir(false).listFiles();
        loadBooks(userBooks, list);

        File[] publicBooks = getBookDir(true).listFiles();
        loadBooks(publicBooks, list);

        return list;
    }

    /**
     * For each directory with readable info but empty tags, sets tags to chi when the extra-info
     * text contains "bookCode" and to eng otherwise, then writes the info file back. Directories
     * without info are skipped.
     */
    private static void generateTags(File[] dirs) {
        if (dirs == null) {
            return;
        }

        for (File dir : dirs) {
            BookLocalInfo info = InstallManager.readInfo(dir);
            if (info != null) {
                if (TextUtils.isEmpty(info.tags)) {
                    File extra = new File(dir, InstallManager.EXTRA_INFO);
                    String extraText = InstallManager.readString(extra);
                    if (extraText != null && extraText.contains("bookCode")) {
                        info.tags = "chi";
                    } else {
                        info.tags = "eng";
                    }

                    InstallManager.write(new File(dir, InstallManager.BOOK_INFO), info);
                }
            }
        }
    }

    public static List<BookLocalInfo> getInstalledBooksByTag(String tag) {
        SharedPreferences preferences = sContext.getSharedPreferences(BookManager.class.getName(), Context.MODE_PRIVATE);
        // The tag pass runs only while the stored refresh time is below this fixed constant. It
        // then stores the current time, and a stored value at or above the constant skips the
        // pass.
        if (preferences.getLong("last_refresh", 0) < 1576131823194L) {
            // apply writes to disk asynchronously, but the in-memory value updates at once, so a
            // repeat call in the same process already sees it.
            preferences.edit().putLong("last_refresh", System.currentTimeMillis()).apply();

            generateTags(getBookDir(false).listFiles());
            generateTags(getBookDir(true).listFiles());
        }

        // Rereads every installed book and keeps those whose tags match; a null tag matches none.
        List<BookLocalInfo> list = getInstalledBooks();
        List<BookLocalInfo> matched = new ArrayList<>();

        for (BookLocalInfo info : list) {
            if (info.match(tag)) {
                matched.add(info);
            }
        }

        return matched;
    }

    private static void loadBooks(File[] dirs, List<BookLocalInfo> list) {
        if (dirs != null && dirs.length > 0) {
            for (File parent : dirs) {
                // Entries without readable info are skipped, and path is set to the directory the
                // info was read from.
                BookLocalInfo info = InstallManager.readInfo(parent);
                if (info != null) {
                    info.path = parent.getPath();
                    list.add(info);
                }
            }
        }
    }

    public static long getAvailableSpace() {
        // Measured on the user's book directory, which is created if missing; returns 0 when it
        // cannot be created.
        File dir = getBookDir(false);
        if (!dir.exists() && !dir.mkdirs()) {
            return 0;
        }

        return new StatFs(dir.getAbsolutePath()).getAvailableBytes();
    }

    public static void setMinimalAvailableSpace(long size) {
        // The manager stores the value and also updates any live queue.
        sDownloadManager.setMinimalAvailableSpace(size);
    }

    public static void setMinimalProgressCallbackMs(int minimalProgressCallbackMs) {
        sDownloadManager.setMinimalProgressCallbackMs(minimalProgressCallbackMs);
    }

    public static void setMaxRetryCount(int maxRetryCount) {
        sDownloadManager.setMaxRetryCount(maxRetryCount);
    }

    static DownloadManager2 getDownloadManager() {
        return sDownloadManager;
    }

    static void execute(Runnable runnable) {
        // Runs the task on the shared disk I/O executor from AppExecutors.
        AppExecutors.diskIO(runnable);
    }

    public static int getDownloadCount() {
        // Zero when no queue exists.
        return sDownloadManager.getDownloadCount();
    }

    public static int getDownloadCountByTag(String tag) {
        return sDownloadManager.getDownloadCountByTag(tag);
    }

    // 本地图书目录数达到 16 个时认为加载可能耗时较长
    public static boolean loadLocalBooksMayTakeTooLong() {
        // Counts every entry in both directories, plain files included, without reading any info.
        int count = 0;
        File[] userBooks = getBookDir(false).listFiles();
        if (userBooks != null) {
            count += userBooks.length;
        }

        File[] publicBooks = getBookDir(true).listFiles();
        if (publicBooks != null) {
            count += publicBooks.length;
        }

        return count >= 16;
    }

    /**
     * Deletes the user, public and try-read installs, then the temp files. It posts a DeleteEvent
     * with end true afterwards, even if some deletes only logged a failure.
     */
    private static class Uninstall implements Runnable {
        private String bookCode;

        Uninstall(String bookCode) {
            this.bookCode = bookCode;
        }

        @Override
        public void run() {
            File userFile = getBookInstallDirAsFile(bookCode, false);
            deleteIfExist(userFile);

            File shareFile = getBookInstallDirAsFile(bookCode, true);
            deleteIfExist(shareFile);

            File tryResource = getBookTryResourceInstallDir(bookCode);
            deleteIfExist(tryResource);

            // 删除临时目录下的文件
            deleteTempFiles(bookCode);

            // Goes through the manager's Poster, which throws if setup was given no poster.
            sDownloadManager.post(new DeleteEvent(bookCode, true));
        }
    }
}
