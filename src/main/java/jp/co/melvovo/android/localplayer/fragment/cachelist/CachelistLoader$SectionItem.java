package jp.co.melvovo.android.localplayer.fragment.cachelist;

/**
 * Per-section tally: position is the index of the section's first item, and count is how many
 * items share the section.
 */
class CachelistLoader$SectionItem {
    int count;
    int position;
    CharSequence title;

    public CachelistLoader$SectionItem(int position, CharSequence title) {
            this.position = position;
            this.title = title;
        }
}
