package com.lanmeren.ac.dto;

/**
 * Per-user access state. The locked and resetcred flags are stored as shorts, where 1 means set
 * and 0 means cleared.
 */
public class AccessDetailsDto {

	private String userid;
	private Long accessts;
	private Long lastaccessts;
	private short locked = 0;
	private short resetcred = 0;
	private short invalidcredcnt;
	private String accesstoken;
	private long updatets;
	private boolean persisted;

	/**
	 * @return the userid
	 */
	public String getUserid() {
		return userid;
	}

	/**
	 * @param userid
	 *            the userid to set
	 */
	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * @return the accessts
	 */
	public Long getAccessts() {
		return accessts;
	}

	/**
	 * @param accessts
	 *            the accessts to set
	 */
	public void setAccessts(Long accessts) {
		this.accessts = accessts;
	}

	/**
	 * @return the lastaccessts
	 */
	public Long getLastaccessts() {
		return lastaccessts;
	}

	/**
	 * @param lastaccessts
	 *            the lastaccessts to set
	 */
	public void setLastaccessts(Long lastaccessts) {
		this.lastaccessts = lastaccessts;
	}

	/**
	 * Only the flag changes; invalidcredcnt keeps its value.
	 */
	public void lockAccount() {
		locked = 1;
	}

	public void unlockAccount() {
		locked = 0;
	}

	/**
	 * @return whether the account is locked
	 */
	public boolean isLocked() {
		// Only the value 1 counts as locked. Any other number stored through setLocked, such as 2,
		// reads as unlocked.
		return locked == 1;
	}

	/**
	 * @return the locked
	 */
	public short getLocked() {
		return locked;
	}

	/**
	 * @param locked
	 *            the locked to set
	 */
	public void setLocked(short locked) {
		this.locked = locked;
	}

	/**
	 * @return the invalidcredcnt
	 */
	public short getInvalidcredcnt() {
		return invalidcredcnt;
	}

	/**
	 * @param invalidcredcnt
	 *            the invalidcredcnt to set
	 */
	public void setInvalidcredcnt(short invalidcredcnt) {
		this.invalidcredcnt = invalidcredcnt;
	}

	/**
	 * @return the accesstoken
	 */
	public String getAccesstoken() {
		return accesstoken;
	}

	/**
	 * @param accesstoken
	 *            the accesstoken to set
	 */
	public void setAccesstoken(String accesstoken) {
		this.accesstoken = accesstoken;
	}

	/**
	 * @return the updatets
	 */
	public long getUpdatets() {
		return updatets;
	}

	/**
	 * @param updatets
	 *            the updatets to set
	 */
	public void setUpdatets(long updatets) {
		this.updatets = updatets;
	}

	/**
	 * @return the persisted
	 */
	public boolean isPersisted() {
		return persisted;
	}

	/**
	 * @param persisted
	 *            the persisted to set
	 */
	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}

	/**
	 * @return the resetcred
	 */
	public short getResetcred() {
		return resetcred;
	}

	/**
	 * @param resetcred
	 *            the resetcred to set
	 */
	public void setResetcred(short resetcred) {
		this.resetcred = resetcred;
	}

	/**
	 * There is no matching clear method; the flag goes back to 0 only through setResetcred(0).
	 */
	public void resetCredentials() {
		resetcred = 1;
	}

	/**
	 * @return whether the credentials must be reset
	 */
	public boolean isResetCredentials() {
		return resetcred == 1;
	}

	/**
	 * @return whether no access has been recorded yet
	 */
	public boolean isFirstTimeAccess() {
		// True only while both timestamps are null; setting either one ends first-time access.
		return (accessts == null && lastaccessts == null);
	}
}
