/*
 * Holds one video or audio entry and converts it between three forms: a server JSON object, a row
 * read through a content provider Cursor, and ContentValues for writing that row back.
 * updateFromJson fills fields only from the keys that are present. getContentValues puts only
 * fields that have left their -1 or null defaults, so fields absent from a partial JSON are left
 * out of the values. The application singleton supplies the Context used to build audio and image
 * URIs and to look up a missing author name. Playback URLs are derived on demand from the video
 * link and the optional Vimeo keys, and equality uses only the id and the hash.
 */
package info.ralvarel.video.service.pojo;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import info.ralvarel.video.DiamondMediaApp;
import info.ralvarel.video.R;
import info.ralvarel.video.data.MediaProviderMetaData;
import info.ralvarel.video.service.syncronization.ApiConstants;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents video|audio files.
 */
public class MediaItem {

    private static final String TAG = "MediaItem";

    /**
     * -1 marks an id that is not yet known; a JSON "id" or the explicit id passed to getFromJson
     * replaces it.
     */
    private long mId = -1;
    private String mHash;
    private String mName;
    private String mDescription;
    private String mImagePath;
    private String mVideoLink;
    private String mVideoPath;
    /**
     * Duration, counts, author id and playlist id start at -1 so getContentValues can tell unset
     * values apart and omit them; duration holds whole minutes.
     */
    private long mDuration = -1;
    private long mDownloadCount = -1;
    private long mVisitCount = -1;
    private long mAuthorId = - 1;
    private long mPlaylistId = -1;
    private String mAuthorName;
    private Date mDate;
    /**
     * downloaded, downloadingId, favourite and mSize are never set by updateFromJson; the first
     * three come only from a Cursor.
     */
    private boolean downloaded;
    private long downloadingId;
    private boolean favourite;
    private long mSize;
    private int mRating;
    private int mMyRating;
    private boolean mIsAudio = false;
    /**
     * -1 means no site rating was received; updateFromJson stores 0.0 for an empty string, and
     * getContentValues skips negative values.
     */
    private double mSiteRating = -1;
    /**
     * Defaults to not free until a JSON "premium" value is read; zero or less makes the item free,
     * anything above zero makes it paid.
     */
    private boolean mIsFree = false;

    /**
     * Signature values taken from the "s=" parameter of the Vimeo links; when set, they switch the
     * playback URLs from the storage host to Vimeo.
     */
    private String vimeoMdKey;
    private String vimeoHdKey;

    /**
     * True as soon as a local file path is stored, independent of the downloaded flag.
     */
    public boolean hasDownloadedVideo() {
        return !TextUtils.isEmpty(getVideoPath());
    }

    public boolean isFree() {
        return mIsFree;
    }

    public void setFree(boolean isFree) {
        this.mIsFree = isFree;
    }

    public double getSiteRating() {
        return mSiteRating;
    }

    public void setSiteRating(double siteRating) {
        this.mSiteRating = siteRating;
    }

    public String getVimeoMdKey() {
        return vimeoMdKey;
    }

    public void setVimeoMdKey(String vimeoMdKey) {
        this.vimeoMdKey = vimeoMdKey;
    }

    public String getVimeoHdKey() {
        return vimeoHdKey;
    }

    public void setVimeoHdKey(String vimeoHdKey) {
        this.vimeoHdKey = vimeoHdKey;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        this.mId = id;
    }

    public boolean isAudio() {
        return mIsAudio;
    }

    public void setAudio(boolean isAudio) {
        this.mIsAudio = isAudio;
    }

    /**
     * Fills the app's audio URI template with the video link, so an audio item is addressed by the
     * same identifier as its video; returns null for non-audio items.
     */
    public String getAudioPath() {
        if (mIsAudio) {
            Context ctx = DiamondMediaApp.getInstance().getApplicationContext();
            String audioPath = String.format(ApiConstants.getAudioUri(ctx), mVideoLink);
            return audioPath;
        }
        return null;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String imagePath) {
        this.mImagePath = imagePath;
    }

    public void setVideoLink(String videoLink) {
        this.mVideoLink = videoLink;
    }

    public String getVideoLink() {
        return mVideoLink;
    }

    /**
     * Without an HD key the link points at the 1080p file on the media storage host, named by the
     * video link; with a key it builds a Vimeo external HD URL that carries the key as its s
     * parameter.
     */
    public String getVideoLinkHQ() {
        String videoLink = TextUtils.isEmpty(vimeoHdKey) ?
                String.format("http://storage.media-host.example/video/1080p/%1$s.mp4", mVideoLink)
                :
                String.format("http://player.vimeo.com/external/%1$s.hd.mp4?s=%2$s", mVideoLink, vimeoHdKey);
        return videoLink;
    }

    /**
     * Makes the same choice as getVideoLinkHQ, but uses the 360p storage file or the Vimeo mobile
     * rendition with the medium key.
     */
    public String getVideoLinkLQ() {
        String videoLink = TextUtils.isEmpty(vimeoMdKey) ?
                String.format("http://storage.media-host.example/video/360p/%1$s.mp4", mVideoLink)
                :
                String.format("http://player.vimeo.com/external/%1$s.mobile.mp4?s=%2$s", mVideoLink, vimeoMdKey);
        return videoLink;
    }

    public long getDuration() {
        return mDuration;
    }

    /**
     * Duration is stored in minutes, and converting minutes to milliseconds and back leaves the
     * value unchanged, so 7 prints as 07:00 and the seconds part always shows 00.
     */
    public String getDurationInTimeFormat() {

        String strtime = String.format("%02d:00",
                TimeUnit.MILLISECONDS.toMinutes(getDuration() * 60 * 1000)
        );
        return strtime;
    }

    public void setDuration(long duration) {
        this.mDuration = duration;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date mDate) {
        this.mDate = mDate;
    }

    public long getDownloadCount() {
        return mDownloadCount;
    }

    public void setDownloadCount(long downloadCount) {
        this.mDownloadCount = downloadCount;
    }

    public long getVisitCount() {
        return mVisitCount;
    }

    public void setVisitCount(long mVisitCount) {
        this.mVisitCount = mVisitCount;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String mDescription) {
        this.mDescription = mDescription;
    }

    public long getAuthorId() {
        return mAuthorId;
    }

    public void setAuthorId(long mAuthorId) {
        this.mAuthorId = mAuthorId;
    }

    public String getAuthorName() {
        return mAuthorName;
    }

    public void setAuthorName(String mAuthorName) {
        this.mAuthorName = mAuthorName;
    }

    public String getVideoPath() {
        return mVideoPath;
    }

    public void setVideoPath(String videoPath) {
        this.mVideoPath = videoPath;
    }

    public long getPlaylistId() {
        return mPlaylistId;
    }

    public void setPlaylistId(long mPlaylistId) {
        this.mPlaylistId = mPlaylistId;
    }

    public String getHash() {
        return mHash;
    }

    public void setHash(String mHash) {
        this.mHash = mHash;
    }


    public boolean isDownloaded() {
        return downloaded;
    }

    public void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }

    public long getDownloadingId() {
        return downloadingId;
    }

    public void setDownloadingId(long downloadingId) {
        this.downloadingId = downloadingId;
    }

    public boolean isFavourite() {
        return favourite;
    }

    public void setFavourite(boolean favourite) {
        this.favourite = favourite;
    }

    public long getSize() {
        return mSize;
    }

    public void setSize(long mSize) {
        this.mSize = mSize;
    }

    public int getRating() {
        return mRating;
    }

    public void setRating(int mRating) {
        this.mRating = mRating;
    }

    public int getMyRating() {
        return mMyRating;
    }

    public void setMyRating(int mMyRating) {
        this.mMyRating = mMyRating;
    }

    /**
     * Returns null for a null object; otherwise any JSONException from updateFromJson, such as one
     * for a missing hash, propagates to the caller.
     */
    public static MediaItem getFromJson(final JSONObject jsonObject) throws JSONException {
        MediaItem item = null;
        if (jsonObject == null) {
            return item;
        }

        item = new MediaItem();
        item.updateFromJson(jsonObject);
        return item;
    }

    /**
     * The given id is applied after parsing, so it wins over any "id" in the JSON.
     */
    public static MediaItem getFromJson(final JSONObject jsonObject, Long id) throws JSONException {
        MediaItem item = getFromJson(jsonObject);
        item.setId(id);
        return item;
    }


    /**
     * Each key is applied only when it is present and non-null, so fields that are not read keep
     * their previous values; "hash" is the only required key, and getString throws if it is
     * missing.
     */
    public void updateFromJson(final JSONObject jsonObject) throws JSONException {

        setHash(jsonObject.getString("hash"));

        if(!jsonObject.isNull("id")) {
            setId(jsonObject.getInt("id"));
        }

        if(!jsonObject.isNull("name")) {
            setName(jsonObject.getString("name"));
        }

        // shortText is preferred; text is used only when shortText is absent or null.
        if(!jsonObject.isNull("shortText")) {
            setDescription(jsonObject.getString("shortText"));
        } else if (!jsonObject.isNull("text")) {
            setDescription(jsonObject.getString("text"));
        }

        // relative image links are resolved against the image base uri
        if (!jsonObject.isNull("smallImageFullLink")) {
            String link = jsonObject.getString("smallImageFullLink");
            setImagePath(link);
        }else if(!jsonObject.isNull("imageLink")) {
            String link = jsonObject.getString("imageLink");
            // A link longer than five characters that starts with http is taken as absolute;
            // anything else, for example "img/a.jpg", gets the image base URI prefixed.
            if (link.length() > 5 && link.substring(0, 4).equals("http")) {
                setImagePath(link);
            } else {
                setImagePath(ApiConstants.getImageUri(DiamondMediaApp.getInstance().getApplicationContext()) + jsonObject.getString("imageLink"));
            }
        }

        if(!jsonObject.isNull("videoLink")) {
            setVideoLink(jsonObject.getString("videoLink"));
        }

        // visitsCount wins over visits when both keys exist.
        if(!jsonObject.isNull("visitsCount")) {
            setVisitCount(jsonObject.getLong("visitsCount"));
        } else if(!jsonObject.isNull("visits")) {
            setVisitCount(jsonObject.getLong("visits"));
        }

        if(!jsonObject.isNull("downloadCount")) {
            setDownloadCount(jsonObject.getLong("downloadCount"));
        }

        if(!jsonObject.isNull("authorId")) {
            setAuthorId(jsonObject.optLong("authorId", -1));
        }

        if(!jsonObject.isNull("authorName")) {
            String gottenAuthorName = jsonObject.getString("authorName");
            // An empty authorName triggers a lookup by authorId, so authorId must be parsed before
            // this step; with no authorId the lookup uses -1.
            if (TextUtils.isEmpty(gottenAuthorName)) {
                // fall back to the locally stored author, then to the default name
                String aname = null;
                Uri uri = ContentUris.withAppendedId(MediaProviderMetaData.AUTHORS_URI, getAuthorId());
                String[] projection = {
                        "_id",
                        "name",
                        "imagelink",
                        "description",
                };
                Context ctx = DiamondMediaApp.getInstance().getApplicationContext();
                // The provider query runs synchronously on the calling thread, and the cursor is
                // closed whether or not a row matched.
                Cursor acursor = ctx.getContentResolver().query(uri, projection, null, null, null);
                if (acursor != null) {
                    if (acursor.moveToFirst()) {
                        int indexName = acursor.getColumnIndex("name");
                        aname = acursor.getString(indexName);
                    }
                    acursor.close();
                }
                if (TextUtils.isEmpty(aname)) {
                    setAuthorName(DiamondMediaApp.getInstance().getString(R.string.default_author_name));
                }else {
                    setAuthorName(aname);
                }
            } else {
                setAuthorName(gottenAuthorName);
            }
        }

        if(!jsonObject.isNull("duration")) {
            // only the minutes part of "mm:ss" is kept
            String strtime = jsonObject.getString("duration");
            String valMinutes;
            if (strtime.contains(":")) {
                // For "12:34" the first part gives 12. A string made only of colons splits to an
                // empty array, hence the "0" fallback; ":30" yields an empty first part.
                String[] vals = strtime.split(":");
                if (vals.length > 0) {
                    valMinutes = vals[0];
                } else {
                    valMinutes = "0";
                }
            }else{
                valMinutes = strtime;
            }
            // Any text that is not a whole number, such as "" or "1.5", stores a duration of 0.
            try {
                long minNum = Long.valueOf(valMinutes);
                setDuration(minNum);
            } catch (Exception ex) {
                setDuration(0);
            }
        }

        if (!jsonObject.isNull("date")) {
            // The JSON date is in seconds and is stored in milliseconds, so 1000 becomes 1000000.
            long dateMillis = jsonObject.getLong("date") * 1000;
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(dateMillis);
            Date date = cal.getTime();
            setDate(date);
        }

        if(!jsonObject.isNull("typeId")) {
            // An empty typeId string means no playlist and resets the id to -1.
            if (!TextUtils.isEmpty(jsonObject.getString("typeId"))) {
                setPlaylistId(jsonObject.getLong("typeId"));
            } else {
                setPlaylistId(-1);
            }
        }

        if (!jsonObject.isNull("rating")) {
            setRating(jsonObject.getInt("rating"));
        }

        // Only whether a non-empty audio link exists is kept; the audio URL itself is rebuilt from
        // the video link in getAudioPath.
        if (!jsonObject.isNull("audioLink")) {
            String audio = jsonObject.getString("audioLink");
            if (TextUtils.isEmpty(audio)) {
                setAudio(false);
            }
            else {
                setAudio(true);
            }
        }

        // HD is handled before medium, so when the video link is empty the id from the HD link
        // fills it first and the medium link can no longer replace it.
        if (!jsonObject.isNull("vimeoHD")) {
            setVimeoHdKey(getVimeoKey(jsonObject.getString("vimeoHD")));
            if(TextUtils.isEmpty(mVideoLink)) {
                setVideoLink(getVideoKeyFromVimeo(jsonObject.getString("vimeoHD")));
            }
        }

        if (!jsonObject.isNull("vimeoM")) {
            setVimeoMdKey(getVimeoKey(jsonObject.getString("vimeoM")));

            if(TextUtils.isEmpty(mVideoLink)) {
                setVideoLink(getVideoKeyFromVimeo(jsonObject.getString("vimeoM")));
            }
        }

        // An empty string stores 0.0 rather than keeping the -1 default, so getContentValues will
        // write it.
        if (!jsonObject.isNull("siteRating")) {
            String coreValue = jsonObject.getString("siteRating");
            if(TextUtils.isEmpty(coreValue)) {
                setSiteRating(0.0d);
            } else {
                setSiteRating(Double.valueOf(coreValue));
            }
        }

        if(!jsonObject.isNull("premium")) {
            int premium = jsonObject.getInt("premium");
            if(premium > 0) {
                setFree(false);
            } else {
                setFree(true);
            }
        }
    }

    // returns the value after "s=" in a vimeo link
    private String getVimeoKey(String source) {

        String vkey = null;
        // Splits on every "s=", so only the text between the first and second occurrence is
        // returned; for a link ending in "?s=abc" that is "abc", and the result is null when "s="
        // does not occur.
        String[] parts = source.split("s=");
        if(parts.length > 1) {
            vkey = parts[1];
        }

        return vkey;
    }

    // returns the video id between "external/" and the first dot
    private String getVideoKeyFromVimeo(String source) {
        String key = "";
        // For "external/123.hd.mp4" the text after external/ is split on dots and "123" is kept; a
        // link without external/ gives an empty string, which leaves the video link empty.
        String[] parts = source.split("external/");
        if(parts.length > 1) {
            String part = parts[1];
            String[] s2parts = part.split("\\.");
            if(s2parts.length > 0 ) {
                key = s2parts[0];
            }
        }
        return key;
    }



    /**
     * Reads every column by name, and a missing column makes a typed getter fail; any exception
     * turns the whole result into null rather than a partly filled item.
     */
    public static MediaItem getFromCursor(Cursor cursor) {
        MediaItem item = null;
        try {
            item = new MediaItem();
            item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            item.setName(cursor.getString(cursor.getColumnIndex("name")));
            item.setDescription(cursor.getString(cursor.getColumnIndex("fulldescription")));
            // Stored dates are in milliseconds, matching getContentValues, unlike the seconds used
            // in JSON.
            long dateL = cursor.getLong(cursor.getColumnIndex("date"));
            item.setDate(new Date(dateL));
            item.setImagePath(cursor.getString(cursor.getColumnIndex("imagelink")));
            item.setVideoLink(cursor.getString(cursor.getColumnIndex("videolink")));

            item.setVisitCount(cursor.getLong(cursor.getColumnIndex("visitcount")));
            item.setDownloadCount(cursor.getLong(cursor.getColumnIndex("downloadnum")));

            item.setAuthorId(cursor.getLong(cursor.getColumnIndex("authorid")));
            item.setAuthorName(cursor.getString(cursor.getColumnIndex("authorname")));
            item.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
            item.setPlaylistId(cursor.getLong(cursor.getColumnIndex("playlistid")));

            item.setHash(cursor.getString(cursor.getColumnIndex("hashsum")));

            item.setDownloaded(cursor.getInt(cursor.getColumnIndex("downloaded")) > 0);
            // The downloading column is read as an int and widened to the long download id.
            item.setDownloadingId(cursor.getInt(cursor.getColumnIndex("downloading")));
            item.setFavourite(cursor.getInt(cursor.getColumnIndex("favourite")) > 0);
            item.setVideoPath(cursor.getString(cursor.getColumnIndex("videopath")));
            item.setRating(cursor.getInt(cursor.getColumnIndex("rating")));
            item.setMyRating(cursor.getInt(cursor.getColumnIndex("myrating")));

            item.setAudio(cursor.getInt(cursor.getColumnIndex("audio")) > 0);
            item.setVimeoHdKey(cursor.getString(cursor.getColumnIndex("vimeohd")));
            item.setVimeoMdKey(cursor.getString(cursor.getColumnIndex("vimeomd")));
            item.setSiteRating(cursor.getDouble(cursor.getColumnIndex("siterating")));
            item.setFree(cursor.getInt(cursor.getColumnIndex("isfree")) > 0);


        } catch (Exception ex) {
            item = null;
        }
        return item;
    }

    /**
     * _id and hashsum are always put, and the audio and isfree flags are always written as 1 or 0.
     * The other fields are put only when non-null or above -1. The downloaded, downloading,
     * favourite, videopath, rating and myrating columns that getFromCursor reads are not put here.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", getId());
        cv.put("hashsum", getHash());

        if (getName() != null) {
            cv.put("name", getName());
        }

        if (getDescription() != null) {
            cv.put("fulldescription", getDescription());
        }

        if (getDate() != null) {
            cv.put("date", getDate().getTime());
        }

        if (getImagePath() != null) {
            cv.put("imagelink", getImagePath());
        }

        if (getVideoLink() != null) {
            cv.put("videolink", getVideoLink());
        }

        if (getVisitCount() > -1) {
            cv.put("visitcount", getVisitCount());
        }

        if (getDownloadCount() > -1) {
            cv.put("downloadnum", getDownloadCount());
        }

        if (getAuthorId() > -1) {
            cv.put("authorid", getAuthorId());

        }

        if (getAuthorName() != null) {
            cv.put("authorname", getAuthorName());
        }

        if (getDuration() > -1) {
            cv.put("duration", getDuration());
        }

        if(getPlaylistId() > -1) {
            cv.put("playlistid", getPlaylistId());
        }

        if (isAudio()) {
            cv.put("audio", 1);
        } else {
            cv.put("audio", 0);
        }

        if (vimeoHdKey != null) {
            cv.put("vimeohd", vimeoHdKey);
        }

        if (vimeoMdKey != null) {
            cv.put("vimeomd", vimeoMdKey);
        }

        if (mSiteRating > -1) {
            cv.put("siterating", mSiteRating);
        }

        if (mIsFree) {
            cv.put("isfree", 1);
        } else {
            cv.put("isfree", 0);
        }

        return cv;
    }


    /**
     * Two items are equal when both id and hash match; the hash must be set on this item before
     * comparing.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        MediaItem mediaItem = (MediaItem) o;

        if (mId != mediaItem.mId) return false;
        if (!mHash.equals(mediaItem.mHash)) return false;

        return true;
    }

    /**
     * Mixes the same two fields as equals, folding the 64-bit id into 32 bits by XOR of its two
     * halves.
     */
    @Override
    public int hashCode() {
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + mHash.hashCode();
        return result;
    }

}
