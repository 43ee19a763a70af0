/*
 * Shared message-status strings: KEY_STATE names the state field and each STATE_ constant is a
 * status value.
 */
package net.soldavia.noteshare.messaging;

public interface JSONConstants {
	public static final String STATE_SUCCESS = "success";
	public static final String STATE_FAILED = "failed";
	public static final String STATE_WARNING = "warning";
	public static final String STATE_USER_UNKNOWN = "userunknown";

	public static final String KEY_STATE = "state";
}
