package jp.co.melvovo.android.localplayer.fragment.cachelist;

import java.util.ArrayList;
import java.util.List;

/**
 * Query parts for the ratingIndexUri lookup; whereArgs must have one entry per "?" in whereClause.
 */
public class CachelistLoader$SearchHint {

    public int searchType = 0;
    public String whereClause = "";
    public List<String> whereArgs = new ArrayList<String>();
    public String sortOrder;

}
