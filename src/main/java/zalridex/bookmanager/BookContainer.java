/*
 * Describes a serializable book: its code, two version strings, public flag and main downloadable
 * resource.
 */
package zalridex.bookmanager;

import java.io.Serializable;

public interface BookContainer extends Serializable {
    String getResourceCode();

    boolean isPublicResource();

    String getBookResourceVersion();

    String getBookReaderVersion();

    ReaderResource getMainResource();
}
