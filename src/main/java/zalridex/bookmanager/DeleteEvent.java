/*
 * Posted when an uninstall has deleted a book's files; BookManager's uninstall creates it with end
 * true.
 */
package zalridex.bookmanager;

public class DeleteEvent {
    private String bookCode;
    private boolean end;

    DeleteEvent(String bookCode, boolean end) {
        this.end = end;
        this.bookCode = bookCode;
    }

    public String getBookCode() {
        return bookCode;
    }

    public boolean isEnd() {
        return end;
    }
}
