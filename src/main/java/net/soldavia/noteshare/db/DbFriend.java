/*
 * Names the columns of the friends table and its cursor MIME type, so queries can use constants
 * that match the schema DbHelper creates.
 */
package net.soldavia.noteshare.db;

import android.provider.BaseColumns;

public class DbFriend {
	public static final class Friends implements BaseColumns {
		private Friends() {}
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/net.soldavia.noteshare.friends";


		/**
		 * Repeats the "_id" name that BaseColumns also supplies as _ID.
		 */
		public static final String ID = "_id";
		public static final String NAME = "name";
		public static final String FIRSTNAME = "firstname";
		public static final String LASTNAME = "lastname";
		public static final String EMAIL = "email";

	}
}
