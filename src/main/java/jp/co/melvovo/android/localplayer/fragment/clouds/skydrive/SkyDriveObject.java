/*
 * Wraps one item of the Live REST API's JSON and exposes its fields through getters that read the
 * JSON on each call. create picks the subclass from the "type" value, and every getter tolerates a
 * missing key.
 */
package jp.co.melvovo.android.localplayer.fragment.clouds.skydrive;

import org.json.JSONObject;

/**
 * A SkyDrive item as the Live REST API returns it; the subclass follows its "type".
 */
public abstract class SkyDriveObject {
    /**
     * Kept as the parsed object, so each getter reads it again on every call; subclasses can read
     * further keys from it.
     */
    protected JSONObject json;

    public SkyDriveObject(JSONObject json) {
        this.json = json;
    }

    /**
     * Null for a type this app does not know.
     */
    public static SkyDriveObject create(JSONObject json) {
        // optString does not return null, so a missing type can't make equals throw; it simply
        // matches no branch and create returns null, which callers must check for.
        String type = json.optString("type");
        if (type.equals("folder")) {
            return new SkyDriveFolder(json);
        } else if (type.equals("album")) {
            return new SkyDriveAlbum(json);
        } else if (type.equals("audio")) {
            return new SkyDriveAudio(json);
        } else if (type.equals("photo")) {
            return new SkyDrivePhoto(json);
        } else if (type.equals("video")) {
            return new SkyDriveVideo(json);
        } else if (type.equals("file")) {
            return new SkyDriveFile(json);
        }
        return null;
    }

    public String getId() {
        // These getters use org.json's opt methods, so a missing key gives a default value rather
        // than an exception.
        return json.optString("id");
    }

    public String getName() {
        return json.optString("name");
    }

    public String getType() {
        return json.optString("type");
    }

    public String getParentId() {
        return json.optString("parent_id");
    }

    public String getUpdatedTime() {
        return json.optString("updated_time");
    }

    public long getSize() {
        // A missing or non-numeric size reads as 0.
        return json.optLong("size");
    }
}
