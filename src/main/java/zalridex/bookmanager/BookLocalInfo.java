/*
 * Metadata of a locally installed book, read from its install directory; match tests a
 * comma-separated query against the tags string.
 */
package zalridex.bookmanager;

public class BookLocalInfo {
    public String bookCode;
    public String resourceVersion;
    public String readerVersion;
    public long installTime;
    public String tags;
    public String path;

    /**
     * True if any comma-separated part of tag is a substring of tags. For example, "eng,chi"
     * matches tags "chi". A null on either side gives false.
     */
    boolean match(String tag) {
        if (tag == null || tags == null) {
            return false;
        }

        String[] strings = tag.split(",");
        for (String string : strings) {
            if (tags.contains(string)) {
                return true;
            }
        }

        return false;
    }
}
