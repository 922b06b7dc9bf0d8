/*
 * Holds one audio item and converts it between three forms: JSON from the server, a database row
 * read through a Cursor, and ContentValues for writing a row. updateFromJson fills the fields from
 * JSON, turning relative image links into absolute ones and reducing duration strings to whole
 * minutes, and both getFromJson overloads build on it. getFromCursor reads the row form back, and
 * getContentValues writes it out. The -1 defaults on several fields mean "not set", and
 * getContentValues leaves those columns out. Two items are equal when both their id and their hash
 * match.
 */
package info.ralvarel.video.service.pojo;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import info.ralvarel.video.DiamondMediaApp;
import info.ralvarel.video.R;
import info.ralvarel.video.service.syncronization.ApiConstants;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Encapsulates data of the audio item.
 */
public class AudioItem {

    private static final String TAG = "AudioItem";
    /**
     * -1 means the id has not been set yet; either updateFromJson or the two-argument getFromJson
     * replaces it.
     */
    private long id = -1;
    private String name;
    private String mDescription;
    /**
     * -1 means unknown; getContentValues never writes this field, so its value comes back only
     * from a cursor that has a visitcount column.
     */
    private long visitCount = -1;
    private Date mDate;
    private String mImagePath;
    private long authorId;
    private String authorName;
    private String hash;

    /**
     * Whole minutes, not milliseconds, because updateFromJson keeps only the part before the first
     * colon; -1 means not set and is left out of the ContentValues.
     */
    private long mDuration = -1;
    private int rating;
    /**
     * -1 means the site rating was never received; getContentValues leaves the siterating column
     * out in that case.
     */
    private double siteRating = -1;
    private int myRating;
    private String anonsLink;
    private String fullLink;
    private boolean paid;

    public AudioItem() {
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public long getVisitCount() {
        return visitCount;
    }

    public void setVisitCount(long visitCount) {
        this.visitCount = visitCount;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getAuthorName() {
        return authorName;
    }

    public void setAuthorName(String authorName) {
        this.authorName = authorName;
    }

    public long getAuthorId() {
        return authorId;
    }

    public void setAuthorId(long authorId) {
        this.authorId = authorId;
    }

    public String getAnonsLink() {
        return anonsLink;
    }

    public void setAnonsLink(String anonsLink) {
        this.anonsLink = anonsLink;
    }

    public String getFullLink() {
        return fullLink;
    }

    public void setFullLink(String fullLink) {
        this.fullLink = fullLink;
    }

    public int getRating() {
        return rating;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }

    public int getMyRating() {
        return myRating;
    }

    public void setMyRating(int myRating) {
        this.myRating = myRating;
    }

    public double getSiteRating() {
        return siteRating;
    }

    public void setSiteRating(double siteRating) {
        this.siteRating = siteRating;
    }

    public long getDuration() {
        return mDuration;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public Date getDate() {
        return mDate;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    public boolean isPaid() {
        return paid;
    }

    public void setPaid(boolean paid) {
        this.paid = paid;
    }

    /**
     * Returns the full link exactly as the server sent it, with no base URI or template added.
     */
    public String getAudioPath() {
        return fullLink;
    }

    /**
     * Puts anonsLink into the format template from ApiConstants through String.format; gives null
     * when no preview link was received.
     */
    public String getAudioPathAnons() {
        if (anonsLink!=null)
            return String.format(ApiConstants.getAudioUri2(DiamondMediaApp.getInstance().getApplicationContext()), anonsLink);
        else
            return null;
    }


    /**
     * A null object gives a null result rather than an exception; any JSONException from
     * updateFromJson, such as a missing "hash", is passed on to the caller.
     */
    public static AudioItem getFromJson(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null)
            return null;
        AudioItem item = new AudioItem();
        item.updateFromJson(jsonObject);
        return item;
    }

    /**
     * The given id replaces any id that updateFromJson read from the JSON.
     */
    public static AudioItem getFromJson(JSONObject jsonObject, Long id) throws JSONException {

        AudioItem item = getFromJson(jsonObject);
        item.setId(id);
        return item;
    }


    /**
     * The duration is in minutes, is turned into milliseconds and back, and then printed as
     * zero-padded minutes with ":00" after it, so 7 gives "07:00".
     */
    public String getDurationInTimeFormat() {
        String formatedTime = String.format("%02d:00",
                TimeUnit.MILLISECONDS.toMinutes(this.getDuration() * 60000));
        return formatedTime;
    }

    public void updateFromJson(JSONObject jsonObject) throws JSONException {


        // Read with getString, so an object without "hash" throws before any other field is set.
        setHash(jsonObject.getString("hash"));

        if (!jsonObject.isNull("id"))
            setId(jsonObject.getInt("id"));
        if (!jsonObject.isNull("name"))
            setName(jsonObject.getString("name"));
        if (!jsonObject.isNull("shortText"))
            setDescription(jsonObject.getString("shortText"));
        // Checked after "shortText", so when both keys are present the longer "text" is the
        // description that remains.
        if (!jsonObject.isNull("text"))
            setDescription(jsonObject.getString("text"));

        if (!jsonObject.isNull("imageLink")) {
            String link = jsonObject.getString("imageLink");
            // Links that start with "http" and are longer than five characters are kept as they
            // are; any other link is put after the image base URI, so "a/b.jpg" becomes that base
            // followed by "a/b.jpg".
            if (link.length() > 5 && link.substring(0, 4).equals("http"))
                setImagePath(link);
            else
                setImagePath(ApiConstants.getImageUri(DiamondMediaApp.getInstance().getApplicationContext()) + jsonObject.getString("imageLink"));
        }
        if (!jsonObject.isNull("authorId"))
            setAuthorId(jsonObject.optLong("authorId", -1));
        if (!jsonObject.isNull("authorName")) {
            String name = jsonObject.getString("authorName");
            // An empty author name is replaced by the app's default author name string resource,
            // so the author name is never left blank.
            if (TextUtils.isEmpty(name))
                setAuthorName(DiamondMediaApp.getInstance().getString(R.string.default_author_name));
            else
                setAuthorName(name);
        }
        if (!jsonObject.isNull("duration")) {
            String duration = jsonObject.getString("duration");
            String minDur = duration;
            // "12:30" keeps "12", so seconds are dropped; ":" splits into an empty array, which
            // gives "0".
            if (duration.contains(":")) {
                String[] durationarr = duration.split(":");
                if (durationarr.length > 0)
                    minDur = durationarr[0];
                else
                    minDur = "0";
            }
            // A part that is not a number, such as "abc", sets the duration to 0 instead of making
            // the whole parse fail.
            try {
                long durationNum = Long.valueOf(minDur);
                setDuration(durationNum);
            } catch (Exception e) {
                setDuration(0);
            }
        }
        if (!jsonObject.isNull("date")) {
            long dateSec = jsonObject.getLong("date");
            // The server sends seconds and Calendar needs milliseconds, so 1500000000 becomes
            // 1500000000000.
            long timeSec = dateSec * 1000;
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeSec);
            Date date = calendar.getTime();
            setDate(date);
        }
        if (!jsonObject.isNull("rating")) {
            setRating(jsonObject.getInt("rating"));
        }

        if (!jsonObject.isNull("audioLink")) {
            String link = jsonObject.getString("audioLink");
            setFullLink(link);
        }
        if (!jsonObject.isNull("descAudioLink")) {
            String link = jsonObject.getString("descAudioLink");
            setAnonsLink(link);
        }

        // "visitsCount" comes before "visits"; the second key is read only when the first is
        // absent or null.
        if (!jsonObject.isNull("visitsCount"))
            setVisitCount(jsonObject.getLong("visitsCount"));
        else if (!jsonObject.isNull("visits"))
            setVisitCount(jsonObject.getLong("visits"));


        if (!jsonObject.isNull("siteRating"))
            setSiteRating(jsonObject.getDouble("siteRating"));

        if (!jsonObject.isNull("paid")) {
            int paid = jsonObject.getInt("paid");
            // Any positive number counts as paid, and zero or a negative number counts as not
            // paid.
            if (paid > 0)
                setPaid(true);
            else
                setPaid(false);
        }
    }


    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        // The id and the hash are always put in the map, even when they hold -1 or null; the other
        // fields below are put in only when they are set.
        cv.put("_id", getId());
        cv.put("hashsum", getHash());

        if (getName() != null)
            cv.put("name", getName());
        if (getDescription() != null)
            cv.put("fulldescription", getDescription());
        if (getDate() != null)
            cv.put("date", getDate().getTime());
        if (getImagePath() != null)
            cv.put("imagelink", getImagePath());
        // The default author id of 0 passes this check, so it is written unless updateFromJson
        // stored -1.
        if (getAuthorId() > -1)
            cv.put("authorid", getAuthorId());
        if (getAuthorName() != null)
            cv.put("authorname", getAuthorName());
        if (getDuration() > -1)
            cv.put("duration", getDuration());
        if (siteRating > -1)
            cv.put("siterating", siteRating);
        // The paid flag is always stored, as 1 or 0, because a boolean has no unset state.
        if (isPaid()) {
            cv.put("ispaid", 1);
        } else {
            cv.put("ispaid", 0);
        }
        if (getAnonsLink() != null)
            cv.put("linkanons", getAnonsLink());
        if (getFullLink() != null)
            cv.put("link", getFullLink());


        return cv;
    }

    /**
     * If reading any column throws an exception, the method gives null instead of an item that is
     * only partly filled.
     */
    public static AudioItem getFromCursor(Cursor cursor) {
        AudioItem item = null;
        try {
            item = new AudioItem();
            item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
            item.setName(cursor.getString(cursor.getColumnIndex("name")));
            item.setDescription(cursor.getString(cursor.getColumnIndex("fulldescription")));

            long dateL = cursor.getLong(cursor.getColumnIndex("date"));

            item.setVisitCount(cursor.getLong(cursor.getColumnIndex("visitcount")));
            // The stored date is in milliseconds, because getContentValues writes Date.getTime();
            // no conversion from seconds is needed here.
            item.setDate(new Date(dateL));
            item.setImagePath(cursor.getString(cursor.getColumnIndex("imagelink")));
            item.setAuthorId(cursor.getLong(cursor.getColumnIndex("authorid")));
            item.setAuthorName(cursor.getString(cursor.getColumnIndex("authorname")));
            item.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
            item.setHash(cursor.getString(cursor.getColumnIndex("hashsum")));
            item.setRating(cursor.getInt(cursor.getColumnIndex("rating")));
            item.setMyRating(cursor.getInt(cursor.getColumnIndex("myrating")));
            item.setSiteRating(cursor.getDouble(cursor.getColumnIndex("siterating")));
            item.setFullLink(cursor.getString(cursor.getColumnIndex("link")));
            item.setAnonsLink(cursor.getString(cursor.getColumnIndex("linkanons")));
            int paidInt = cursor.getInt(cursor.getColumnIndex("ispaid"));
            if (paidInt > 0)
                item.setPaid(true);
            else
                item.setPaid(false);
        } catch (Exception e) {
            item = null;
        }
        return item;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AudioItem audioItem = (AudioItem) o;

        // Equality uses only id and hash, the same two fields that hashCode combines, so equal
        // items always have equal hash codes.
        if (id != audioItem.id) return false;
        if (!hash.equals(audioItem.hash)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high half into its low half, the usual
        // way to hash a long.
        int result = (int) (id ^ (id >>> 32));
        result = 31 * result + hash.hashCode();
        return result;
    }
}
