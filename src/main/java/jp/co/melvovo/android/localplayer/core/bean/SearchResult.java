/*
 * Search output with main and extra item lists, both created empty, and a flag for truncated
 * results.
 */
package jp.co.melvovo.android.localplayer.core.bean;

import java.util.ArrayList;
import java.util.List;

public class SearchResult {
    public List<RecyclerItem> items = new ArrayList<>();
    public List<RecyclerItem> extras = new ArrayList<>();
    public boolean truncated = false;


    public SearchResult() {

    }
}
