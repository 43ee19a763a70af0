package net.soldavia.noteshare.data;

/**
 * A message to or from another user or to the stream: text, an optional image file, sender,
 * receiver and time. id is the local database row (-1 while not stored), external_id the
 * server's id.
 */
public class Message {

	private int id = -1;
	private int external_id;
	private String filename;
	private boolean hasImage;
	private String text;
	private long time;
	private String fromuser;
	private String touser;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getExternal_id() {
		return external_id;
	}

	public void setExternal_id(int external_id) {
		this.external_id = external_id;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public boolean isHasImage() {
		return hasImage;
	}

	public void setHasImage(boolean hasImage) {
		this.hasImage = hasImage;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Milliseconds since the epoch.
	 */
	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String getFromuser() {
		return fromuser;
	}

	public void setFromuser(String fromuser) {
		this.fromuser = fromuser;
	}

	public String getTouser() {
		return touser;
	}

	public void setTouser(String touser) {
		this.touser = touser;
	}
}
