/*
 * Abstract base with no members, usable only through subclasses.
 */
package jp.co.melvovo.android.localplayer.core.bean;

public abstract class SearchHint {
}
