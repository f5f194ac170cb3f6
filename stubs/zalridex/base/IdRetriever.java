package zalridex.base;

/**
 * Stand-in for the maker's base library (not served by any registry): the app implements this to
 * hand BookManager the current user's id.
 */
public interface IdRetriever {
    /**
     * The signed-in user's id, or null when there is none.
     */
    String getUid();
}
