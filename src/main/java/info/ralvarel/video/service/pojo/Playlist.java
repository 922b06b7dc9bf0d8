/*
 * Holds a playlist id and name, built from a server JSON object or a content provider Cursor and
 * written back as ContentValues with _id and name columns. getFromJson returns null for a null
 * object, while updateFromJson requires both the id and name keys and throws JSONException without
 * them. Equality and hashing use both fields, and a null name is treated as a value of its own.
 */
package info.ralvarel.video.service.pojo;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents video|audio playlists.
 */
public class Playlist {

    private long mId;
    private String mName;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public static Playlist getFromJson(final JSONObject jsonObject) throws JSONException {
        Playlist item = null;
        if (jsonObject == null) {
            return item;
        }

        item = new Playlist();
        item.updateFromJson(jsonObject);
        return item;
    }

    public void updateFromJson(JSONObject jsonObject) throws JSONException {
        int id = jsonObject.getInt("id");
        String name = jsonObject.getString("name");

        setId(id);
        setName(name);
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", getId());
        cv.put("name", getName());
        return cv;
    }

    /**
     * Any exception while reading, such as one caused by a missing column, yields null rather than
     * a half-filled playlist.
     */
    public static Playlist getFromCursor(Cursor cursor) {
        Playlist playlist = null;
        try {
            playlist = new Playlist();
            playlist.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            playlist.setName(cursor.getString(cursor.getColumnIndex("name")));
        } catch (Exception ex) {
            playlist = null;
        }
        return playlist;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Playlist playlist = (Playlist) o;

        if (mId != playlist.mId) return false;
        // The name comparison handles null, so two null names count as equal.
        if (mName != null ? !mName.equals(playlist.mName) : playlist.mName != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + (mName != null ? mName.hashCode() : 0);
        return result;
    }
}
