/*
 * Optional listener for download and install steps. Every method defaults to doing nothing, so an
 * implementation overrides only what it needs. BookManager holds one instance, and when none is
 * set, dispatch is skipped.
 */
package zalridex.bookmanager;

public interface DownloadInfoCallback {
    /**
     * 第一步，添加下载，包括正式下载和试读下载
     */
    default void addTask(ReaderResource resource) {
    }

    default void resourceSizeNotMatch(ReaderResource resource, long resourceSize, long connectionSize) {
    }

    default void moveResource(ReaderResource resource, boolean exist, boolean success) {
    }

    /**
     * 尝试放进下载队列以后回调，reason 为添加结果
     */
    default void taskAdded(ReaderResource resource, String reason) {
    }

    /**
     * 启动下载
     */
    default void taskStart(ReaderResource resource) {
    }

    /**
     * 在下载前，进行SOCKET连接的时候
     */
    default void connectStart(ReaderResource resource, int blockIndex) {
    }

    /**
     * 连接建立完成
     */
    default void connectEnd(ReaderResource resource, int blockIndex) {
    }

    default void infoReady(ReaderResource resource) {
    }

    default void progressBlock(ReaderResource resource, int blockIndex, long currentBlockOffset) {
    }

    default void progress(ReaderResource resource, long currentOffset, int progress) {
    }

    default void blockEnd(ReaderResource resource, int blockIndex) {
    }

    /**
     * DownloadManager2 calls this with why set to "already installed" when a new task needs no
     * download.
     */
    default void taskEnd(ReaderResource resource, String why) {
    }

    /**
     * 安装步骤
     */
    default void install(ReaderResource resource, String step) {
    }
}
