/*
 * Exposes the friends table of the local SQLite database through Android's ContentProvider
 * interface. A static UriMatcher recognises one path, and delete, getType, insert, query and
 * insertFriend reject any other URI with IllegalArgumentException. Inserts return a row URI built
 * on CONTENT_URI and notify observers of it, while query ties its cursor to the requested URI so
 * that later change notifications reach it. The extra public helpers work on the same DbHelper,
 * and every method assumes onCreate has already created it.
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

import net.soldavia.noteshare.db.DbHelper;
import net.soldavia.tools.friendsync.Friend;

public class FriendsContentProvider extends ContentProvider {

	public static final String AUTHORITY="net.soldavia.noteshare.provider.FriendsContentProvider";
	public static final int URI_CODE=1;
	public static final String CONTENT_TYPE="vnd.android.cursor.dir/net.soldavia.noteshare.friends";
	public static final String FRIENDS_TABLE_NAME=DbHelper.FRIENDS_TABLENAME;
	public static final Uri CONTENT_URI=Uri.parse("content://"+AUTHORITY+"/friends");
	/**
	 * Only the authority plus the friends table name as a single path segment maps to URI_CODE;
	 * any other URI, including one with an appended row id, yields NO_MATCH.
	 */
	protected static UriMatcher sUriMatcher=new UriMatcher(UriMatcher.NO_MATCH);
	public static final String DB_NAME="noteshare.db";
	
	static {
		sUriMatcher.addURI(AUTHORITY, DbHelper.FRIENDS_TABLENAME, URI_CODE);		
	}

	/**
	 * Each exposed column maps to itself, so SQLiteQueryBuilder rejects requested columns that are
	 * not listed here.
	 */
	private static HashMap<String, String> friendsProjectionMap;

	/**
	 * Stays null until onCreate runs.
	 */
	protected DbHelper dbHelper;

	static {
		friendsProjectionMap= new HashMap<String, String>();
		friendsProjectionMap.put("_id", "_id");
		friendsProjectionMap.put("name", "name");
		friendsProjectionMap.put("firstname", "firstname");
		friendsProjectionMap.put("lastname", "lastname");
		friendsProjectionMap.put("email", "email");
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count=0;
        switch (sUriMatcher.match(uri)) {
        case URI_CODE:
        	// A null selection removes every row; the returned count is the number of rows
        	// deleted.
        	count = db.delete(FRIENDS_TABLE_NAME, selection,
                    selectionArgs);

            // Notifies on the request URI, which matches the URI that query registered its cursors
            // on.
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

	/**
	 * Null first and last names are stored as empty strings, while the user name and email are
	 * stored as given. SQLException is thrown when the insert reports no row id.
	 */
	public Uri insertFriend(Uri uri, Friend friend) throws SQLException {
		if (sUriMatcher.match(uri)!=URI_CODE) throw new IllegalArgumentException("Unknown URI " + uri);
		ContentValues values=new ContentValues();
		if (friend.getFirstName()!=null) {
			values.put("firstname", friend.getFirstName());
		} else {
			values.put("firstname", "");
		}
		values.put("name", friend.getUserName());
		values.put("email", friend.getEmail());
		if (friend.getLastName()!=null) {
			values.put("lastname", friend.getLastName());
		} else {
			values.put("lastname", "");
		}
		SQLiteDatabase db=dbHelper.getWritableDatabase();
		long rowId=db.insert(FRIENDS_TABLE_NAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure and SQLite row ids start at 1, so a positive
		// value means success.
		if (rowId>0) {
			Uri friendUri=ContentUris.withAppendedId(CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(friendUri, null);
            return friendUri;
		} else {
			throw new SQLException("Failed to insert row into " + uri);
		}
	}

	/**
	 * Passing a null where clause removes all rows, with no URI check.
	 */
	public void deleteAll() {
		SQLiteDatabase db=dbHelper.getWritableDatabase();
        db.delete(FRIENDS_TABLE_NAME, null, null);
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues initialValues) throws SQLException {
        if (sUriMatcher.match(uri)!=URI_CODE) throw new IllegalArgumentException("Unknown URI " + uri);
        ContentValues values;
        if (initialValues != null) {
            // Copying keeps the caller's ContentValues unchanged.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // With "lastname" as the null column hack, an empty values set inserts a row with lastname
        // NULL instead of failing.
        long rowId = db.insert(FRIENDS_TABLE_NAME, "lastname", values);
        if (rowId > 0) {
            Uri friendUri = ContentUris.withAppendedId(CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(friendUri, null);
            return friendUri;
        }
        throw new SQLException("Failed to insert row into " + uri);

	}

	@Override
	public boolean onCreate() {
		// The database is opened later, on the first getWritableDatabase or getReadableDatabase
		// call. Returning true reports a successful start.
		dbHelper=new DbHelper(getContext(), null);
		return true;
	}

	/**
	 * Runs any SQL with its ? placeholders bound to args, skipping URI matching and the projection
	 * map.
	 */
	public Cursor queryRaw(String sql, String [] args) {
		return dbHelper.getReadableDatabase().rawQuery(sql, args);
	}
	
	public Cursor queryNumberOfFriends() {
		SQLiteDatabase db=dbHelper.getReadableDatabase();
		// The result has one row and one column holding the row count.
		return db.rawQuery("select count(*) from "+DbHelper.FRIENDS_TABLENAME, new String[0]);
	}

	
	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (sUriMatcher.match(uri)) {
           case URI_CODE:
               qb.setTables(DbHelper.FRIENDS_TABLENAME);
               qb.setProjectionMap(friendsProjectionMap);
               break;
           default:
               throw new IllegalArgumentException("Unknown URI " + uri);
       }
       SQLiteDatabase db = dbHelper.getReadableDatabase();
       // A null projection selects every column in the projection map; grouping and having are not
       // used.
       Cursor c = qb.query(db, projection, selection, selectionArgs, null, null,
               sortOrder);
       c.setNotificationUri(getContext().getContentResolver(), uri);
       return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		// Reports zero rows updated and leaves the table unchanged.
		return 0;
	}

}
