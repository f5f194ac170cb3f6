package zalridex.bookmanager;

import java.io.File;

/**
 * Unzip
 */
public interface UnZipCallback {
    /**
     * Unzip
     *
     * @param file         <code>File</code> which will be unzip
     * @param resourceType the type of resource, such as book, parenting
     */
    void unzip(File file, String resourceType);
}
