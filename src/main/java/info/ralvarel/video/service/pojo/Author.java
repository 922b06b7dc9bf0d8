/*
 * Holds an author's id, name, description and two image links, and converts them from server JSON,
 * from a Cursor row, and into ContentValues. Both getFromJson and getFromCursor give null instead
 * of throwing when the input cannot be read. Two authors are equal when their id and their name
 * match.
 */
package info.ralvarel.video.service.pojo;

import android.content.ContentValues;
import android.database.Cursor;

import info.ralvarel.video.DiamondMediaApp;
import info.ralvarel.video.service.syncronization.ApiConstants;

import org.json.JSONException;
import org.json.JSONObject;

public class Author {
    private long mId;
    private String mName;
    private String mImagePath;
    private String mImagePathList;
    private String mDescription;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }


    public String getImagePath() {
        return mImagePath;
    }

    public void setImagePath(String imagePath) {
        mImagePath = imagePath;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }


    public String getImagePathList() {
        return mImagePathList;
    }

    public void setImagePathList(String imagePathList) {
        mImagePathList = imagePathList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Author author = (Author) o;

        // Uses the same two fields as hashCode, so equal authors always have equal hash codes.
        return mId == author.mId && mName.equals(author.mName);

    }

    @Override
    public int hashCode() {
        int result = (int) (mId ^ (mId >>> 32));
        result = 31 * result + mName.hashCode();
        return result;
    }

    /**
     * The keys "id", "name" and "shortText" must be present; if any is missing, the JSONException
     * is caught, logged, and the method returns null. "imageT" and "imageL" are optional.
     */
    public static Author getFromJson(JSONObject jsonObject) {
        if (jsonObject == null)
            return null;
        Author author = new Author();
        try {

            int id = jsonObject.getInt("id");
            String name = jsonObject.getString("name");
            String shortText = jsonObject.getString("shortText");
            if(!jsonObject.isNull("imageT")) {
                String link = jsonObject.getString("imageT");
                // The rule for absolute links matches AudioItem: a link starting with "http" and
                // longer than five characters is kept as it is, and any other link is put after
                // the image base URI.
                if (link.length() > 5 && link.substring(0, 4).equals("http"))
                    author.setImagePath(link);
                else
                    author.setImagePath(ApiConstants.getImageUri(DiamondMediaApp.
                            getInstance().getApplicationContext()) + link);
            }
            if(!jsonObject.isNull("imageL")) {
                String link = jsonObject.getString("imageL");
                // "imageL" fills the second image path; it is resolved to a full link the same way
                // as "imageT".
                if (link.length() > 5 && link.substring(0, 4).equals("http"))
                    author.setImagePathList(link);
                else
                    author.setImagePathList(ApiConstants.getImageUri(DiamondMediaApp.
                            getInstance().getApplicationContext()) + link);
            }

            // The fields are set only after every required key has been read, so a failed read
            // leaves no partly filled author behind.
            author.setId(id);
            author.setName(name);
            author.setDescription(shortText);
            return author;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Any exception while reading the columns makes the method return null.
     */
    public static Author getFromCursor(Cursor cursor) {
        Author authorInfo = null;
        try {
            authorInfo = new Author();
            authorInfo.setId
                    (cursor.getLong(cursor.getColumnIndex("_id")));
            authorInfo.setName(cursor.getString(cursor.getColumnIndex("name")));
            authorInfo.setDescription(cursor.getString(cursor.getColumnIndex("description")));
            authorInfo.setImagePath(cursor.getString(cursor.getColumnIndex("imagelink")));
            authorInfo.setImagePathList(cursor.getString(cursor.getColumnIndex("imagelinkList")));
        } catch (Exception e) {
            authorInfo = null;
        }
      return authorInfo;
    }


    /**
     * Unlike AudioItem, every column is put in the map, null values included.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("_id", getId());
        cv.put("name", getName());
        cv.put("description", getDescription());
        cv.put("imagelink", getImagePath());
        cv.put("imagelinkList", getImagePathList());

        return cv;
    }


}
