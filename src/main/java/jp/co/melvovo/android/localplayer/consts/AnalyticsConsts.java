package jp.co.melvovo.android.localplayer.consts;

/**
 * ログ・Analytics関連の関連定義。
 *
 */
public interface AnalyticsConsts {

	/** ローカルアプリ用完成版GoogleAnalytics ID */
	public static final String TRACKING_ID = "UA-00000000-0";

	/** Analyticsのデータ送信タイミング(秒) */
	public static final int DISPATCH_SEC = 60;

	/**
	 * スクリーン(画面)
	 * 
	 * 各画面の見出し
	 */
	/** スクリーン AlbumArtFragment */
	public static final String PAGE_ALBUMART_FRAGMENT = "/fragment/AlbumArtFragment";
	/** スクリーン AlbumGridViewFragment */
	public static final String PAGE_ALBUMGRIDVIEW_FRAGMENT = "/fragment/AlbumGridViewFragment";
	/** スクリーン AlbumListViewFragment */
	public static final String PAGE_ALBUMLISTVIEW_FRAGMENT = "/fragment/AlbumListViewFragment";
	/** スクリーン ArtistListViewFragment */
	public static final String PAGE_ARTISTLISTVIEW_FRAGMENT = "/fragment/ArtistListViewFragment";
	/** スクリーン ArtistListFragment */
	public static final String PAGE_ARTISTLIST_FRAGMENT = "/fragment/ArtistListFragment";
	/** スクリーン ControlFragment */
	public static final String PAGE_CONTROL_FRAGMENT = "/fragment/ControlFragment";
	/** スクリーン FileListViewFragment */
	public static final String PAGE_FILELISTVIEW_FRAGMENT = "/fragment/FileListViewFragment";
	/** スクリーン GenreListFragment */
	public static final String PAGE_GENRESLIST_FRAGMENT = "/fragment/GenreListFragment";
	/** スクリーン GenreListViewFragment */
	public static final String PAGE_GENRESLISTVIEW_FRAGMENT = "/fragment/GenreListViewFragment";
	/** スクリーン MediaListViewFragment */
	public static final String PAGE_MEDIALISTVIEW_FRAGMENT = "/fragment/MediaListViewFragment";
	/** スクリーン PlayOrderListViewFragment */
	public static final String PAGE_PLAYORDERLISTVIEW_FRAGMENT = "/fragment/PlayOrderListViewFragment";
	/** スクリーン SongsFragment */
	public static final String PAGE_SONGS_FRAGMENT = "/fragment/SongsFragment";
	/** スクリーン VideoListViewFragment */
	public static final String PAGE_VIDEOLISTVIEW_FRAGMENT = "/fragment/VideoListViewFragment";

	/** スクリーン AlbumartActivity */
	public static final String PAGE_ALBUMART_ACTIVITY = "/activity/AlbumartActivity";
	/** スクリーン AlertDialogActivity */
	public static final String PAGE_ALERTDIALOG_ACTIVITY = "/activity/AlertDialogActivity";
	/** スクリーン AuthActivity */
	public static final String PAGE_AUTH_ACTIVITY = "/activity/AuthActivity";
	/** スクリーン DonateActivity */
	public static final String PAGE_DONATE_ACTIVITY = "/activity/DonateActivity";
	/** スクリーン EqualizerActivity */
	public static final String PAGE_EQUALIZER_ACTIVITY = "/activity/EqualizerActivity";
	/** スクリーン FilterActivity */
	public static final String PAGE_FILTER_ACTIVITY = "/activity/FilterActivity";
	/** スクリーン LockScreenActivity */
	public static final String PAGE_LOCKSCREEN_ACTIVITY = "/activity/LockScreenActivity";
	/** スクリーン MainActivity */
	public static final String PAGE_MAIN_ACTIVITY = "/activity/MainActivity";
	/** スクリーン PlayActivity */
	public static final String PAGE_PLAY_ACTIVITY = "/activity/PlayActivity";
	/** スクリーン SearchActivity */
	public static final String PAGE_SEARCH_ACTIVITY = "/activity/SearchActivity";
	/** スクリーン SubListActivity */
	public static final String PAGE_SUBLIST_ACTIVITY = "/activity/SubListActivity";
	/** スクリーン TweetActivity */
	public static final String PAGE_TWEET_ACTIVITY = "/activity/TweetActivity";

	/** スクリーン ConfigActivity */
	public static final String PAGE_CONFIG_ACTIVITY = "/preference/ConfigActivity";
	/** スクリーン BeamConfigPreference */
	public static final String PAGE_BEAMCONFIG_PREFERENCE = "/preference/BeamConfigPreference";
	/** スクリーン CacheConfigPreference */
	public static final String PAGE_CACHECONFIG_PREFERENCE = "/preference/CacheConfigPreference";
	/** スクリーン ChoosePlayViewPreference */
	public static final String PAGE_CHOOSEPLAYVIEW_PREFERENCE = "/preference/ChoosePlayViewPreference";
	/** スクリーン ChooseTabPreference */
	public static final String PAGE_CHOOSETAB_PREFERENCE = "/preference/ChooseTabPreference";
	/** スクリーン PremiumPreference */
	public static final String PAGE_PREMIUMCONFIG_PREFERENCE = "/preference/PremiumPreference";
	/** スクリーン VolumeDialogPreference */
	public static final String PAGE_VOLUMEDIALOG_PREFERENCE = "/preference/VolumeDialogPreference";

	/** スクリーン DeletePlaylistDialog */
	public static final String PAGE_DELETEPLAYLIST_DIALOG = "/dialog/DeletePlaylistDialog";
	/** スクリーン EncodeStringListDialog */
	public static final String PAGE_ENCODESTRINGLIST_DIALOG = "/dialog/EncodeStringListDialog";
	/** スクリーン LyricsDialog */
	public static final String PAGE_LYRICS_DIALOG = "/dialog/LyricsDialog";
	/** スクリーン OpenPlaylistDialog */
	public static final String PAGE_OPENPLAYLIST_DIALOG = "/dialog/OpenPlaylistDialog";
	/** スクリーン RatingDialog */
	public static final String PAGE_RATING_DIALOG = "/dialog/RatingDialog";
	/** スクリーン SavePlaylistDialog */
	public static final String PAGE_SAVEPLAYLIST_DIALOG = "/dialog/SavePlaylistDialog";
	/** スクリーン WikipediaDialog */
	public static final String PAGE_WIKIPEDIA_DIALOG = "/dialog/WikipediaDialog";
	/** スクリーン YoutubeSearchDialog */
	public static final String PAGE_YOUTUBESEARCH_DIALOG = "/dialog/YoutubeSearchDialog";

	/**
	 * カテゴリ・アクション・ラベル
	 * 
	 * ユーザの操作
	 */
	/** トラックカテゴリ：クリック */
	public static final String TRACK_CATEGORY_CLICK = "Category.Click";
	/** トラックカテゴリ：ロングクリック */
	public static final String TRACK_CATEGORY_LONGCLICK = "Category.LongClick";
	/** トラックアクション：タブ */
	public static final String TRACK_ACTION_TAB = "Action.Tab";
	/** トラックアクション：メニュー */
	public static final String TRACK_ACTION_MENU = "Action.Menu";
	/** トラックアクション：設定 */
	public static final String TRACK_ACTION_CONFIG = "Action.Config";
	/** トラックラベル：ファイルブラウザ */
	public static final String TRACK_LABEL_FOLDER = "Label.Folder";
	/** トラックラベル：プレイリスト */
	public static final String TRACK_LABEL_PLAYLIST = "Label.Playlist";
	/** トラックラベル：アーティスト */
	public static final String TRACK_LABEL_ARTIST = "Label.Artist";
	/** トラックラベル：アルバム */
	public static final String TRACK_LABEL_ALBUM = "Label.Album";
	/** トラックラベル：ジャンル */
	public static final String TRACK_LABEL_GENRES = "Label.Genres";
	/** トラックラベル：ビデオ */
	public static final String TRACK_LABEL_VIDEO = "Label.Video";
	/** トラックラベル：メディア */
	public static final String TRACK_LABEL_MEDIA = "Label.Media";

	/** トラックラベル：順番再生 */
	public static final String TRACK_LABEL_ORDER = "Label.Order";
	/** トラックラベル：リスト末端 */
	public static final String TRACK_LABEL_ENDOFLIST = "Label.EndOfList";
	/** トラックラベル：プレイリストのクリア */
	public static final String TRACK_LABEL_CLEARPLAYLIST = "Label.ClearPlaylist";
	/** トラックラベル：プレイリストの開く */
	public static final String TRACK_LABEL_OPENPLAYLIST = "Label.OpenPlaylist";
	/** トラックラベル：プレイリストの保存 */
	public static final String TRACK_LABEL_SAVEPLAYLIST = "Label.SavePlaylist";
	/** トラックラベル：プレイリストの削除 */
	public static final String TRACK_LABEL_DELETEPLAYLIST = "Label.DeletePlaylist";
	/** トラックラベル：起動時の音量調整 */
	public static final String TRACK_LABEL_FIRSTVOLUME = "Label.FirstVolume";
	/** トラックラベル：自動再生 */
	public static final String TRACK_LABEL_AUTOPLAY = "Label.AutoPlay";
	/** トラックラベル：自動ツイート */
	public static final String TRACK_LABEL_AUTOTWEET = "Label.AutoTweet";
	/** トラックラベル：Scrobbling */
	public static final String TRACK_LABEL_SCROBBLING = "Label.Scrobbling";
	/** トラックラベル：ControlHide */
	public static final String TRACK_LABEL_CONTROLHIDE = "Label.ControlHide";
	/** トラックラベル：DataSource */
	public static final String TRACK_LABEL_DATASOURCE = "Label.DataSource";
	/** トラックラベル：プレイヤー終了 */
	public static final String TRACK_LABEL_EXITCHECK = "Label.ExitCheck";
	/** トラックラベル：アルバムアート非表示 */
	public static final String TRACK_LABEL_HIDEART = "Label.HideArt";
	/** トラックラベル：選択タブ */
	public static final String TRACK_LABEL_SELECTTAB = "Label.SelectTab";
	/** トラックラベル：翻訳 */
	public static final String TRACK_LABEL_TRANSLATION = "Label.Translation";
	/** トラックラベル：TypeAlbum */
	public static final String TRACK_LABEL_TYPEALBUM = "Label.TypeAlbum";
	/** トラックラベル：イコライザ */
	public static final String TRACK_LABEL_EQUALIZER = "Label.Equalizer";
	/** トラックラベル：ロックスクリーン */
	public static final String TRACK_LABEL_LOCKSCREEN = "Label.LockScreen";

	/** トラックラベル：DataSourceSetting */
	public static final String TRACK_LABEL_DATASOURCESETTING = "Label.DataSourceSetting";
	/** トラックラベル：CacheServerSetting */
	public static final String TRACK_LABEL_CACHESERVERSETTING = "Label.CacheServerSetting";
	/** トラックラベル：UseCacheServer */
	public static final String TRACK_LABEL_USECACHESERVER = "Label.UseCacheServer";
	/** トラックラベル：ThemeConfig */
	public static final String TRACK_LABEL_THEMECONFIG = "Label.ThemeConfig";
	/** トラックラベル：Config */
	public static final String TRACK_LABEL_CONFIG = "Label.Config";
	/** トラックラベル：BeamConfig */
	public static final String TRACK_LABEL_BEAMCONFIG = "Label.BeamConfig";
	/** トラックラベル：Search */
	public static final String TRACK_LABEL_SEARCH = "Label.Search";

	/** トラックラベル：Request */
	public static final String TRACK_LABEL_REQUEST = "Label.DeleteRequest";
	/** トラックラベル：ViewBlog */
	public static final String TRACK_LABEL_VIEWBLOG = "Label.ViewBlog";
	/** トラックラベル：HashTag */
	public static final String TRACK_LABEL_HASHTAG = "Label.HashTag";
	/** トラックラベル：Share */
	public static final String TRACK_LABEL_SHARE = "Label.DeleteShare";
	/** トラックラベル：Sort */
	public static final String TRACK_LABEL_SORT = "Label.DeleteSort";
	/** トラックラベル：Donate */
	public static final String TRACK_LABEL_DONATE = "Label.Donate";
	/** トラックラベル：Analytics */
	public static final String TRACK_LABEL_ANALYTICS = "Label.Analytics";
	/** トラックラベル：WidgetColor */
	public static final String TRACK_LABEL_WIDGETCOLOR = "Label.WidgetColor";

}
