/*
 * A book's download or install state, posted through the Poster; eventType holds a BookManager
 * status code, and asInt and create pack and unpack type and progress in one int.
 */
package zalridex.bookmanager;

public class BookEvent {
    public int eventType;
    public String bookCode;
    public int progress;
    public boolean success;

    private String extra;

    public BookEvent(String bookCode, int eventType) {
        this.bookCode = bookCode;
        this.eventType = eventType;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public boolean noEnoughSpace() {
        return "space_error".equals(extra);
    }

    public boolean isSame(String bookCode) {
        return bookCode != null && bookCode.equals(this.bookCode);
    }

    /**
     * Type goes in the high 16 bits and progress in the low 16, so the round trip holds only for
     * progress 0..65535. Example: COMPLETED (-2) with progress 50 gives -131022.
     */
    public int asInt() {
        return eventType << 16 | progress;
    }

    /**
     * The shift is signed, so negative codes come back: create(-131022) gives type -2 and progress
     * 50.
     */
    public static BookEvent create(String bookCode, int status) {
        BookEvent event = new BookEvent(bookCode, status >> 16);
        event.progress = status & 0xFFFF;
        return event;
    }
}
