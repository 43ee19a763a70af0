package net.soldavia.noteshare.data;

import java.io.Serializable;

/**
 * An account of the app's server: login name and password, and the profile fields sent when the
 * account is created or updated. Serializable, so it can travel as an Intent extra.
 */
public class User implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String pwd;
	private String email;
	private String firstname;
	private String lastname;
	private String facebook_id;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPwd() {
		return pwd;
	}

	public void setPwd(String pwd) {
		this.pwd = pwd;
	}

	public String getEmail() {
		return email;
	}

	public String getFirstname() {
		return firstname;
	}

	public String getLastname() {
		return lastname;
	}

	public String getFacebook_id() {
		return facebook_id;
	}
}
