package jp.co.melvovo.android.localplayer.fragment.localfile;

import java.io.File;
import java.util.Comparator;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * Orders items by modification time (mode 0) or by a name sort key (mode 1 and any unknown mode);
 * both are ascending.
 */
class LocalFileLoader$2 implements Comparator<RecyclerItem> {
    final LocalFileLoader loader;
    final int sortMode;

    LocalFileLoader$2(LocalFileLoader loader, int sort) {
        this.loader = loader;
        sortMode = sort;
    }

    @Override
    public int compare(RecyclerItem lhs, RecyclerItem rhs) {
        return compareItems(lhs, rhs);
    }

    public int compareItems(RecyclerItem lhs,
                            RecyclerItem rhs) {
        File l = loader.toFile(lhs);
        File r = loader.toFile(rhs);
        // Any pair with an unresolvable file compares equal, which keeps ordering stable only as
        // far as Collections.sort is stable.
        if(l != null && r != null) {
            switch(sortMode) {
                case 0:
                    // Oldest first: a file modified at 1000 ms sorts before one modified at 2000
                    // ms.
                    return (Long
                            .valueOf(l.lastModified())
                            .compareTo(
                                    (Long
                                            .valueOf(r
                                                    .lastModified()))));
                case 1:
                default:
                    return (MiscUtils.toSortKey(l
                            .getName())
                            .compareTo(MiscUtils.toSortKey(r
                                    .getName())));
            }
        }
        return 0;
    }
}
