/*
 * Pairs a media item id with one tag name and turns the pair into ContentValues with mediaid and
 * tagname columns. Equality and hashing use both fields and compare null tags without failing, so
 * duplicate pairs collapse into one entry in hash-based collections.
 */
package info.ralvarel.video.service.pojo;

import android.content.ContentValues;

/**
 * Represents video|audio tags.
 */
public class Tag {
    private long mediaId;
    private String tag;

    public Tag(long mediaId, String tag) {
        this.mediaId = mediaId;
        this.tag = tag;
    }

    public long getMediaId() {
        return mediaId;
    }

    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tag tag1 = (Tag) o;

        if (mediaId != tag1.mediaId) return false;
        if (tag != null ? !tag.equals(tag1.tag) : tag1.tag != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = (int) (mediaId ^ (mediaId >>> 32));
        result = 31 * result + (tag != null ? tag.hashCode() : 0);
        return result;
    }

    /**
     * Only the two pair fields are written; no row id is put.
     */
    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("mediaid", getMediaId());
        cv.put("tagname", getTag());
        return cv;
    }
}
