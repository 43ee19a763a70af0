/*
 * Creates and migrates the SQLite database that holds a messages table and a friends table.
 * onCreate builds the current schema in one step. onUpgrade runs each migration whose threshold
 * the old version falls under, so a database at version 1 passes through every step up to 7. The
 * CREATE statements already contain the columns that later ALTERs add, so the fresh-install path
 * and the upgrade path must be changed together whenever the schema changes.
 */
package net.soldavia.noteshare.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

public class DbHelper extends SQLiteOpenHelper {

	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing databases, so each new
	 * schema change also needs a matching threshold block in onUpgrade.
	 */
	public static final int DB_VERSION = 7;
	public static String MESSAGE_TABLENAME = "messages";
	public static String FRIENDS_TABLENAME = "friends";
	public static String DB_NAME = "messages.db";
	
	/**
	 * Kept only for reading the default shared preferences during the version-4 migration.
	 */
	private Context ctx;

	public DbHelper(Context context, SQLiteDatabase.CursorFactory factory) {
		super(context, DB_NAME, factory, DB_VERSION);
		ctx=context;
	}
	public DbHelper(Context context,String dbName, SQLiteDatabase.CursorFactory factory) {
		super(context, dbName, factory, DB_VERSION);
		ctx=context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db);
	}

	/**
	 * The index is created on the messages table, so it has to come after that table is created.
	 */
	private void createTable(SQLiteDatabase db) {
		db.execSQL(CREATE_MESSAGES_TABLE);
		db.execSQL(FROMUSER_INDEX);
		db.execSQL(CREATE_FRIENDS_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		String addTime=null, addToUser=null;
		// Only version 1 lacked the time and touser columns. The later blocks use <=, so an older
		// database also falls through every later step in order.
		if (oldVersion == 1) {
			addTime = "alter table " + MESSAGE_TABLENAME
					+ " add column time TIMESTAMP";
			addToUser = "alter table " + MESSAGE_TABLENAME
					+ " add column touser VARCHAR(255)";
			db.execSQL(addTime);
			db.execSQL(addToUser);
		}
		if (oldVersion<=2) {

			String addExtra = "alter table " + MESSAGE_TABLENAME
					+ " add column extras VARCHAR(255)";
			db.execSQL(addExtra);
		}
		if (oldVersion <=3) {
			db.execSQL(FROMUSER_INDEX);
		}
		// Adds talkpartner and fills it for existing rows. An empty or null touser becomes
		// "ImageStream". A message addressed to the stored username, compared case-insensitively,
		// takes the sender. Any other row takes the recipient. For example, fromuser "bob" with
		// touser "Alice" and username "alice" gives "bob".
		if (oldVersion <=4) {
			db.execSQL(TALKPARTNERUPDATE);
			String userName=PreferenceManager.getDefaultSharedPreferences(this.ctx).getString("username", "");
			Cursor c= db.query(MESSAGE_TABLENAME, new String[] {"fromuser","touser","_id"}, null, null,null,null,null);
			while (c.moveToNext())
			{
				String fromUser=c.getString(c.getColumnIndex("fromuser"));
				String touser=c.getString(c.getColumnIndex("touser"));
				int id= c.getInt(c.getColumnIndex("_id"));
				String talkPartner = touser;
				if (touser==null || touser.equals("")) {
					talkPartner="ImageStream";
				}else if (touser.toLowerCase().equals(userName.toLowerCase()))
				{
					talkPartner = fromUser;
				}
				// talkPartner can be null only when the message was addressed to the local user
				// and fromuser is null; such rows are left unchanged.
				if (talkPartner!=null) {
					ContentValues values=new ContentValues();
					values.put("talkpartner", talkPartner);
					db.update(MESSAGE_TABLENAME, values, "_id = ?", new String[]{String.valueOf(id)});
				}
			}
			c.close();
		}
		if (oldVersion <=5) {
			db.execSQL(CREATE_FRIENDS_TABLE);	
		}
		if (oldVersion <=6) {
			db.execSQL(UPDATE_MESSAGES_ADD_SENDFLAG);	
		}
	}
	public static final String FROMUSER_INDEX="create index messages_fromuser_index on "+MESSAGE_TABLENAME+" (fromuser collate nocase)";
	public static final String TALKPARTNERUPDATE = "alter table " + MESSAGE_TABLENAME + " add column talkpartner VARCHAR(255)";
	public static final String CREATE_MESSAGES_TABLE = "create table "
			+ MESSAGE_TABLENAME
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, externalid INTEGER NOT NULL UNIQUE, fromuser VARCHAR(255) NOT NULL, touser VARCHAR(255), talkpartner VARCHAR(255), messagetext VARCHAR(255), hasimage INTEGER NOT NULL, new INTEGER NOT NULL, time TIMESTAMP, extras VARCHAR(255), send INTEGER)";
	public static final String CREATE_FRIENDS_TABLE = "create table "
			+ FRIENDS_TABLENAME
			+ " (_id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(255) NOT NULL UNIQUE, firstname VARCHAR(255), lastname VARCHAR(255), email VARCHAR(255) )";	
	/**
	 * The default of 1 gives every row that already exists a send value when the column is added.
	 */
	public static final String UPDATE_MESSAGES_ADD_SENDFLAG = "alter table " + MESSAGE_TABLENAME + " add column send INTEGER NOT NULL DEFAULT 1 ";

}
