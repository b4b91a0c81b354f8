/*
 * Binds views from the album-art layout to the package-visible fields of AlbumArtFragment, and
 * clears them again. inject looks up each id through the ButterKnife Finder in the given source
 * and casts the result to the field's type; AlbumArtFragment.onCreateView passes its inflated root
 * as that source. reset sets the same seventeen fields back to null. The two lists must stay in
 * step whenever a view is added to or removed from the fragment.
 */
package jp.co.melvovo.android.localplayer.fragment.albumart;

import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife.Finder;

import jp.co.melvovo.android.localplayer.R;
import jp.co.melvovo.android.localplayer.core.view.RepeatingImageButton;
import jp.co.melvovo.android.localplayer.fragment.view.VisualizerView;

public class AlbumArtFragment$$ViewInjector {
  /**
   * findRequiredView fails for an id that is absent from the source, and the quoted field
   * description names the field in the resulting error. Each cast also fails if the layout holds a
   * different view type under that id; for example, a plain ImageButton under btn_rewind would not
   * cast to RepeatingImageButton.
   */
  public static void inject(Finder finder, final AlbumArtFragment target, Object source) {
    target.mVisualizerPluginView = (VisualizerView) finder.findRequiredView(source, R.id.vp_albumart, "field 'mVisualizerPluginView'");
    target.mBtnRewind = (RepeatingImageButton) finder.findRequiredView(source, R.id.btn_rewind, "field 'mBtnRewind'");
    target.mBtnPlay = (ImageButton) finder.findRequiredView(source, R.id.btn_play, "field 'mBtnPlay'");
    target.mBtnFastforward = (RepeatingImageButton) finder.findRequiredView(source, R.id.btn_fastforward, "field 'mBtnFastforward'");
    target.mTextStateShuffle = (TextView) finder.findRequiredView(source, R.id.text_state_shuffle, "field 'mTextStateShuffle'");
    target.mTextStateRepeat = (TextView) finder.findRequiredView(source, R.id.text_state_repeat, "field 'mTextStateRepeat'");
    target.mTextStateCrossFade = (TextView) finder.findRequiredView(source, R.id.text_state_crossfade, "field 'mTextStateCrossFade'");
    target.mTextStateEQ = (TextView) finder.findRequiredView(source, R.id.text_state_eq, "field 'mTextStateEQ'");
    target.mTextState3D = (TextView) finder.findRequiredView(source, R.id.text_state_3d, "field 'mTextState3D'");
    target.mTextStateBASS = (TextView) finder.findRequiredView(source, R.id.text_state_bass, "field 'mTextStateBASS'");
    target.mTextStateLyric = (TextView) finder.findRequiredView(source, R.id.text_state_lyric, "field 'mTextStateLyric'");
    target.mTextStateBookmark = (TextView) finder.findRequiredView(source, R.id.text_state_bookmark, "field 'mTextStateBookmark'");
    target.mTextTime = (TextView) finder.findRequiredView(source, R.id.textTime, "field 'mTextTime'");
    target.mTextTotalTime = (TextView) finder.findRequiredView(source, R.id.textTotalTime, "field 'mTextTotalTime'");
    target.mScrollLyrics = (ScrollView) finder.findRequiredView(source, R.id.scroll_lyrics, "field 'mScrollLyrics'");
    target.mTextLyrics = (TextView) finder.findRequiredView(source, R.id.text_lyrics, "field 'mTextLyrics'");
    target.mTextContents = (RelativeLayout) finder.findRequiredView(source, R.id.text_contents, "field 'mTextContents'");
  }

  /**
   * Once reset has run, updateTrackInfo's null test on mBtnRewind makes it skip all of its view
   * updates, because the fragment's view fields read as null.
   */
  public static void reset(AlbumArtFragment target) {
    target.mVisualizerPluginView = null;
    target.mBtnRewind = null;
    target.mBtnPlay = null;
    target.mBtnFastforward = null;
    target.mTextStateShuffle = null;
    target.mTextStateRepeat = null;
    target.mTextStateCrossFade = null;
    target.mTextStateEQ = null;
    target.mTextState3D = null;
    target.mTextStateBASS = null;
    target.mTextStateLyric = null;
    target.mTextStateBookmark = null;
    target.mTextTime = null;
    target.mTextTotalTime = null;
    target.mScrollLyrics = null;
    target.mTextLyrics = null;
    target.mTextContents = null;
  }
}
