package net.soldavia.noteshare.messaging;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.soldavia.noteshare.R;

@RunWith(RobolectricTestRunner.class)
public class MessagingProviderTest {

	@Test
	public void anUpdateThroughTheResolverIsStoredForTheSelectedRowsOnly() {
		Application app = RuntimeEnvironment.getApplication();
		ContentResolver resolver = app.getContentResolver();
		Uri messages = Uri.parse("content://" + app.getString(R.string.messages_authority) + "/messages");
		for (int id = 5; id <= 6; id++) {
			ContentValues row = new ContentValues();
			row.put("externalid", id);
			row.put("fromuser", "ida");
			row.put("hasimage", false);
			row.put("new", true);
			resolver.insert(messages, row);
		}

		ContentValues seen = new ContentValues();
		seen.put("new", false);
		assertEquals(1, resolver.update(messages, seen, "externalid=?", new String[] { "5" }));

		Cursor rows = resolver.query(messages, new String[] { "externalid", "new" }, null, null, "externalid asc");
		rows.moveToFirst();
		assertEquals(0, rows.getInt(1));
		rows.moveToNext();
		assertEquals(1, rows.getInt(1));
		rows.close();
	}
}
