/*
 * Describes one downloadable resource of a book and links further resources through nextResource,
 * so the head of a chain stands for the whole set. The chain-walking methods use a do-while from
 * the receiver, which means only the receiver and the resources after it are visited. Resource
 * state comes from file existence: an install path under BookManager's install directory and a
 * temp download file under the book directory. transfer and move relocate the install directory,
 * and the outcome is reported through DownloadInfoCallback and an UNZIP_END event.
 */
package zalridex.bookmanager;

import android.util.Log;

import java.io.File;

public class ReaderResource implements Comparable<ReaderResource> {
    public static final String RESOURCE_TYPE_BOOK = "book";
    public static final String RESOURCE_TYPE_PARENTING = "parenting";

    public long resourceSize;
    public String readerVersion;
    public String resourceVersion;
    public String resourceType;
    /**
     * Next resource in the chain; null ends every chain walk.
     */
    public ReaderResource nextResource;
    public String url;
    public String bookCode;
    public boolean publicResource;
    public String tags;
    private boolean tryMode;
    /**
     * Highest percentage returned so far by calculateProgress; it only ever grows.
     */
    private int progress;
    boolean wifi;
    boolean topPriority;

    /**
     * Both files are resolved on first check and then reused, so a later setTryMode does not
     * change which path an already-checked resource looks at.
     */
    private File mDownloadFile;
    private File mInstallFile;

    public Object extraInfo;

    // we need to consider the size of each resource to make the progress more accurate.
    public int calculateProgress(final String downloadingUrl, long finishedSize, long size) {
        ReaderResource r = this;
        long total = size;
        long finished = finishedSize;

        do {
            if (r.url.equals(downloadingUrl)) {
                if (size > 0) {
                    // A size reported by the download replaces the stored one, so later calls use
                    // the real size.
                    if (r.resourceSize != size) {
                        dispatchResourceSizeNotMatch(r.resourceSize, size);
                    }
                    r.resourceSize = size;
                }
            } else {
                if (!r.isInstalled()) {
                    total += r.resourceSize;
                }
                if (r.isDownloaded()) {
                    finished += r.resourceSize;
                }
            }
            r = r.nextResource;
        } while (r != null);

        int p;
        if (total == 0) {
            p = 0;
        } else {
            // The float percentage is truncated, so 99.9 becomes 99.
            p = (int) (finished * 1.0f / total * 100);
        }

        // Keeps the reported progress from going backwards, even if a later call computes a lower
        // value.
        if (p > progress) {
            progress = p;
        }

        return progress;
    }

    /**
     * Sets the mode on this resource and every later one in the chain.
     */
    void setTryMode(boolean tryMode) {
        ReaderResource r = this;
        do {
            r.tryMode = tryMode;
            r = r.nextResource;
        } while (r != null);
    }

    boolean isTryMode() {
        return tryMode;
    }

    public String getBookCode() {
        return bookCode;
    }

    private boolean isInstalled() {
        if (mInstallFile == null) {
            mInstallFile = getResourcePath(tryMode);
        }
        return mInstallFile.exists();
    }

    private boolean isDownloaded() {
        if (mDownloadFile == null) {
            mDownloadFile = getTempPath(this);
        }
        return mDownloadFile.exists();
    }

    /**
     * Always checks the non-try install paths, whatever the current mode.
     */
    boolean isAllInstalledInUserDir() {
        ReaderResource r = this;
        boolean result = true;

        do {
            File file = r.getResourcePath(false);
            // Uses &= rather than an early return, so every resource's path is resolved even after
            // a miss.
            result &= file.exists();
            r = r.nextResource;
        } while (r != null);

        return result;
    }

    boolean isAllInstalled() {
        ReaderResource r = this;
        boolean result = true;

        do {
            result &= r.isInstalled();
            r = r.nextResource;
        } while (r != null);

        return result;
    }

    /**
     * True when every resource in the chain is already installed or has its temp file.
     */
    boolean isReadyForInstall() {
        return getDownloadableResource() == null;
    }

    boolean needInstall() {
        return !isInstalled() && isDownloaded();
    }

    /**
     * Returns the first resource that has neither an install path nor a temp file, or null if
     * there is none.
     */
    ReaderResource getDownloadableResource() {
        ReaderResource r = this;

        do {
            if (!r.isInstalled() && !r.isDownloaded()) {
                return r;
            }
            r = r.nextResource;
        } while (r != null);

        return null;
    }

    void transfer(final InstallCallback callback) {
        // Skips the move in try mode or when the try-mode install directory (flag true) is absent;
        // listeners are told the source did not exist and the callback gets false.
        if (tryMode || !BookManager.getResourceInstallDir(getBookCode(), true, publicResource).exists()) {
            dispatchResourceMovement(false, false);
            callback.complete(false);
            return;
        }

        // The event and the caller's callback are only reached once InstallManager reports
        // completion.
        InstallManager.move(this, new InstallCallback() {
            @Override
            public void complete(boolean success) {
                dispatchResourceMovement(true, success);
                // UNZIP_END signals the outcome of the resource move to download listeners.
                BookEvent event = new BookEvent(getBookCode(), BookManager.UNZIP_END);
                event.success = success;
                BookManager.getDownloadManager().post(event);
                callback.complete(success);
            }
        });
    }

    private void dispatchResourceMovement(boolean exist, boolean success) {
        DownloadInfoCallback callback = BookManager.getDownloadInfoCallback();
        if (callback != null) {
            callback.moveResource(this, exist, success);
        }
    }

    private void dispatchResourceSizeNotMatch(long old, long newSize) {
        DownloadInfoCallback callback = BookManager.getDownloadInfoCallback();
        if (callback != null) {
            callback.resourceSizeNotMatch(this, old, newSize);
        }
    }

    /**
     * Renames the try-mode directory (flag true) onto the normal one; in try mode nothing moves
     * and true is returned. A failed mkdirs is only logged, and the result of renameTo decides the
     * return value.
     */
    public boolean move() {
        if (tryMode) {
            return true;
        }

        File oldDir = BookManager.getResourceInstallDir(getBookCode(), !tryMode, publicResource);
        File newDir = BookManager.getResourceInstallDir(getBookCode(), tryMode, publicResource);
        if (!newDir.exists() && !newDir.mkdirs()) {
            Log.e("BookManager", "failed to create dir: " + newDir.getPath());
        }

        return oldDir.renameTo(newDir);
    }

    /**
     * Book resources resolve to the book resource path inside the install directory. Parenting
     * resources resolve to component/education under Iphone2208 if that folder exists, else under
     * Iphone1334. An unknown type throws IllegalArgumentException, and a null type fails inside
     * the switch.
     */
    private File getResourcePath(boolean tryMode) {
        File base = new File(BookManager.getResourceInstallDir(getBookCode(), tryMode, publicResource), BookManager.getBookResourcePath());
        File result;

        switch (resourceType) {
            case RESOURCE_TYPE_BOOK:
                result = base;
                break;
            case RESOURCE_TYPE_PARENTING:
                File dir = BookManager.getResourceInstallDir(getBookCode(), tryMode, publicResource);
                File iphone2208 = new File(dir, "Iphone2208");
                File iphone1334 = new File(dir, "Iphone1334");
                if (iphone2208.exists()) {
                    result = new File(iphone2208, "component" + File.separator + "education");
                } else {
                    result = new File(iphone1334, "component" + File.separator + "education");
                }
                break;
            default:
                throw new IllegalArgumentException("resource type is not valid");
        }

        return result;
    }

    /**
     * Same type selection as getResourcePath, but stops at the install directory or at the device
     * folder.
     */
    File getInstallPath() {
        File base = BookManager.getResourceInstallDir(getBookCode(), tryMode, publicResource);
        File result;

        switch (resourceType) {
            case RESOURCE_TYPE_BOOK:
                result = base;
                break;
            case RESOURCE_TYPE_PARENTING:
                File resultDir = new File(base, "Iphone2208");
                if (resultDir.exists()) {
                    result = resultDir;
                } else {
                    result = new File(base, "Iphone1334");
                }
                break;
            default:
                throw new IllegalArgumentException("resource type is not valid");
        }

        return result;
    }

    /**
     * A book named b1 gets b1 plus the suffix; any other type is put into the name, so a parenting
     * resource gets b1_parenting plus the suffix.
     */
    static File getTempPath(String bookCode, String resourceType, String suffix) {
        File dir = BookManager.getBookDir(true);
        String name = bookCode + suffix;
        if (!RESOURCE_TYPE_BOOK.equals(resourceType)) {
            name = bookCode + "_" + resourceType + suffix;
        }
        return new File(dir, name);
    }

    static File getTempPath(String bookCode, String resourceType) {
        return getTempPath(bookCode, resourceType, DownloadManager2.FILE_SUFFIX);
    }

    static File getTempPath(ReaderResource r) {
        return getTempPath(r.getBookCode(), r.resourceType);
    }

    static File getTempPath(ReaderResource r, String suffix) {
        return getTempPath(r.getBookCode(), r.resourceType, suffix);
    }

    @Override
    public int compareTo(ReaderResource another) {
        if (bookCode == null || another == null
                || !bookCode.equals(another.bookCode)) {
            return -1;
        }

        return 0;
    }

    /**
     * Matches by substring, so a tag list entry "ab" matches stored tags "abc".
     */
    boolean match(String tagList) {
        if (tagList == null || tags == null) {
            return false;
        }
        String[] tagArray = tagList.split(",");
        for (String tag : tagArray) {
            if (tags.contains(tag)) {
                return true;
            }
        }

        return false;
    }
}
