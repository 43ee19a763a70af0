/*
 * Maps the numeric status of the server's login test to named outcomes, with any unknown code
 * falling back to ERROR.
 */
package net.soldavia.noteshare.tasks;

public enum TestUserResult {

	NOTEXISTING(0), WRONGPASSWORD(1), OK(2), ERROR(3);
	protected int status;

	private TestUserResult(int status) {
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * For example 1 gives WRONGPASSWORD and 7 gives ERROR.
	 */
	public static TestUserResult getTestUserResultFor(int status) {
		TestUserResult result;
		switch (status) {
		case 0:
			result = TestUserResult.NOTEXISTING;
			break;
		case 1:
			result = TestUserResult.WRONGPASSWORD;
			break;
		case 2:
			result = TestUserResult.OK;
			break;
		default:
			result = TestUserResult.ERROR;
		}
		return result;
	}

}
