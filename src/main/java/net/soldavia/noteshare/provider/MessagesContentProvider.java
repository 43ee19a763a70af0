/*
 * Exposes the messages table of the shared SQLite database as a ContentProvider whose authority is
 * read from a string resource. onCreate must run first, because it builds the DbHelper, the
 * instance UriMatcher and content_uri, which insert uses for the row URIs it returns. delete,
 * insert, query and update check the URI; delete, insert and update notify observers, and query
 * ties its cursor to the request URI. Further public methods run fixed SQL through queryRaw for
 * conversation lists, per-user threads and pending sends. updateMessagesAsSendState rewrites the
 * send flag one row at a time.
 */
package net.soldavia.noteshare.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.util.HashMap;
import java.util.List;

import net.soldavia.noteshare.R;
import net.soldavia.noteshare.db.DbHelper;

public class MessagesContentProvider extends ContentProvider {

	public static final int URI_CODE=1;
	public static final String CONTENT_TYPE="vnd.android.cursor.dir/net.soldavia.noteshare.messages";
	public static final String MESSAGE_TABLE_NAME="messages";
	/**
	 * Null until onCreate builds it from the authority resource.
	 */
	public Uri content_uri;
	/**
	 * Built per instance in onCreate, because the authority comes from resources and needs a
	 * Context.
	 */
	protected UriMatcher sUriMatcher;
	public static final String DB_NAME="noteshare.db";
	
	/**
	 * Each exposed column maps to itself, so query rejects columns not listed here.
	 */
	private static HashMap<String, String> messagesProjectionMap;

	protected DbHelper dbHelper;

	static{
		messagesProjectionMap =new HashMap<String, String>();
		messagesProjectionMap.put("_id", "_id");
		messagesProjectionMap.put("externalid", "externalid");
		messagesProjectionMap.put("fromuser", "fromuser");
		messagesProjectionMap.put("touser", "touser");
		messagesProjectionMap.put("hasimage", "hasimage");
		messagesProjectionMap.put("messagetext", "messagetext");
		messagesProjectionMap.put("new", "new");
		messagesProjectionMap.put("time", "time");
		messagesProjectionMap.put("extras", "extras");
		messagesProjectionMap.put("send", "send");
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count=0;
        switch (sUriMatcher.match(uri)) {
        case URI_CODE:
        	// A null selection removes every message.
        	count = db.delete(DbHelper.MESSAGE_TABLENAME, selection,
                    selectionArgs);

            getContext().getContentResolver().notifyChange(uri, null);
            return count;        	
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
    }

	}

	@Override
	public String getType(Uri uri) {
		switch (sUriMatcher.match(uri)) {
        case URI_CODE:
            return CONTENT_TYPE;

        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
    }	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) throws SQLException {
        if (sUriMatcher.match(uri)!=URI_CODE) throw new IllegalArgumentException("Unknown URI " + uri);
        ContentValues values;
        if (initialValues != null) {
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // With "messagetext" as the null column hack, an empty values set still inserts a row,
        // with messagetext NULL.
        long rowId = db.insert(MESSAGE_TABLE_NAME, "messagetext", values);
        if (rowId > 0) {
            Uri messageUri = ContentUris.withAppendedId(content_uri, rowId);
            getContext().getContentResolver().notifyChange(messageUri, null);
            return messageUri;
        }
        throw new SQLException("Failed to insert row into " + uri);

	}

	@Override
	public boolean onCreate() {
		dbHelper=new DbHelper(getContext(),null);
		sUriMatcher=new UriMatcher(UriMatcher.NO_MATCH);
		// Only a single path segment equal to the table name matches; a URI with an appended id
		// returns NO_MATCH.
		sUriMatcher.addURI(getContext().getString(R.string.messages_authority), DbHelper.MESSAGE_TABLENAME , URI_CODE);
		content_uri=Uri.parse("content://"+getContext().getString(R.string.messages_authority)+"/messages");
		return true;
	}

	public Cursor queryRaw(String sql, String [] args) {
		return dbHelper.getReadableDatabase().rawQuery(sql, args);
	}
	
	public Cursor queryNumberOfMessages() {
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		// There are no placeholders, so no arguments are passed. The result is a single count
		// cell.
		return db.rawQuery("select count(*) from "+DbHelper.MESSAGE_TABLENAME,null);
	}
	/**
	 * Binds username to all three placeholders. Kept rows are those not sent by the user, those
	 * with no recipient, the user's messages to themselves, and those whose recipient never
	 * appears as a sender. The rows are grouped by lowercase sender, one row per sender, and
	 * ordered by time ascending.
	 */
	public Cursor queryMessagesAggregatedByFromuser(String username) {
		return queryRaw(	"select _id," +
							"talkpartner," +
							"fromuser," +
							"touser," +
							"messagetext," +
							"time," +
							"hasimage," +
							"externalid," +
							"extras," +
							"send" + 
						" from messages " +
						"where fromuser <> ? or touser is null or (touser = ? and fromuser = ?) " +
							"   or touser not in (select distinct fromuser from messages) COLLATE NOCASE " +
						"group by lower(fromuser) " +
						"order by time asc ", 
						new String[]{username, username, username});
	}
	/**
	 * LIKE treats % and _ in username as wildcards. Kept rows were sent by the user and have no
	 * recipient or the user as recipient.
	 */
	public Cursor queryOwnMessagesAndStreamMessages(String username) {
		return queryRaw(	"select _id," +
				"talkpartner," +
				"fromuser," +
				"touser," +
				"messagetext," +
				"time," +
				"hasimage," +
				"externalid," +
				"extras," +
				"send" + 
			" from messages " +
			"where fromuser like ? COLLATE NOCASE and (touser is null or touser like ?) COLLATE NOCASE " +
			"order by time asc", 
			new String[]{username, username});
	}
	/**
	 * Returns one row per lowercase talkpartner, with the groups ordered by the time of the row
	 * SQLite picks for each group, latest first.
	 */
	public Cursor queryAggregatedMessages() {
		return queryRaw(	"select _id," +
							"talkpartner," +
							"fromuser," +
							"touser," +
							"messagetext," +
							"time," +
							"hasimage," +
							"externalid," +
							"extras," +
							"send" + 
						" from messages " +
						"group by lower(talkpartner) " +
						"order by time desc", 
						new String[0]);
	}
	/**
	 * Returns every message sent by or to username, compared case-insensitively with LIKE, oldest
	 * first.
	 */
	public Cursor queryMessagesWith(String username) {
		return queryRaw(	"select _id," +
				"talkpartner," +
				"fromuser," +
				"touser," +
				"messagetext," +
				"time," +
				"hasimage," +
				"externalid," +
				"extras," +
				"send" + 
			" from messages " +
			"where fromuser like ? COLLATE NOCASE or touser like ? COLLATE NOCASE " +
			"order by time asc", 
			new String[]{username, username});
	}
	/**
	 * Selects rows whose send column equals 0, oldest first.
	 */
	public Cursor queryUnsendMessages() {
		return queryRaw(	"select _id," +
							"talkpartner," +
							"fromuser," +
							"touser," +
							"messagetext," +
							"time," +
							"hasimage," +
							"externalid," +
							"extras," +
							"send" + 
						" from messages " +
						"where send=? " +
						"order by time asc", 
						new String[]{"0"});
	}

	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
           case URI_CODE:
               qb.setTables(DbHelper.MESSAGE_TABLENAME);
               qb.setProjectionMap(messagesProjectionMap);
               break;
           default:
               throw new IllegalArgumentException("Unknown URI " + uri);
       }
       SQLiteDatabase db = dbHelper.getReadableDatabase();
       Cursor c = qb.query(db, projection, selection, selectionArgs, null, null,
               sortOrder);
       c.setNotificationUri(getContext().getContentResolver(), uri);
       return c;	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		switch (sUriMatcher.match(uri)) {
		case URI_CODE:
			// Returns the number of rows changed.
			int count = db.update(DbHelper.MESSAGE_TABLENAME, values, selection, selectionArgs);
			getContext().getContentResolver().notifyChange(uri, null);
			return count;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	/**
	 * Runs one UPDATE per id, setting send to state. An empty list changes nothing, no change
	 * notification is sent, and a failure partway leaves earlier rows already updated.
	 */
	public void updateMessagesAsSendState(List<Integer> ids, int state) {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		ContentValues values=new ContentValues();
		values.clear();
		values.put("send", state);
		for(Integer id: ids) {
			db.update(DbHelper.MESSAGE_TABLENAME, values, "_id=?", new String[]{id.toString()});
		}
		
	}

}
