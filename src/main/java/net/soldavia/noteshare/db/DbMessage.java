/*
 * Names the columns of the messages table and its cursor MIME type, for use against the schema
 * that DbHelper builds and migrates.
 */
package net.soldavia.noteshare.db;

import android.provider.BaseColumns;

public class DbMessage {
	public static final class Messages implements BaseColumns {
		private Messages() {}
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/net.soldavia.noteshare.messages";
		
		public static final String ID = "_id";
		public static final String EXTERNALID = "externalid";
		public static final String HASIMAGE = "hasimage";
		public static final String FROMUSER = "fromuser";
		public static final String NEW = "new";
		public static final String TOUSER = "touser";
		public static final String TALKPARTNER = "talkpartner";
		public static final String MESSAGETEXT = "messagetext";
		public static final String IMAGE = "image";
		public static final String THUMB = "thumb";
		/**
		 * The send column arrives with schema version 7, and rows that existed before that upgrade
		 * receive the value 1.
		 */
		public static final String SEND = "send";
		public static final String TIME = "time";
		public static final String EXTRAS="extras";
		
		
	}
}
