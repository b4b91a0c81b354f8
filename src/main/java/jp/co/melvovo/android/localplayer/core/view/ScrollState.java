/*
 * Only the three constants exist; the enum carries no fields or behaviour.
 */
package jp.co.melvovo.android.localplayer.core.view;

/**
 * The direction of the last scroll: UP when the content moved up (the offset grew).
 */
public enum ScrollState {
    STOP, UP, DOWN
}
