/*
 * Reads and writes app settings in the default SharedPreferences: feature gates, view and sort
 * modes, playback flags, ratings and a saved breadcrumb path. The gates are layered. isFullAccess
 * feeds isPremium and every cloud access check, premium gates several general options, and each
 * cloud "enabled" check also needs its access flag. Every setter writes with commit(), so the
 * value is on disk when it returns, and the calling thread blocks until then. Breadcrumbs are
 * turned into text by a caller-supplied ObjectTransfer and stored as one Base64 string.
 */
package jp.co.melvovo.android.localplayer.core.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import jp.co.melvovo.android.localplayer.core.bean.RecyclerItem;
import jp.co.melvovo.android.localplayer.util.MiscUtils;

/**
 * 機能フラグなどのバージョンに応じて振り分けられるような制御情報を担うクラス
 */
public class Setting {
    /**
     * 設定情報
     */
    SharedPreferences prefs;

    /**
     * Uses the application context so the instance does not hold an Activity; the preferences are
     * the default file that PreferenceManager returns.
     */
    public Setting(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Lets a caller inject any SharedPreferences, such as a separate file or a test double;
     * nothing here checks it for null.
     */
    public Setting(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    public static boolean isProBuildOnly() {
        return false;
    }

    public static boolean isDebugMode() {
        return false;
    }

    /**
     * isProBuild and isProBuildOnly both return false as shown, so the result comes from the
     * stored "full_access" flag, which defaults to false.
     */
    public boolean isFullAccess() {
        return isProBuild() || isProBuildOnly() || prefs.getBoolean("full_access", false);
    }

    public boolean isProBuild() {
        return "pro".equals("free");
    }
    /**
     * Full access implies premium; otherwise the "premium_settings" flag decides.
     */
    public boolean isPremium() {
        return isFullAccess() || prefs.getBoolean("premium_settings", false);
    }

    /**
     * Defaults to true, so a fresh install reports a first boot until setFirstBoot(false) has been
     * stored.
     */
    public boolean isFirstBoot() {
        return prefs.getBoolean("key.first.boot_1", true);
    }

    public void setFirstBoot(boolean val) {
        prefs.edit().putBoolean("key.first.boot_1", val).commit();
    }

    /**
     * Mode values are plain ints with default 0, and the matching setters store whatever they are
     * given without range checks.
     */
    public int getCacheCategoryMode() {
        return prefs.getInt("key.cache.category.mode", 0);
    }

    public void setCacheCategoryMode(int mode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key.cache.category.mode", mode);
        editor.commit();
    }

    public int getPlaylistCategoryMode() {
        return prefs.getInt("key.playlist.category.mode", 0);
    }

    public void setPlaylistCategoryMode(int mode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key.playlist.category.mode", mode);
        editor.commit();
    }

    /**
     * Position 2 is returned until a selection has been saved.
     */
    public int getSelectedMainFragment() {
        return prefs.getInt("key.selected.main.fragment", 2);
    }

    public void setSelectedMainFragment(int pos){
        prefs.edit().putInt("key.selected.main.fragment", pos).commit();
    }

    public int getAmpacheCategoryMode() {
        return prefs.getInt("key.ampache.category.mode", 0);
    }

    public void setAmpacheCategoryMode(int mode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key.ampache.category.mode", mode);
        editor.commit();
    }

    public int getMediafileSongsSortMode() {
        return prefs.getInt("key.mediafile.songs.sort.mode", 0);
    }

    public void setMediafileSongsSortMode(int mode) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key.mediafile.songs.sort.mode", mode);
        editor.commit();
    }

    /**
     * Each item's getItem() is encoded with transfer, and the strings are joined with the
     * two-character separator U+00A5 followed by 'n'. An encoded string must not contain that
     * sequence, or loadBreadcrumbs will split it apart.
     */
    public void saveBreadcrumbs(List<RecyclerItem> breadcrumbs, ObjectTransfer transfer) {
        StringBuilder builder = new StringBuilder();
        for(int i = 0; i < breadcrumbs.size() ; i++){
            // The separator is added only once builder has text, so leading null encodings leave
            // nothing. A null after a stored item still adds a separator: "a", null, "b" splits
            // back into a, empty, b, and decodeItem then receives an empty string.
            if(builder.length() > 0) {
                builder.append("\u00A5n");
            }
            String s = transfer.encodeItem(breadcrumbs.get(i).getItem());
            if(s != null) {
                builder.append(s);
            }
        }

        SharedPreferences.Editor editor = prefs.edit();
        // getBytes here and new String in loadBreadcrumbs both use the platform default charset,
        // and Base64 keeps the stored value plain ASCII.
        editor.putString("key.mediafile.breadcrumbs", Base64.encodeToString(builder.toString().getBytes(), Base64.DEFAULT));
        editor.commit();
    }

    /**
     * Reverses saveBreadcrumbs: it Base64-decodes the value, splits it on the same separator,
     * decodes each piece with transfer and drops pieces that come back null. A missing or empty
     * stored value gives an empty list, never null.
     */
    public List<RecyclerItem> loadBreadcrumbs(ObjectTransfer transfer) {
        List<RecyclerItem> lists = new ArrayList<RecyclerItem>();
        String values = prefs.getString("key.mediafile.breadcrumbs", null);
        if(!MiscUtils.isEmpty(values)) {
            // String.split drops trailing empty pieces, so the separator left by a trailing null
            // encoding causes no extra decode call.
            for(String item : new String(Base64.decode(values, Base64.DEFAULT)).split("\u00A5n")){
                RecyclerItem recyclerItem = transfer.decodeItem(item);
                if(recyclerItem != null) {
                    lists.add(recyclerItem);
                }
            }
        }
        return lists;
    }

    /**
     * Without premium the stored choice is ignored and false is returned; the next three options
     * follow the same pattern.
     */
    public boolean isInfiniteViewPager(){
        boolean value = false;
        if(isPremium()){
            value = prefs.getBoolean("key.general.infiniteviewpager", false);
        }
        return value;
    }
    public boolean isExpandFolder(){
        boolean value = false;
        if(isPremium()){
            value = prefs.getBoolean("key.general.expandfolder", false);
        }
        return value;
    }

    public boolean isAutoDownload(){
        boolean value = false;
        if(isPremium()){
            value = prefs.getBoolean("key.general.autodownload", false);
        }
        return value;
    }

    public boolean isShowIndex(){
        boolean value = false;
        if(isPremium()){
            value = prefs.getBoolean("key.general.showindex", false);
        }
        return value;
    }

    // for cloud access
    public boolean isDropboxAccess() {
        // Full access unlocks every cloud source at once; otherwise each source has its own access
        // flag.
        return (isFullAccess() || prefs.getBoolean("dropbox_access", false));
    }

    // for cloud access
    public boolean isBoxAccess() {
        return (isFullAccess() || prefs.getBoolean("box_access", false));
    }

    // for cloud access
    public boolean isGoogleDriveAccess() {
        return (isFullAccess() || prefs.getBoolean("googledrive_access", false));
    }

    // for cloud access
    public boolean isOneDriveAccess() {
        return (isFullAccess() || prefs.getBoolean("onedrive_access", false));
    }

    // a cloud source shows only when the user enabled it and its access flag is set
    public boolean isDropboxEnabled() {
        return isDropboxAccess() && prefs.getBoolean("key.general.enable.dropbox", false);
    }

    public boolean isBoxEnabled() {
        return isBoxAccess() && prefs.getBoolean("key.general.enable.box", false);
    }

    public boolean isGoogleDriveEnabled() {
        return isGoogleDriveAccess() && prefs.getBoolean("key.general.enable.googledrive", false);
    }

    /**
     * OneDrive access is paired with the toggle stored under the "skydrive" key.
     */
    public boolean isSkyDriveEnabled() {
        return isOneDriveAccess() && prefs.getBoolean("key.general.enable.skydrive", false);
    }

    /**
     * Unlike the cloud sources, no access flag gates this.
     */
    public boolean isAmpacheEnabled() {
        return prefs.getBoolean("key.general.enable.ampache", false);
    }

    public boolean isAvailable() {
        return true;
    }

    /**
     * A non-premium user always gets true. A premium user gets the stored flag, which defaults to
     * false, so a premium user who never set it gets false.
     */
    public boolean isUpdateOriginal() {
        return (!isPremium() || (isPremium() && prefs.getBoolean("key.general.update.original", false)));
    }

    public boolean isCrossfade() {
        return prefs.getBoolean("key.general.crossfade", false);
    }

    public void setCrossfade(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("key.general.crossfade", flag);
        editor.commit();
    }

    public int getRepeatMode() {
        return prefs.getInt("mediacontroller.repeatmode", 0);
    }

    public void setRepeatMode(int i) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("mediacontroller.repeatmode", i);
        editor.commit();
    }

    public boolean isShuffle() {
        return prefs.getBoolean("mediacontroller.shuffle", false);
    }

    public void setShuffle(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mediacontroller.shuffle", flag);
        editor.commit();
    }

    public boolean isLyrics() {
        return prefs.getBoolean("mediacontroller.lyrics", false);
    }

    public boolean isAutoPlaybackStart() {
        return prefs.getBoolean("key.general.auto.playback.start", true);
    }

    public void setLyrics(boolean flag) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("mediacontroller.lyrics", flag);
        editor.commit();
    }

    public boolean isGaplessPlayback(){
        return prefs.getBoolean("key.general.use.gaplessplayback", false);
    }

    public boolean isShowAlbumArtLockscreen(){
        return prefs.getBoolean("key.general.show.albumart.lockscreen", true);
    }

    public boolean isShowAll(){
        return prefs.getBoolean("key.general.show.all", false);
    }

    public boolean isShowSmartRating() {
        return prefs.getBoolean("key.general.show.smart.rating", false);
    }

    public float getSongRating(){
        return prefs.getFloat("key.song.rating", 0);
    }

    /**
     * Clamps the value to 0..5 before storing it: 7.5 becomes 5 and -1 becomes 0. NaN fails both
     * comparisons and is stored as is. The album and artist setters below use the same clamp.
     */
    public void setSongRating(float rating){
        if(rating < 0){
            rating = 0;
        }else if(rating > 5){
            rating = 5;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("key.song.rating", rating);
        editor.commit();
    }

    public float getAlbumRating(){
        return prefs.getFloat("key.album.rating", 0);
    }

    public void setAlbumRating(float rating){
        if(rating < 0){
            rating = 0;
        }else if(rating > 5){
            rating = 5;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("key.album.rating", rating);
        editor.commit();
    }

    public float getArtistRating(){
        return prefs.getFloat("key.artist.rating", 0);
    }

    public void setArtistRating(float rating){
        if(rating < 0){
            rating = 0;
        }else if(rating > 5){
            rating = 5;
        }
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("key.artist.rating", rating);
        editor.commit();
    }

    public String getDefaultEncodingValue() {
        return prefs.getString("key.general.default.encoding.value", "");
    }

    public void setDefaultEncodingValue(final String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("key.general.default.encoding.value", value);
        editor.commit();
    }

    /**
     * Defaults to 5; the setter's parameter names the unit as seconds.
     */
    public int getPeelNotificationTime(){
        return prefs.getInt("key.general.peelnotificationtime.value", 5);
    }

    public void setPeelNotificationTime(int seconds) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("key.general.peelnotificationtime.value", seconds);
        editor.commit();
    }

    public boolean isEnableBlur() {
        return prefs.getBoolean("key.general.enable.blur", false);
    }

    public boolean isEnableVisualizer() {
        return prefs.getBoolean("key.general.enable.visualizer", true);
    }

    public boolean isEnableCacheGrid() {
        return prefs.getBoolean("key.general.enable.cache.grid", true);
    }

    public boolean isShowTrackCount() {
        return prefs.getBoolean("key.general.show.track.count", true);
    }

    /**
     * Converts breadcrumb items to and from single strings for saveBreadcrumbs and
     * loadBreadcrumbs. encodeItem may return null to add no text, and decodeItem may return null
     * to have a piece skipped.
     */
    public interface ObjectTransfer {
        public String encodeItem(RecyclerItem.IRecyclerItem item);
        public RecyclerItem decodeItem(String src);
    }
}
