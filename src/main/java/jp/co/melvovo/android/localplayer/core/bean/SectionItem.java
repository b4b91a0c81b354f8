/*
 * Section with a start position, a label and a count.
 */
package jp.co.melvovo.android.localplayer.core.bean;

public class SectionItem {
    int position;
    CharSequence label;
    public int count;
    public SectionItem(int position,CharSequence label){
        this.position = position;
        this.label = label;
    }
    @Override
    public String toString() {
        // Yields only the first character of the label, so Rock gives R; an empty label gives an
        // empty string.
        if (label.length() > 1)
            return label.subSequence(0, 1).toString();
        else
            return label.toString();
    }
}
