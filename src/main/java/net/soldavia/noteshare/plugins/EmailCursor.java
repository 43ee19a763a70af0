/*
 * Serves an in-memory list of Friend objects through the Cursor interface as three columns, _id,
 * name and username, with no database behind it. The filtering constructor keeps only friends
 * whose email, user name, last name or first name starts with the constraint, ignoring case. The
 * move methods only change pos, which starts at -1, and the getters index the list at pos
 * directly. Many Cursor members are empty or return fixed values.
 */
package net.soldavia.noteshare.plugins;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import net.soldavia.tools.friendsync.Friend;

public class EmailCursor implements Cursor{

	protected List<Friend> friends;
	protected String[] columnNames={"_id", "name", "username"};
	protected int pos=-1;
	
	public EmailCursor(List<Friend> friends){
		this.friends=friends;
	}
	
	public EmailCursor(List<Friend> friends, String constraint){
		// A null or empty constraint keeps the given list object itself, unfiltered; otherwise
		// "Jo" becomes "jo" and matches, for example, a first name "John".
		if(constraint!=null&&constraint.length()!=0){
			constraint=constraint.toLowerCase();
			List<Friend> result=new ArrayList<Friend>(friends.size());
			for(Friend f:friends){
				// The email is read without a null check, so every friend needs one; the other
				// three names are skipped when null.
				if(f.getEmail().toLowerCase().startsWith(constraint)||
						(f.getUserName()!=null&&f.getUserName().toLowerCase().startsWith(constraint))||
						(f.getLastName()!=null&&f.getLastName().toLowerCase().startsWith(constraint))||
						(f.getFirstName()!=null&&f.getFirstName().toLowerCase().startsWith(constraint))){
					result.add(f);
				}
			}
			this.friends=result;
		}else{
			this.friends=friends;
		}
	}
	
	@Override
	public void close() {

	}

	@Override
	public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {

	}

	@Override
	public void deactivate() {

	}

	@Override
	public byte[] getBlob(int columnIndex) {
		return null;
	}

	@Override
	public int getColumnCount() {
		return columnNames.length;
	}

	@Override
	public int getColumnIndex(String columnName) {
		// Linear search over the three names, returning -1 for an unknown column.
		for(int i=0;i<columnNames.length;i++){
			if(columnNames[i].equals(columnName)){
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getColumnIndexOrThrow(String columnName)
			throws IllegalArgumentException {
		return 0;
	}

	@Override
	public String getColumnName(int columnIndex) {
		return columnNames[columnIndex];
	}

	@Override
	public String[] getColumnNames() {
		return columnNames;
	}

	@Override
	public int getCount() {
		return friends.size();
	}

	@Override
	public double getDouble(int columnIndex) {
		return 0;
	}

	@Override
	public Bundle getExtras() {
		return null;
	}

	@Override
	public float getFloat(int columnIndex) {
		return 0;
	}

	@Override
	public int getInt(int columnIndex) {
		// Integer reads of any column return the row position, so _id read as an int or a long
		// equals the row index.
		return pos;
	}

	@Override
	public long getLong(int columnIndex) {
		return pos;
	}

	@Override
	public Uri getNotificationUri() {
		return null;
	}

	@Override
	public int getPosition() {
		return pos;
	}

	@Override
	public short getShort(int columnIndex) {
		return 0;
	}

	@Override
	public String getString(int columnIndex) {
		// Columns 0 and 1 both return the email, and column 2 returns the first name; other
		// indexes give null, and reading at -1 or past the end throws from the list.
		switch(columnIndex){
		case 0:
		case 1:
			return friends.get(pos).getEmail();
		case 2:
			return friends.get(pos).getFirstName();
		default:
			return null;
		}
		
	}

	@Override
	public int getType(int columnIndex) {
		return Cursor.FIELD_TYPE_STRING;
	}

	@Override
	public boolean getWantsAllOnMoveCalls() {
		return false;
	}

	@Override
	public void setExtras(Bundle extras) {

	}

	@Override
	public boolean isAfterLast() {
		// A pos equal to the size means past the end, which is where moveToNext lands after the
		// last row.
		return pos>=friends.size();
	}

	@Override
	public boolean isBeforeFirst() {
		return pos==-1;
	}

	@Override
	public boolean isClosed() {
		return false;
	}

	@Override
	public boolean isFirst() {
		return pos==0;
	}

	@Override
	public boolean isLast() {
		return pos==friends.size()-1;
	}

	@Override
	public boolean isNull(int columnIndex) {
		return false;
	}

	@Override
	public boolean move(int offset) {
		// Moves relative to pos with no clamping, so the position can leave the valid range; the
		// return value reports whether it still points at a row.
		pos=pos+offset;
		return (pos<friends.size()&&pos>=0);
	}

	@Override
	public boolean moveToFirst() {
		if(friends.size()==0) return false;
		pos=0;
		return true;
	}

	@Override
	public boolean moveToLast() {
		if(friends.size()==0) return false;
		pos=friends.size()-1;
		return true;
	}

	@Override
	public boolean moveToNext() {
		// Starting from -1, the first call lands on row 0, so a plain moveToNext loop visits every
		// friend.
		pos++;
		return pos<friends.size();
	}

	@Override
	public boolean moveToPosition(int position) {
		pos=position;
		return pos>=0&&pos<friends.size();
	}

	@Override
	public boolean moveToPrevious() {
		return false;
	}

	@Override
	public void registerContentObserver(ContentObserver observer) {

	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {

	}

	@Override
	public boolean requery() {
		return false;
	}

	@Override
	public Bundle respond(Bundle extras) {
		return null;
	}

	@Override
	public void setNotificationUri(ContentResolver cr, Uri uri) {

	}

	@Override
	public void unregisterContentObserver(ContentObserver observer) {

	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {

	}

}
