/*
 * Callbacks through which a view shows progress start, position and end.
 */
package jp.co.melvovo.android.localplayer.ui;

public interface IProgressView {
	void startProgress(long max);

	void stopProgress();

	void progress(long pos, long max);

}
