/*
 * Exposes an SQLite database of media, authors, playlists, tags and audio rows to other components
 * through Android's content-provider interface. A static URI matcher turns each request URI into
 * an integer code, and query, insert, bulkInsert, delete, update and getType each switch on that
 * code to pick a table or a hand-written SQL statement. Plain table reads go through
 * getSelectCursor, while author counts, playlist counts, similar media and total size run raw
 * joined or aggregate SQL. Every data method first takes the database from the inner DBHelper,
 * which builds and migrates the schema from SQL kept in MediaProviderMetaData. Successful writes
 * notify the content resolver on the request URI, so cursors registered for that data can
 * re-query.
 */
package info.ralvarel.video.data;

import android.accounts.Account;
import android.accounts.OnAccountsUpdateListener;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

/**
 * All public entry points match the URI first: an unmatched URI makes query, bulkInsert, insert,
 * delete and update throw IllegalArgumentException, while getType returns null for it.
 */
public class MediaContentProvider extends ContentProvider implements
        OnAccountsUpdateListener {

    /**
     * Created in onCreate and used by every data method to obtain the database.
     */
    DBHelper dbHelper;
    /**
     * Reassigned from the helper at the start of every branch that touches data, so no method
     * depends on the value an earlier call left here.
     */
    SQLiteDatabase db;
    /**
     * Built once in the static block and shared by all methods; only the URIs registered there
     * produce a code other than NO_MATCH.
     */
    private static final UriMatcher uriMatcher;

    static {
        // NO_MATCH is the code for the root and for any URI not added below, and it falls into the
        // default case of each switch.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(MediaProviderMetaData.AUTHORITY,
                MediaProviderMetaData.MEDIA_PATH, MediaProviderMetaData.URI_MEDIA);
        // The "#" wildcard matches only a numeric path segment, so under every *_ID code
        // getLastPathSegment returns digits, and that digit string is what the item branches
        // append to their selections.
        uriMatcher.addURI(MediaProviderMetaData.AUTHORITY,
                MediaProviderMetaData.MEDIA_PATH + "/#", MediaProviderMetaData.URI_MEDIA_ID);
        uriMatcher.addURI(MediaProviderMetaData.AUTHORITY,
                MediaProviderMetaData.AUTHORS_PATH, MediaProviderMetaData.URI_AUTHORS);
        uriMatcher.addURI(MediaProviderMetaData.AUTHORITY,
                MediaProviderMetaData.AUTHORS_PATH + "/#", MediaProviderMetaData.URI_AUTHORS_ID);
        uriMatcher.addURI(MediaProviderMetaData.AUTHORITY,
                MediaProviderMetaData.PLAYLISTS_PATH, MediaProviderMetaData.URI_PLAYLISTS);
        uriMatcher.addURI(MediaProviderMetaData.AUTHORITY,
                MediaProviderMetaData.PLAYLISTS_PATH + "/#", MediaProviderMetaData.URI_PLAYLISTS_ID);
        uriMatcher.addURI(MediaProviderMetaData.AUTHORITY,
                MediaProviderMetaData.TAGS_PATH, MediaProviderMetaData.URI_TAGS);
        uriMatcher.addURI(MediaProviderMetaData.AUTHORITY,
                MediaProviderMetaData.TAGS_PATH + "/#", MediaProviderMetaData.URI_TAGS_ID);
        // Similar media is registered only with an id, so the bare similar-media path matches
        // nothing and is rejected.
        uriMatcher.addURI(MediaProviderMetaData.AUTHORITY,
                MediaProviderMetaData.SIMILAR_MEDIA_PATH + "/#", MediaProviderMetaData.URI_SIMILAR_MEDIA);
        // Total size has only the collection form, with no id variant.
        uriMatcher.addURI(MediaProviderMetaData.AUTHORITY,
                MediaProviderMetaData.TOTAL_SIZE_PATH, MediaProviderMetaData.URI_TOTAL_SIZE);

        uriMatcher.addURI(MediaProviderMetaData.AUTHORITY,
                MediaProviderMetaData.AUDIO_PATH, MediaProviderMetaData.URI_AUDIO);
        uriMatcher.addURI(MediaProviderMetaData.AUTHORITY,
                MediaProviderMetaData.AUDIO_PATH + "/#", MediaProviderMetaData.URI_AUDIO_ID);
    }

    @Override
    public boolean onCreate() {
        // Building the helper does not open the database file; SQLiteOpenHelper opens, creates or
        // upgrades it on the first getWritableDatabase call, so schema errors surface at the first
        // request rather than here.
        dbHelper = new DBHelper(getContext());
        return true;
    }

    @Override
    public void onAccountsUpdated(Account[] accounts) {

    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        String orderBy;
        String id;
        String sql;
        switch (uriMatcher.match(uri)) {
            case MediaProviderMetaData.URI_MEDIA:
                // With no caller ordering, newest rows come first; TextUtils.isEmpty treats null
                // and "" alike, so an empty sortOrder also gets this default.
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = MediaProviderMetaData.TABLE_MEDIA_DATE
                            + " DESC";
                else
                    orderBy = sortOrder;
                cursor = this.getSelectCursor(MediaProviderMetaData.MEDIA_URI,
                        MediaProviderMetaData.TABLE_MEDIA, projection, selection,
                        selectionArgs, orderBy);
                break;
            case MediaProviderMetaData.URI_MEDIA_ID:
                // The id is added to any caller selection with AND, so a selection such as "title
                // = ?" on .../7 becomes "title = ? AND <id column> = 7", and selectionArgs still
                // bind only the caller's placeholders.
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    selection = MediaProviderMetaData.TABLE_MEDIA_ID + " = " + id;
                else
                    selection = selection + " AND " + MediaProviderMetaData.TABLE_MEDIA_ID
                            + " = " + id;
                // Unlike the collection case, no default ordering is applied to a single-item
                // query; the caller's sortOrder goes through as given, including null.
                cursor = this.getSelectCursor(MediaProviderMetaData.MEDIA_URI,
                        MediaProviderMetaData.TABLE_MEDIA, projection, selection,
                        selectionArgs, sortOrder);
                break;
            case MediaProviderMetaData.URI_AUTHORS:
                if (TextUtils.isEmpty(sortOrder))
                    ;
                // authors with the number of their media items
                sql = "select authors._id, authors.name, authors.description, "
                        + "authors.imagelink, authors.imagelinkList, "
                        + "count(media._id) as mediacount from authors "
                        + "left join media on media.authorid = authors._id group by "
                        + "authors._id, authors.name, authors.description, "
                        + "authors.imagelink, authors.imagelinkList "
                        + "order by authors.name asc; ";
                // The raw query ignores the caller's projection, selection, selectionArgs and
                // sortOrder; columns are fixed and rows are always ordered by author name. The
                // left join keeps authors with no media, and count(media._id) skips the NULLs from
                // the unmatched side, so such authors report a mediacount of 0.
                db = dbHelper.getWritableDatabase();
                cursor = db.rawQuery(sql, null);
                // The cursor observes the request URI itself, so only notifications that reach
                // this URI make it re-query.
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case MediaProviderMetaData.URI_AUTHORS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    selection = MediaProviderMetaData.TABLE_AUTHORS_ID + " = " + id;
                else
                    selection = selection + " AND " + MediaProviderMetaData.TABLE_AUTHORS_ID
                            + " = " + id;
                // Single authors go through the plain table path, so they come back without the
                // mediacount column that the collection query adds.
                cursor = this.getSelectCursor(MediaProviderMetaData.AUTHORS_URI,
                        MediaProviderMetaData.TABLE_AUTHORS, projection, selection,
                        selectionArgs, sortOrder);
                break;
            case MediaProviderMetaData.URI_PLAYLISTS:
                // playlists with the number of their videos
                sql = "select playlists._id, playlists.name, "
                        + "count(media.playlistid) as videocount from playlists "
                        + "inner join media on media.playlistid = playlists._id "
                        + "group by playlists._id, playlists.name; ";
                // The inner join drops playlists that own no media row, so every playlist returned
                // has a videocount of at least 1. Caller projection, selection and ordering are
                // ignored.
                db = dbHelper.getWritableDatabase();
                cursor = db.rawQuery(sql, null);
                cursor.setNotificationUri(getContext().getContentResolver(), uri);
                break;
            case MediaProviderMetaData.URI_PLAYLISTS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    selection = MediaProviderMetaData.TABLE_PLAYLISTS_ID + " = " + id;
                else
                    selection = selection + " AND " + MediaProviderMetaData.TABLE_PLAYLISTS_ID
                            + " = " + id;
                cursor = this.getSelectCursor(MediaProviderMetaData.PLAYLISTS_URI,
                        MediaProviderMetaData.TABLE_PLAYLISTS, projection, selection,
                        selectionArgs, sortOrder);
                break;
            case MediaProviderMetaData.URI_SIMILAR_MEDIA:
                // other media sharing at least one tag with the given media
                id = uri.getLastPathSegment();
                db = dbHelper.getWritableDatabase();
                // This tag lookup is not run on its own; it is embedded below as the subquery that
                // lists the tag names of the given media.
                sql = "select tagname from tags where mediaid = ?";
                StringBuilder builder = new StringBuilder();
                // A null projection selects every media column; otherwise each caller column is
                // quoted and prefixed with the m alias, so {"_id", "title"} builds m."_id",
                // m."title", and the tags columns never reach the result.
                if (projection == null)
                    builder.append("m.*, ");
                else
                    for (String column : projection) {
                        builder.append("m." + quoteIdentifier(column) + ", ");
                    }
                String pr = builder.toString();
                // Drops the trailing ", " left by the loop, so "m.\"_id\", m.\"name\", " becomes
                // "m.\"_id\", m.\"name\"". A null projection asks for all columns, "m.*", and an
                // empty one makes this substring call throw.
                pr = pr.substring(0, pr.length() - 2);
                // DISTINCT collapses the extra rows from the join: if the source media has tags a
                // and b and media 9 carries both, the join yields media 9 twice and DISTINCT keeps
                // one. It compares only the selected columns, so two different media with equal
                // values in a narrow projection also merge into one row.
                sql = "select distinct "
                        + pr
                        + " from media as m inner join tags as t on m._id = t.mediaid"
                        + " where t.tagname in ( "
                        + sql
                        + ") and m._id <> ?"
                        + ";";
                // The two bind values map in order to the subquery's mediaid and to the m._id
                // exclusion, so the source media never lists itself. Caller selection and
                // sortOrder are ignored, and no notification URI is set, so this cursor is not
                // told of later changes.
                cursor = db.rawQuery(sql, new String[]{id, id});
                break;
            case MediaProviderMetaData.URI_TOTAL_SIZE:
                db = dbHelper.getWritableDatabase();
                // Returns a single row with the column sizesum. SQLite's sum over zero rows is
                // NULL, so an empty media table yields a null value rather than 0. No notification
                // URI is set on this cursor either.
                sql = "select sum(datasize)  as sizesum from media";

                cursor = db.rawQuery(sql, null);
                break;

            case MediaProviderMetaData.URI_AUDIO:
                // Audio mirrors media: collection reads default to newest first by the audio date
                // column.
                if (TextUtils.isEmpty(sortOrder))
                    orderBy = MediaProviderMetaData.TABLE_AUDIO_DATE
                            + " DESC";
                else
                    orderBy = sortOrder;
                cursor = this.getSelectCursor(MediaProviderMetaData.AUDIO_URI,
                        MediaProviderMetaData.TABLE_AUDIO, projection, selection,
                        selectionArgs, orderBy);
                break;
            case MediaProviderMetaData.URI_AUDIO_ID:
                // As for media, the numeric id is ANDed onto any caller selection.
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    selection = MediaProviderMetaData.TABLE_AUDIO_ID + " = " + id;
                else
                    selection = selection + " AND " + MediaProviderMetaData.TABLE_AUDIO_ID
                            + " = " + id;
                cursor = this.getSelectCursor(MediaProviderMetaData.AUDIO_URI,
                        MediaProviderMetaData.TABLE_AUDIO, projection, selection,
                        selectionArgs, sortOrder);
                break;
            default:
                // There is no read case for the tag URIs, so querying tags or a tag id lands here
                // and throws even though insert, bulkInsert and delete accept those URIs.
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        return cursor;
    }

    /**
     * Wraps a column name in double quotes and doubles any quote inside it, so the name stays one
     * identifier in the built SQL: a"b becomes "a""b".
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Shared read path for single-table queries, with no GROUP BY or HAVING. The notification URI
     * is the collection URI passed in, not the request URI, so collection and item queries on one
     * table register the same URI.
     */
    private Cursor getSelectCursor(Uri uri, String table, String[] projection,
                                   String selection, String[] selectionArgs, String sortOrder) {
        db = dbHelper.getWritableDatabase();
        Cursor cursor = db.query(table, projection, selection, selectionArgs,
                null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String contentType = null;
        // No default branch: an unmatched URI leaves contentType null, which is what is returned.
        // Tag and similar-media types are listed here even though query serves no tag URIs.
        switch (uriMatcher.match(uri)) {
            case MediaProviderMetaData.URI_MEDIA:
                contentType = MediaProviderMetaData.MEDIA_CONTENT_TYPE;
                break;
            case MediaProviderMetaData.URI_MEDIA_ID:
                contentType = MediaProviderMetaData.MEDIA_CONTENT_ITEM_TYPE;
                break;
            case MediaProviderMetaData.URI_AUTHORS:
                contentType = MediaProviderMetaData.AUTHORS_CONTENT_TYPE;
                break;
            case MediaProviderMetaData.URI_AUTHORS_ID:
                contentType = MediaProviderMetaData.AUTHORS_CONTENT_ITEM_TYPE;
                break;
            case MediaProviderMetaData.URI_PLAYLISTS:
                contentType = MediaProviderMetaData.PLAYLISTS_CONTENT_TYPE;
                break;
            case MediaProviderMetaData.URI_PLAYLISTS_ID:
                contentType = MediaProviderMetaData.PLAYLISTS_CONTENT_ITEM_TYPE;
                break;
            case MediaProviderMetaData.URI_SIMILAR_MEDIA:
                contentType = MediaProviderMetaData.SIMILARMEDIA_CONTENT_TYPE;
                break;
            case MediaProviderMetaData.URI_TAGS:
                contentType = MediaProviderMetaData.TAGS_CONTENT_TYPE;
                break;
            case MediaProviderMetaData.URI_TAGS_ID:
                contentType = MediaProviderMetaData.TAGS_CONTENT_ITEM_TYPE;
                break;
            case MediaProviderMetaData.URI_TOTAL_SIZE:
                contentType = MediaProviderMetaData.TOTAL_SIZE_CONTENT_TYPE;
                break;

            case MediaProviderMetaData.URI_AUDIO:
                contentType = MediaProviderMetaData.AUDIO_CONTENT_TYPE;
                break;
            case MediaProviderMetaData.URI_AUDIO_ID:
                contentType = MediaProviderMetaData.AUDIO_CONTENT_ITEM_TYPE;
                break;
        }
        return contentType;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        // Each call runs in one transaction, so a batch lands together; if any statement throws,
        // setTransactionSuccessful is skipped, endTransaction in the finally block rolls back the
        // whole batch, and the exception propagates with no notification.
        switch (uriMatcher.match(uri)) {
            case MediaProviderMetaData.URI_MEDIA:
                db = dbHelper.getWritableDatabase();
                // An empty values array commits an empty transaction, still sends a change
                // notification and returns 0.
                db.beginTransaction();
                try {
                    for (ContentValues cv : values) {
                        // SQLiteDatabase.insert reports a constraint failure by returning -1
                        // instead of throwing, so a rejected media row is skipped while the rest
                        // of the batch still commits.
                        db.insert(MediaProviderMetaData.TABLE_MEDIA, null, cv);
                    }
                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }
                // The notification comes after endTransaction, so observers that re-query see the
                // committed rows.
                getContext().getContentResolver().notifyChange(uri, null);
                // The count is the number of values passed in, not the rows actually written:
                // three values with one rejected still return 3.
                return values.length;
            case MediaProviderMetaData.URI_AUTHORS:
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    for (ContentValues cv : values) {
                        // With CONFLICT_REPLACE, a row that clashes on a unique key replaces the
                        // stored row instead of being dropped, so resending an author overwrites
                        // it.
                        db.insertWithOnConflict(MediaProviderMetaData.TABLE_AUTHORS,
                                null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                return values.length;

            case MediaProviderMetaData.URI_PLAYLISTS:
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    for (ContentValues cv : values) {
                        // Playlists use the same replace rule as authors.
                        db.insertWithOnConflict(MediaProviderMetaData.TABLE_PLAYLISTS, null,
                                cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                return values.length;

            case MediaProviderMetaData.URI_TAGS:
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    for (ContentValues cv : values) {
                        // Tags also replace on conflict, matching the single-row insert for tags
                        // below.
                        db.insertWithOnConflict(MediaProviderMetaData.TABLE_TAGS, null, cv,
                                SQLiteDatabase.CONFLICT_REPLACE);
                    }
                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                return values.length;

            case MediaProviderMetaData.URI_AUDIO:
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                try {
                    for (ContentValues cv : values) {
                        // Audio uses plain insert like media, so conflicting rows are skipped
                        // rather than replaced.
                        db.insert(MediaProviderMetaData.TABLE_AUDIO, null, cv);
                    }
                    db.setTransactionSuccessful();

                } finally {
                    db.endTransaction();
                }
                getContext().getContentResolver().notifyChange(uri, null);
                return values.length;
            default:
                // Item URIs, similar media and total size cannot take a bulk insert.
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Stays null when the branch throws, so a caller cannot tell a failed insert apart by
        // exception; errors are caught and reported only as a null result.
        Uri resultUri = null;
        long rowID;
        switch (uriMatcher.match(uri)) {
            case MediaProviderMetaData.URI_MEDIA:
                db = dbHelper.getWritableDatabase();
                try {
                    // On a constraint failure insert returns -1 without throwing, so the returned
                    // URI becomes the media collection URI with /-1 appended and the notification
                    // is still sent.
                    rowID = db
                            .insert(MediaProviderMetaData.TABLE_MEDIA, null, values);
                    resultUri = ContentUris.withAppendedId(
                            MediaProviderMetaData.MEDIA_URI, rowID);
                    // The notification is sent on the request URI, after the row is written.
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {

                }
                break;
            case MediaProviderMetaData.URI_AUTHORS:
                db = dbHelper.getWritableDatabase();
                try {
                    // Authors use a plain insert here, unlike bulkInsert, so a row that clashes on
                    // a unique key yields -1 instead of replacing the stored author.
                    rowID = db.insert(MediaProviderMetaData.TABLE_AUTHORS,
                            null, values);
                    resultUri = ContentUris.withAppendedId(
                            MediaProviderMetaData.AUTHORS_URI, rowID);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {

                }
                break;
            case MediaProviderMetaData.URI_PLAYLISTS:
                db = dbHelper.getWritableDatabase();
                try {
                    rowID = db.insert(MediaProviderMetaData.TABLE_PLAYLISTS, null,
                            values);
                    resultUri = ContentUris.withAppendedId(
                            MediaProviderMetaData.PLAYLISTS_URI, rowID);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {

                }
                break;
            case MediaProviderMetaData.URI_TAGS:
                db = dbHelper.getWritableDatabase();
                try {
                    // Tags replace on conflict, so the returned id is that of the newly written
                    // row.
                    rowID = db.insertWithOnConflict(MediaProviderMetaData.TABLE_TAGS, null,
                            values, SQLiteDatabase.CONFLICT_REPLACE);
                    resultUri = ContentUris.withAppendedId(
                            MediaProviderMetaData.TAGS_URI, rowID);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {

                }
                break;

            case MediaProviderMetaData.URI_AUDIO:
                db = dbHelper.getWritableDatabase();
                try {
                    // Audio rows follow the same path as media, including the /-1 result on a
                    // rejected row.
                    rowID = db.insert(MediaProviderMetaData.TABLE_AUDIO,
                            null, values);
                    resultUri = ContentUris.withAppendedId(
                            MediaProviderMetaData.AUDIO_URI, rowID);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {

                }
                break;
            default:
                // Item and read-only URIs cannot be inserted.
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        return resultUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Stays 0 when the delete throws, since each branch catches the exception and falls
        // through to return it.
        int cnt = 0;
        String id;

        switch (uriMatcher.match(uri)) {
            case MediaProviderMetaData.URI_MEDIA:
                db = dbHelper.getWritableDatabase();
                try {
                    // A null selection makes SQLiteDatabase.delete remove every row of the table
                    // and report how many went.
                    cnt = db.delete(MediaProviderMetaData.TABLE_MEDIA, selection,
                            selectionArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {

                }

                break;
            case MediaProviderMetaData.URI_MEDIA_ID:
                // The numeric id is ANDed onto any caller selection, so a caller filter can only
                // narrow the single row.
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    selection = MediaProviderMetaData.TABLE_MEDIA_ID + " = " + id;
                else
                    selection = selection + " AND " + MediaProviderMetaData.TABLE_MEDIA_ID
                            + " = " + id;
                db = dbHelper.getWritableDatabase();
                try {
                    cnt = db.delete(MediaProviderMetaData.TABLE_MEDIA, selection,
                            selectionArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {

                }
                break;
            case MediaProviderMetaData.URI_AUTHORS:
                db = dbHelper.getWritableDatabase();
                // Both author branches catch only SQLiteException, so any other runtime exception
                // from here propagates, whereas most other branches catch Exception.
                try {
                    cnt = db.delete(MediaProviderMetaData.TABLE_AUTHORS, selection,
                            selectionArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (SQLiteException e) {

                }
                break;

            case MediaProviderMetaData.URI_AUTHORS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    selection = MediaProviderMetaData.TABLE_AUTHORS_ID + " = " + id;
                else
                    selection = selection + " AND " + MediaProviderMetaData.TABLE_AUTHORS_ID
                            + " = " + id;
                db = dbHelper.getWritableDatabase();
                try {
                    cnt = db.delete(MediaProviderMetaData.TABLE_AUTHORS, selection,
                            selectionArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (SQLiteException e) {

                }
                break;

            case MediaProviderMetaData.URI_PLAYLISTS:
                db = dbHelper.getWritableDatabase();
                try {
                    cnt = db.delete(MediaProviderMetaData.TABLE_PLAYLISTS, selection,
                            selectionArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {

                }
                break;

            case MediaProviderMetaData.URI_PLAYLISTS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    selection = MediaProviderMetaData.TABLE_PLAYLISTS_ID + " = " + id;
                else
                    selection = selection + " AND " + MediaProviderMetaData.TABLE_PLAYLISTS_ID
                            + " = " + id;
                db = dbHelper.getWritableDatabase();
                try {
                    cnt = db.delete(MediaProviderMetaData.TABLE_PLAYLISTS, selection,
                            selectionArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {

                }
                break;

            case MediaProviderMetaData.URI_TAGS:
                db = dbHelper.getWritableDatabase();
                try {
                    cnt = db.delete(MediaProviderMetaData.TABLE_TAGS, selection,
                            selectionArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {

                }
                break;

            case MediaProviderMetaData.URI_TAGS_ID:
                id = uri.getLastPathSegment();
                // The id is compared with the tags' media-id column, not a tag row id, so deleting
                // .../7 removes every tag attached to media 7.
                if (TextUtils.isEmpty(selection))
                    selection = MediaProviderMetaData.TABLE_TAGS_MEDIA_ID + " = " + id;
                else
                    selection = selection + " AND " + MediaProviderMetaData.TABLE_TAGS_MEDIA_ID
                            + " = " + id;
                db = dbHelper.getWritableDatabase();
                try {
                    cnt = db.delete(MediaProviderMetaData.TABLE_TAGS, selection,
                            selectionArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {

                }
                break;
            case MediaProviderMetaData.URI_AUDIO:
                db = dbHelper.getWritableDatabase();
                try {
                    // Audio deletes follow the media rules: a null selection clears the table.
                    cnt = db.delete(MediaProviderMetaData.TABLE_AUDIO, selection,
                            selectionArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {

                }
                break;
            case MediaProviderMetaData.URI_AUDIO_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    selection = MediaProviderMetaData.TABLE_AUDIO_ID + " = " + id;
                else
                    selection = selection + " AND " + MediaProviderMetaData.TABLE_AUDIO_ID
                            + " = " + id;
                db = dbHelper.getWritableDatabase();
                try {
                    cnt = db.delete(MediaProviderMetaData.TABLE_AUDIO, selection,
                            selectionArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {

                }
                break;
            default:
                // Similar media and total size are read-only and are rejected here.
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }

        return cnt;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        String id;
        // Returned unchanged by the collection cases and by any branch whose update throws.
        int cnt = 0;
        switch (uriMatcher.match(uri)) {

            // Collection updates on media return 0 without touching the database or notifying; the
            // same holds for the authors, playlists and audio collection cases below.
            case MediaProviderMetaData.URI_MEDIA:

                break;
            case MediaProviderMetaData.URI_MEDIA_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    selection = MediaProviderMetaData.TABLE_MEDIA_ID + " = " + id;
                else
                    selection = selection + " AND " + MediaProviderMetaData.TABLE_MEDIA_ID
                            + " = " + id;
                db = dbHelper.getWritableDatabase();
                try {
                    // Only columns present in values are written, and only on rows that match both
                    // the caller selection and the id.
                    cnt = db.update(MediaProviderMetaData.TABLE_MEDIA, values,
                            selection, selectionArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {

                }
                break;
            case MediaProviderMetaData.URI_AUTHORS:

                break;
            case MediaProviderMetaData.URI_AUTHORS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    selection = MediaProviderMetaData.TABLE_AUTHORS_ID + " = " + id;
                else
                    selection = selection + " AND " + MediaProviderMetaData.TABLE_AUTHORS_ID
                            + " = " + id;
                db = dbHelper.getWritableDatabase();
                try {
                    // Authors are updated in place by id, with any caller selection ANDed in.
                    cnt = db.update(MediaProviderMetaData.TABLE_AUTHORS, values,
                            selection, selectionArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {

                }
                break;

            case MediaProviderMetaData.URI_PLAYLISTS:

                break;

            case MediaProviderMetaData.URI_PLAYLISTS_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    selection = MediaProviderMetaData.TABLE_PLAYLISTS_ID + " = " + id;
                else
                    selection = selection + " AND " + MediaProviderMetaData.TABLE_PLAYLISTS_ID
                            + " = " + id;
                db = dbHelper.getWritableDatabase();
                try {
                    // Playlist rows are changed by id, with the same selection rule as the other
                    // item cases.
                    cnt = db.update(MediaProviderMetaData.TABLE_PLAYLISTS, values,
                            selection, selectionArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {

                }
                break;
            case MediaProviderMetaData.URI_AUDIO:

                break;

            case MediaProviderMetaData.URI_AUDIO_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection))
                    selection = MediaProviderMetaData.TABLE_AUDIO_ID + " = " + id;
                else
                    selection = selection + " AND " + MediaProviderMetaData.TABLE_AUDIO_ID
                            + " = " + id;
                db = dbHelper.getWritableDatabase();
                try {
                    // Audio item updates mirror the media item case.
                    cnt = db.update(MediaProviderMetaData.TABLE_AUDIO, values,
                            selection, selectionArgs);
                    getContext().getContentResolver().notifyChange(uri, null);
                } catch (Exception e) {

                }
                break;
            default:
                // Tag URIs, similar media and total size have no update case and throw here.
                throw new IllegalArgumentException("Wrong URI: " + uri);
        }
        return cnt;
    }

    /**
     * Owns schema creation and migration; being an inner class, each instance is tied to its
     * provider instance.
     */
    private class DBHelper extends SQLiteOpenHelper {

        /**
         * Compared with the version stored in the database file: a lower stored version triggers
         * onUpgrade with that old value, and since onDowngrade is not overridden, a higher stored
         * version makes the default onDowngrade throw on open.
         */
        static final int DB_VERSION = 6;
        static final String DB_NAME = "diamondmedia";

        public DBHelper(Context context) {

            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(MediaProviderMetaData.CREATE_TABLE_AUTHORS);
            db.execSQL(MediaProviderMetaData.CREATE_TABLE_MEDIA);
            db.execSQL(MediaProviderMetaData.CREATE_TABLE_PLAYLISTS);
            db.execSQL(MediaProviderMetaData.CREATE_TABLE_TAGS);
            db.execSQL(MediaProviderMetaData.CREATE_TABLE_AUDIO);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Version 5 needs only the media update statement.
            if (oldVersion == 5) {
                db.execSQL(MediaProviderMetaData.CAUSE_MEDIA_UPDATE);
            }
            // Version 4 applies the fourth media alteration, creates the audio table and then runs
            // the media update.
            if (oldVersion == 4) {
                db.execSQL(MediaProviderMetaData.ALTER_TABLE_MEDIA4);
                db.execSQL(MediaProviderMetaData.CREATE_TABLE_AUDIO);
                db.execSQL(MediaProviderMetaData.CAUSE_MEDIA_UPDATE);
            }
            // Version 3 also needs the third media alteration before the fourth.
            if (oldVersion == 3) {
                db.execSQL(MediaProviderMetaData.ALTER_TABLE_MEDIA3);
                db.execSQL(MediaProviderMetaData.ALTER_TABLE_MEDIA4);
                db.execSQL(MediaProviderMetaData.CAUSE_MEDIA_UPDATE);
                db.execSQL(MediaProviderMetaData.CREATE_TABLE_AUDIO);
            }

            // Version 2 applies the media alterations from the first through the fourth before the
            // shared final steps.
            if (oldVersion == 2) {
                db.execSQL(MediaProviderMetaData.ALTER_TABLE_MEDIA1);
                db.execSQL(MediaProviderMetaData.ALTER_TABLE_MEDIA2);
                db.execSQL(MediaProviderMetaData.ALTER_TABLE_MEDIA3);
                db.execSQL(MediaProviderMetaData.ALTER_TABLE_MEDIA4);
                db.execSQL(MediaProviderMetaData.CAUSE_MEDIA_UPDATE);
                db.execSQL(MediaProviderMetaData.CREATE_TABLE_AUDIO);
            }

            // Version 1 needs everything version 2 needs plus the authors alteration, making this
            // the longest path.
            if (oldVersion == 1) {
                db.execSQL(MediaProviderMetaData.ALTER_TABLE_AUTHORS1);
                db.execSQL(MediaProviderMetaData.ALTER_TABLE_MEDIA1);
                db.execSQL(MediaProviderMetaData.ALTER_TABLE_MEDIA2);
                db.execSQL(MediaProviderMetaData.ALTER_TABLE_MEDIA3);
                db.execSQL(MediaProviderMetaData.ALTER_TABLE_MEDIA4);
                db.execSQL(MediaProviderMetaData.CAUSE_MEDIA_UPDATE);
                db.execSQL(MediaProviderMetaData.CREATE_TABLE_AUDIO);
            }
        }
    }

}
