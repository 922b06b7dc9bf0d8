/*
 * Holds the contract shared by the content provider and its SQLite store: path segments, URI
 * matcher codes, content URIs and MIME types built from the build's application id, column names,
 * and the SQL that creates the media, authors, tags, playlists and audio tables. Every URI and
 * MIME string is computed once during class initialization from AUTHORITY, so field order matters.
 * The CREATE statements already hold every column. The ALTER statements add a few of those columns
 * to an existing media or authors table and apply only to a table that lacks them.
 */
package info.ralvarel.video.data;

import android.net.Uri;

import info.ralvarel.video.BuildConfig;

public class MediaProviderMetaData {
	
	/**
	 * Each path is the final segment of the matching *_URI field below; similarmedia and size have
	 * no table among the CREATE statements here, unlike the other five paths.
	 */
	public static final String AUTHORS_PATH = "authors";
	public static final String MEDIA_PATH = "media";
	public static final String PLAYLISTS_PATH ="playlists";
	public static final String SIMILAR_MEDIA_PATH = "similarmedia";
	public static final String TAGS_PATH = "tags";
	public static final String TOTAL_SIZE_PATH = "size";
	public static final String AUDIO_PATH = "audio";
	
	/**
	 * Match codes of the provider's URI matcher; each must stay unique.
	 */
	public static final int URI_MEDIA = 1;
	/**
	 * Each *_ID code directly follows its collection code and pairs with it, e.g. media 1 and 2 or
	 * audio 11 and 12; similar media and total size have only a collection code.
	 */
	public static final int URI_MEDIA_ID = 2;
	public static final int URI_AUTHORS = 3;
	public static final int URI_AUTHORS_ID = 4;
	public static final int URI_PLAYLISTS = 5;
	public static final int URI_PLAYLISTS_ID = 6;
	public static final int URI_SIMILAR_MEDIA = 7;
	public static final int URI_TAGS = 8;
	public static final int URI_TAGS_ID = 9;
	public static final int URI_TOTAL_SIZE=10;
	public static final int URI_AUDIO = 11;
	public static final int URI_AUDIO_ID = 12;
	
	/**
	 * AUTHORITY must stay above every field that reads it: Java rejects a forward reference by
	 * simple name inside a static initializer, and the URI and MIME fields are initialized in
	 * textual order after it.
	 */
	public static  final String AUTHORITY = buildAuthority();

	public static final Uri MEDIA_URI = Uri.parse("content://" + AUTHORITY + "/" + MEDIA_PATH);
	public static final Uri AUTHORS_URI = Uri.parse("content://" + AUTHORITY + "/" + AUTHORS_PATH);
	public static final Uri PLAYLISTS_URI = Uri.parse("content://" + AUTHORITY + "/" + PLAYLISTS_PATH);
	public static final Uri SIMILARMEDIA_URI =  Uri.parse("content://" + AUTHORITY + "/" + SIMILAR_MEDIA_PATH);
	public static final Uri TAGS_URI = Uri.parse("content://" + AUTHORITY + "/" + TAGS_PATH);
	public static final Uri TOTAL_SIZE_URI = Uri.parse("content://" + AUTHORITY + "/" + TOTAL_SIZE_PATH);
	public static final Uri AUDIO_URI = Uri.parse("content://" + AUTHORITY + "/" + AUDIO_PATH);

	
	
	/**
	 * Takes the application id from the generated BuildConfig, so build variants with different
	 * ids get different authorities and can be installed side by side without claiming the same
	 * one.
	 */
	private static String buildAuthority(){
		return BuildConfig.APPLICATION_ID;
	}
	
	
	/**
	 * Follows Android's cursor MIME convention: the dir prefix marks a set of rows and the item
	 * prefix a single row, with vnd., the authority and a path as subtype; for authority a.b this
	 * yields vnd.android.cursor.dir/vnd.a.b.media.
	 */
	public static final String MEDIA_CONTENT_TYPE=
	        "vnd.android.cursor.dir/vnd."+ AUTHORITY +".media";

	public static final String MEDIA_CONTENT_ITEM_TYPE=
	        "vnd.android.cursor.item/vnd." + AUTHORITY + ".media";

	/**
	 * These table names match five of the path segments above but are separate constants, so
	 * renaming one does not rename the other.
	 */
	public static final String TABLE_MEDIA = "media";
	public static final String TABLE_AUTHORS = "authors";
	public static final String TABLE_PLAYLISTS = "playlists";
	public static final String TABLE_TAGS = "tags";
	public static final String TABLE_AUDIO = "audio";
	
	public static final String AUTHORS_CONTENT_TYPE=
	        "vnd.android.cursor.dir/vnd."+ AUTHORITY +".authors";

	public static final String AUTHORS_CONTENT_ITEM_TYPE=
	        "vnd.android.cursor.item/vnd." + AUTHORITY + ".authors";

	public static final String PLAYLISTS_CONTENT_TYPE=
	        "vnd.android.cursor.dir/vnd."+ AUTHORITY +".playlists";

	public static final String PLAYLISTS_CONTENT_ITEM_TYPE=
	        "vnd.android.cursor.item/vnd." + AUTHORITY + ".playlists";

	public static final String SIMILARMEDIA_CONTENT_TYPE=
	        "vnd.android.cursor.dir/vnd."+ AUTHORITY +".similarmedia";

	public static final String TAGS_CONTENT_TYPE=
	        "vnd.android.cursor.dir/vnd."+ AUTHORITY +".tags";

	public static final String TAGS_CONTENT_ITEM_TYPE=
	        "vnd.android.cursor.item/vnd." + AUTHORITY + ".tags";
	
	public static final String TOTAL_SIZE_CONTENT_TYPE=
	        "vnd.android.cursor.dir/vnd."+ AUTHORITY +".size";
	
	

	public static final String AUDIO_CONTENT_TYPE=
	        "vnd.android.cursor.dir/vnd."+ AUTHORITY +".media";

	public static final String AUDIO_CONTENT_ITEM_TYPE=
	        "vnd.android.cursor.item/vnd." + AUTHORITY + ".media";
	//___________________________________	
	public static final String TABLE_MEDIA_ID = "_id";
	public static final String TABLE_MEDIA_VIDEO_PATH = "videopath"; // path and name of downloaded file
	public static final String TABLE_MEDIA_VIDEO_LINK = "videolink";
	public static final String TABLE_MEDIA_NAME = "name";
	public static final String TABLE_MEDIA_DESCRIPTION_FULL = "fulldescription";
	public static final String TABLE_MEDIA_AUTHOR_ID = "authorid";
	public static final String TABLE_MEDIA_AUTHOR_NAME = "authorname";
	public static final String TABLE_MEDIA_DURATION = "duration";
	public static final String TABLE_MEDIA_DATE = "date"; 
	public static final String TABLE_MEDIA_VISIT_COUNT = "visitcount"; //popularity
	public static final String TABLE_MEDIA_IMAGE_LINK = "imagelink";
	public static final String TABLE_MEDIA_PLAYLIST_ID = "playlistid";
	/**
	 * Flags such as favourite, downloading and downloaded are stored as integers, since SQLite has
	 * no boolean type, and CREATE_TABLE_MEDIA defaults each to 0.
	 */
	public static final String TABLE_MEDIA_IS_FAVOURITE = "favourite";
	public static final String TABLE_MEDIA_DOWNLOADING = "downloading";
	public static final String TABLE_MEDIA_DOWNLOADED = "downloaded";
	public static final String TABLE_MEDIA_DOWNLOAD_COUNT = "downloadnum"; 
	public static final String TABLE_MEDIA_RATING = "rating"; //popularity
	public static final String TABLE_MEDIA_RATING_MY = "myrating";
	public static final String TABLE_MEDIA_AUDIO = "audio"; // 0,1- is audio only	
	public static final String TABLE_MEDIA_SIZE = "datasize"; // 0 - UNKNWON, OR VIDEO SIZE
	public static final String TABLE_MEDIA_HASH = "hashsum"; // VERSION TO UPDATE
	public static final String TABLE_MEDIA_VIMEO_HD = "vimeohd";
	public static final String TABLE_MEDIA_VIMEO_MD = "vimeomd";
	public static final String TABLE_MEDIA_SITE_RATING = "siterating";
	public static final String TABLE_MEDIA_FREE = "isfree"; // 0 - paid, 1 - free 

	/**
	 * The id columns of authors, playlists, media and audio are all named _id, the column name
	 * Android's CursorAdapter requires, so cursors over these tables can back list adapters
	 * directly.
	 */
	public static final String TABLE_AUTHORS_ID = "_id";
	public static final String TABLE_AUTHORS_NAME = "name";
	public static final String TABLE_AUTHORS_DESCR = "description";
	public static final String TABLE_AUTHORS_IMAGE = "imagelink";
	public static final String TABLE_AUTHORS_MEDIA_COUNT = "mediacount";
	public static final String TABLE_AUTHORS_IMAGE_LIST = "imagelinkList";

	/**
	 * A tag row links one media id to one tag name; CREATE_TABLE_TAGS makes the pair the primary
	 * key, so a media item can carry many tags but each tag only once, and no foreign key ties
	 * mediaid to the media table.
	 */
	public static final String TABLE_TAGS_MEDIA_ID = "mediaid";
	public static final String TABLE_TAGS_TAGNAME="tagname";

	public static final String TABLE_PLAYLISTS_ID = "_id";
	public static final String TABLE_PLAYLISTS_NAME = "name";
	public static final String TABLE_PLAYLISTS_COUNT = "videocount";
	
	public static final String TABLE_MEDIA_SIZE_SUM="sizesum";
	
	
	//AUDIO
	public static final String TABLE_AUDIO_ID = "_id";
	public static final String TABLE_AUDIO_NAME = "name";
	public static final String TABLE_AUDIO_DESCRIPTION_FULL = "fulldescription";
	public static final String TABLE_AUDIO_AUTHOR_ID = "authorid";
	public static final String TABLE_AUDIO_AUTHOR_NAME = "authorname";
	public static final String TABLE_AUDIO_DURATION = "duration";
	public static final String TABLE_AUDIO_DATE = "date";
	public static final String TABLE_AUDIO_VISIT_COUNT = "visitcount"; //popularity
	public static final String TABLE_AUDIO_IMAGE_LINK = "imagelink";
	public static final String TABLE_AUDIO_SITE_RATING = "siterating";
	public static final String TABLE_AUDIO_RATING = "rating"; //popularity
	public static final String TABLE_AUDIO_RATING_MY = "myrating";
	public static final String TABLE_AUDIO_HASH = "hashsum"; // VERSION TO UPDATE
	/**
	 * link is not null in CREATE_TABLE_AUDIO and must be given on every insert, while linkanons
	 * may be left null.
	 */
	public static final String TABLE_AUDIO_LINK = "link";
	public static final String TABLE_AUDIO_LINK_ANONS = "linkanons";
	public static final String TABLE_AUDIO_PAID="ispaid"; //0 - free, 1 - paid
	
	

	/**
	 * _id as integer primary key is SQLite's rowid alias, so an insert without an id gets the next
	 * rowid. name is unique, so a second row with an existing name breaks the constraint. name,
	 * videolink, authorname and hashsum are not null with no default and must be supplied on every
	 * insert. The last four columns are the ones ALTER_TABLE_MEDIA1 to 4 add.
	 */
	public static final  String CREATE_TABLE_MEDIA = "create table " + TABLE_MEDIA + " ( "
	+ TABLE_MEDIA_ID + " integer primary key not null, "
	+ TABLE_MEDIA_NAME + " text not null unique, "
	+ TABLE_MEDIA_VIDEO_LINK + " text not null, "
	+ TABLE_MEDIA_VIDEO_PATH + " text, "
	+ TABLE_MEDIA_IMAGE_LINK + " text, "
	+ TABLE_MEDIA_DURATION + " integer, "
	+ TABLE_MEDIA_DATE + " integer, "
	+ TABLE_MEDIA_DOWNLOAD_COUNT + " integer, "
	+ TABLE_MEDIA_VISIT_COUNT + " integer, "
	+ TABLE_MEDIA_DESCRIPTION_FULL + " text, "
	+ TABLE_MEDIA_AUTHOR_ID + " integer, "
	+ TABLE_MEDIA_AUTHOR_NAME + " text not null, "
	+ TABLE_MEDIA_PLAYLIST_ID + " integer , "
	+ TABLE_MEDIA_IS_FAVOURITE + " integer default 0, "
	+ TABLE_MEDIA_DOWNLOADING + " integer default 0, "
	+ TABLE_MEDIA_DOWNLOADED + " integer default 0,"
	+ TABLE_MEDIA_SIZE + " integer default 0,"
	+ TABLE_MEDIA_RATING + " integer default 0,"
	+ TABLE_MEDIA_RATING_MY + " integer default 0,"
	+ TABLE_MEDIA_AUDIO+ " integer default 0,"
			
	+ TABLE_MEDIA_HASH + " text not null,"+		
	TABLE_MEDIA_VIMEO_HD+" text,"+	
		TABLE_MEDIA_VIMEO_MD+" text,"+
		TABLE_MEDIA_SITE_RATING+" real default 0.0,"+
		TABLE_MEDIA_FREE+" integer default 0"+
	
	
	" );";
		
	
	
	/**
	 * name is unique, as in media, and imagelinkList is the column ALTER_TABLE_AUTHORS1 adds to an
	 * existing table.
	 */
	public static final  String CREATE_TABLE_AUTHORS = "create table " + TABLE_AUTHORS + " ( "
			+ TABLE_AUTHORS_ID + " integer primary key not null, "
			+ TABLE_AUTHORS_NAME + " text not null unique, "
			+ TABLE_AUTHORS_DESCR + " text, "
			+ TABLE_AUTHORS_IMAGE + " text, " +
					TABLE_AUTHORS_IMAGE_LIST+" text" +
			" );";
	
	
	/**
	 * The key is the composite of both columns, so inserting the same media id and tag name twice
	 * fails on the primary key.
	 */
	public static final String CREATE_TABLE_TAGS = "create table " + TABLE_TAGS + " ( "
			+ TABLE_TAGS_MEDIA_ID + " integer not null, "
			+ TABLE_TAGS_TAGNAME + " text not null, "
			+ "PRIMARY KEY ( "+TABLE_TAGS_MEDIA_ID +", "+ TABLE_TAGS_TAGNAME+ ") "
			+ " );";
	
	/**
	 * Playlists store only an id and a unique name; no column here holds a video count.
	 */
	public static final String CREATE_TABLE_PLAYLISTS = "create table " + TABLE_PLAYLISTS + " ( "
			+ TABLE_PLAYLISTS_ID + " integer primary key not null, "
			+ TABLE_PLAYLISTS_NAME + " text not null unique "
			+ " );";

	
	/**
	 * Follows the media layout without the download, file path, Vimeo and favourite columns; name,
	 * link, authorname and hashsum are required. ispaid defaults to 0, which its column comment
	 * reads as free, the reverse of media's isfree, where the default 0 means paid.
	 */
	public static final  String CREATE_TABLE_AUDIO = "create table " + TABLE_AUDIO + " ( "
			+ TABLE_AUDIO_ID + " integer primary key not null, "
			+ TABLE_AUDIO_NAME + " text not null unique, "
			+ TABLE_AUDIO_LINK + " text not null, "			
			+ TABLE_AUDIO_LINK_ANONS + " text, "			
			+ TABLE_AUDIO_IMAGE_LINK + " text, "
			+ TABLE_AUDIO_DURATION + " integer, "
			+ TABLE_AUDIO_VISIT_COUNT + " integer, "
			+ TABLE_AUDIO_DATE+ " integer, "
			+ TABLE_AUDIO_DESCRIPTION_FULL + " text, "				
			+ TABLE_AUDIO_AUTHOR_ID + " integer, "
			+ TABLE_AUDIO_AUTHOR_NAME + " text not null, "
			+ TABLE_AUDIO_RATING + " integer default 0,"
			+ TABLE_AUDIO_RATING_MY + " integer default 0,"					
			+ TABLE_AUDIO_HASH + " text not null,"+		
			TABLE_AUDIO_SITE_RATING+" real default 0.0,"+
			TABLE_AUDIO_PAID+" integer default 0"+		
		
		" );";	
	
	
	/**
	 * Has no WHERE clause, so it overwrites hashsum on every media row with one fixed literal;
	 * audio rows are not touched.
	 */
	public static final String CAUSE_MEDIA_UPDATE = 
			"update "+TABLE_MEDIA+" set "+ TABLE_MEDIA_HASH+" = 'updatehash';";
	

	/**
	 * Each ALTER adds one column and must run only on a media table that lacks it: SQLite refuses
	 * to add a column that already exists, and a table made by CREATE_TABLE_MEDIA already has all
	 * four. The third and fourth carry the same defaults as the CREATE statement, so existing rows
	 * read 0.0 and 0.
	 */
	public static final String ALTER_TABLE_MEDIA1 = 
			"alter table "+TABLE_MEDIA+" add column "+ TABLE_MEDIA_VIMEO_HD+" text;";
	
	
	public static final String ALTER_TABLE_MEDIA2 = 
			"alter table "+TABLE_MEDIA+" add column "+ TABLE_MEDIA_VIMEO_MD+" text;";
	
	
	public static final String ALTER_TABLE_MEDIA3 = 
			"alter table "+TABLE_MEDIA+" add column "+ TABLE_MEDIA_SITE_RATING+" real default 0.0;";
	
	
	public static final String ALTER_TABLE_MEDIA4 = 
			"alter table "+TABLE_MEDIA+" add column "+ TABLE_MEDIA_FREE+" integer default 0;";
	
	/**
	 * Same precondition for authors: run it only where imagelinkList is absent, since
	 * CREATE_TABLE_AUTHORS already includes it.
	 */
	public static final String ALTER_TABLE_AUTHORS1 = 
			"alter table "+TABLE_AUTHORS+" add column "+ TABLE_AUTHORS_IMAGE_LIST+" text;";
	
	
}// end class
