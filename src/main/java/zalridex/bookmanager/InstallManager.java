/*
 * Installs downloaded resource chains and moves them on BookManager's executor, with one job per
 * book code at a time. install and move add the code to sOngoing under its lock and submit an
 * Installer or Move only if the code is absent. Each runnable removes the code in a finally block,
 * so a later request can proceed even after a failure. Installer unzips each chain part that needs
 * it, deletes the archive, and writes bookInfo.json and, when present, extra.json with Gson.
 * Progress texts go to the DownloadInfoCallback, and results go to the Install or InstallCallback
 * passed in.
 */
package zalridex.bookmanager;

import android.util.Log;

import com.google.gson.Gson;

import zalridex.base.util.Md5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

class InstallManager {

    static final String BOOK_INFO = "bookInfo.json";
    static final String EXTRA_INFO = "extra.json";
    /**
     * Book codes with an install or move in flight; every access holds the lock on this list, and
     * install and move share it, so the two never overlap for one book.
     */
    private static final List<String> sOngoing = new ArrayList<>();

    static void install(final ReaderResource resource, Install callback) {
        // "prepare" is reported on every call, even when the request is then dropped as already in
        // progress.
        dispatchInstall(resource, "prepare");
        synchronized (sOngoing) {
            if (!sOngoing.contains(resource.getBookCode())) {
                dispatchInstall(resource, "pending");
                sOngoing.add(resource.getBookCode());
                BookManager.execute(new Installer(resource, callback));
            } else {
                dispatchInstall(resource, "already in progress");
            }
        }
    }

    private static void dispatchInstall(ReaderResource resource, String log) {
        DownloadInfoCallback callback = BookManager.getDownloadInfoCallback();
        if (callback != null) {
            callback.install(resource, log);
        }
    }

    static void move(final ReaderResource resource, final InstallCallback callback) {
        synchronized (sOngoing) {
            // Unlike install, a duplicate move is dropped with no report, and its callback is
            // never called.
            if (!sOngoing.contains(resource.getBookCode())) {
                sOngoing.add(resource.getBookCode());
                BookManager.execute(new Move(resource, callback));
            }
        }
    }

    private static class Installer implements Runnable {

        ReaderResource mResource;
        Install mInstall;

        Installer(ReaderResource resource, Install callback) {
            mResource = resource;
            mInstall = callback;
        }

        @Override
        public void run() {
            dispatchInstall(mResource, "start");
            mInstall.start(mResource);
            try {
                ReaderResource resource = mResource;
                do {
                    // Only parts reporting needInstall are touched; the archive is read from the
                    // final temp path, the one DownloadQueue renames a finished download to.
                    if (resource.needInstall()) {
                        File destFolder = resource.getInstallPath();

                        File file = ReaderResource.getTempPath(resource);

                        dispatchInstall(mResource, resource.bookCode);
                        UnZipCallback callback = BookManager.getUnZipCallback();
                        // A registered UnZipCallback gets the file and resource type and
                        // destFolder goes unused; otherwise unzip extracts into the install path.
                        // Either way the archive is deleted afterwards.
                        if (callback != null) callback.unzip(file, resource.resourceType);
                        else unzip(file.getPath(), destFolder.getPath());
                        deleteIfExist(file);
                    }
                    resource = resource.nextResource;
                }
                while (resource != null);
                // The info files go in the directory BookManager returns for the head's book code,
                // try mode and public flag, not in a part's install path.
                File dest = BookManager.getResourceInstallDir(mResource.getBookCode(),
                        mResource.isTryMode(), mResource.publicResource);
                BookLocalInfo bookLocalInfo = new BookLocalInfo();
                bookLocalInfo.bookCode = mResource.getBookCode();
                bookLocalInfo.resourceVersion = mResource.resourceVersion;
                bookLocalInfo.readerVersion = mResource.readerVersion;
                bookLocalInfo.installTime = System.currentTimeMillis();
                bookLocalInfo.tags = mResource.tags;

                // 书籍信息写入json文件
                if (!write(new File(dest, BOOK_INFO), bookLocalInfo)
                        || mResource.extraInfo != null && !write(new File(dest, EXTRA_INFO), mResource.extraInfo)) {
                    // Turning a failed write into an exception sends it down the failure path
                    // below.
                    throw new IOException("can not write book info: " + dest.getPath());
                }

                mInstall.complete(mResource, true);
                dispatchInstall(mResource, "success");
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("BookManager", "zip exception occur,delete downloaded file");
                // Unless BookManager.debug is set, each part's archive is logged with its
                // Md5.encodeFile value and deleted, and the head's install path is removed
                // recursively.
                if (!BookManager.debug) {
                    ReaderResource resource = mResource;
                    do {
                        File file = ReaderResource.getTempPath(resource);
                        Log.d("BookManager", String.format(Locale.getDefault(), "file:%s,sum:%s",
                                resource.url, Md5.encodeFile(file.getPath())));
                        deleteIfExist(file);
                        resource = resource.nextResource;
                    }
                    while (resource != null);
                    deleteIfExist(mResource.getInstallPath());
                }

                mInstall.complete(mResource, false);
                dispatchInstall(mResource, "failed");
            } finally {
                // Runs on success and failure alike, so the book code can be installed or moved
                // again.
                synchronized (sOngoing) {
                    sOngoing.remove(mResource.getBookCode());
                }
            }
        }
    }

    private static class Move implements Runnable {

        ReaderResource mResource;
        InstallCallback mComplete;

        public Move(ReaderResource resource, InstallCallback complete) {
            mResource = resource;
            mComplete = complete;
        }

        @Override
        public void run() {
            try {
                // The book code stays in sOngoing until move returns and the callback has run.
                mComplete.complete(mResource.move());
            } finally {
                synchronized (sOngoing) {
                    sOngoing.remove(mResource.getBookCode());
                }
            }
        }
    }

    /**
     * Throws on any failure and leaves already extracted entries in place; Installer treats that
     * as a failed install.
     */
    static void unzip(String srcFile, String destLocation) throws Exception {
        File destFolder = new File(destLocation);
        if (!destFolder.exists() && !destFolder.mkdirs()) {
            throw new IllegalStateException("can not create dest folder: " + destLocation);
        }
        String destCanonical = destFolder.getCanonicalPath();

        try (ZipFile zipFile = new ZipFile(srcFile)) {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Backslash separators become slashes, so such names create subfolders.
                name = name.replace("\\", "/");

                // 文件名按 GB2312 重新解码
                byte[] bytes = name.getBytes("8859_1");
                name = new String(bytes, "GB2312");

                File file = new File(destLocation, name);
                // 条目不得解压到目标目录之外
                String fileCanonical = file.getCanonicalPath();
                // Adding the separator stops a sibling such as /data/book2 passing for /data/book;
                // an entry ../x under /data/book resolves to /data/x and throws.
                if (!fileCanonical.equals(destCanonical)
                        && !fileCanonical.startsWith(destCanonical + File.separator)) {
                    throw new IllegalStateException("illegal entry name: " + name);
                }
                // Parents are created first because a file entry may come before its folder entry
                // or have none.
                File parentFile = file.getParentFile();
                if (!parentFile.exists() && !parentFile.mkdirs()) {
                    throw new IllegalStateException("can not create folder: " + parentFile.getPath());
                }

                if (entry.isDirectory()) {
                    if (!file.exists() && !file.mkdir()) {
                        throw new IllegalStateException("can not create folder: " + file.getPath());
                    }
                } else {
                    // An existing file is reused, then truncated by FileOutputStream, so
                    // reinstalling overwrites it.
                    if (!file.exists() && !file.createNewFile()) {
                        throw new IllegalStateException("can not create file: " + file.getPath());
                    }

                    // 1 MiB copy buffer, allocated anew for each file entry.
                    byte[] buffer = new byte[1024 * 1024];
                    int len;
                    try (InputStream in = zipFile.getInputStream(entry);
                         FileOutputStream out = new FileOutputStream(file)) {
                        while ((len = in.read(buffer)) != -1)
                            out.write(buffer, 0, len);
                    }
                }
            }
        }
    }

    /**
     * IO failures are logged, and false tells the caller that the file was not written.
     */
    static boolean write(File file, Object object) {
        try {
            // An existing file is replaced, since FileWriter truncates it.
            if (file.exists() || file.createNewFile()) {
                FileWriter writer = new FileWriter(file);
                writer.write(new Gson().toJson(object));
                writer.close();
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Null when bookInfo.json cannot be read; otherwise Gson maps its JSON onto BookLocalInfo.
     */
    static BookLocalInfo readInfo(File bookFolder) {
        File bookInfo = new File(bookFolder, BOOK_INFO);
        String text = readString(bookInfo);
        if (text != null)
            return new Gson().fromJson(text, BookLocalInfo.class);
        return null;
    }

    static Object readExtra(String bookCode, Class type) {
        try {
            // readString handles its own IO errors, so the FileNotFoundException caught below can
            // only come from this lookup; extra.json sits in the parent of the folder it returns.
            File bookFolder = BookManager.getResourceForReader(bookCode, true);
            File extra = new File(bookFolder.getParentFile(), EXTRA_INFO);
            String text = readString(extra);
            if (text == null)
                return null;
            return new Gson().fromJson(text, type);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    static String readString(File file) {
        FileInputStream in = null;
        try {
            // Grows by copying after each read of up to 8 KiB; an empty file yields an empty
            // string, not null.
            byte[] bytes = new byte[0];
            byte[] buf = new byte[8 * 1024];
            int readBytes;
            in = new FileInputStream(file);
            while ((readBytes = in.read(buf)) != -1) {
                byte[] tmp = new byte[readBytes + bytes.length];
                System.arraycopy(bytes, 0, tmp, 0, bytes.length);
                System.arraycopy(buf, 0, tmp, bytes.length, readBytes);
                bytes = tmp;
            }
            // Decoded with the platform default charset.
            return new String(bytes);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Children are deleted before their folder because a non-empty directory cannot be deleted; a
     * failure is logged and the walk continues.
     */
    private static void deleteIfExist(File folder) {
        if (folder.exists()) {
            if (folder.isDirectory()) {
                File[] files = folder.listFiles();
                for (File file : files) {
                    deleteIfExist(file);
                }
            }

            if (!folder.delete())
                Log.e("BookManager", "failed to delete file: " + folder.getPath());
        }
    }

    /**
     * Hooks for Installer: start before any work, then complete once with the outcome.
     */
    interface Install {

        void start(ReaderResource resource);

        void complete(ReaderResource resource, boolean success);
    }
}
