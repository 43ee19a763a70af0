package net.soldavia.tools.friendsync;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A friend from the address book: user name, first and last name and email. Parcelable, so a
 * list of friends can travel in an Intent to the address book plugin.
 */
public class Friend implements Parcelable {

	private final String userName;
	private final String firstName;
	private final String lastName;
	private final String email;

	public Friend(String userName, String firstName, String lastName, String email) {
		this.userName = userName;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
	}

	protected Friend(Parcel in) {
		this(in.readString(), in.readString(), in.readString(), in.readString());
	}

	public String getUserName() {
		return userName;
	}

	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public String getEmail() {
		return email;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Written in the order the Parcel constructor reads them.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(userName);
		dest.writeString(firstName);
		dest.writeString(lastName);
		dest.writeString(email);
	}

	public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
		@Override
		public Friend createFromParcel(Parcel in) {
			return new Friend(in);
		}

		@Override
		public Friend[] newArray(int size) {
			return new Friend[size];
		}
	};
}
