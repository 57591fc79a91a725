package search;

/**
 * Returned by a plugin search; cancel ends the search, or the connection once one is made.
 */
public class SearchHandle
{
    private final PluginSearch search;

    SearchHandle(PluginSearch search)
    {
        this.search = search;
    }

    public void cancel()
    {
        search.close();
    }
}
