/*
 * Modes for writing selected items into a playlist file.
 */
package jp.co.melvovo.android.localplayer.media;

public enum RegisterType {
    Add, Replace, Insert
}
