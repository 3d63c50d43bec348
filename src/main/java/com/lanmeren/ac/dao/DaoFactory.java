/*
 * Holds one DAO for each data area and chooses their implementations in two steps: init asks the
 * subclass for the schema version, then passes it to the subclass's initializeDao, which fills the
 * protected fields. If reading the version fails, version 0 is used instead, so construction goes
 * on with the older DAO set instead of failing. When a subclass leaves the access-details or
 * blacklist DAO unset, the getters create no-op fallbacks on first use; the other getters return
 * their field as it is, null included.
 */
package com.lanmeren.ac.dao;

import com.lanmeren.ac.ACV;
import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.AccessDetailsDto;
import com.lanmeren.ac.dto.CredentialsBlackListDto;

import java.util.Collections;
import java.util.List;

/**
 * Data access objects factory
 */
public abstract class DaoFactory {

	protected AuthenticationConfigDao configDao;
	protected UserDao userDao;
	protected CredentialsDao credentialsDao;
	protected AuditLogDao auditLogDao;
	protected AccessDetailsDao accessDetailsDao;
	protected CredentialsBlackListDao blackListDao;

	/**
	 * milepost the version
	 */
	@ACV(version = 1)
	private class EmptyAccessDetailsDao implements AccessDetailsDao {

		/**
		 * Builds a new record with all three timestamps set to now, so every lookup looks like an
		 * access happening at this moment; nothing is stored.
		 */
		@Override
		public AccessDetailsDto getAccessDetails(String userid) throws AuthenticationDataException {

			long timestamp = System.currentTimeMillis();

			AccessDetailsDto dto = new AccessDetailsDto();
			dto.setUserid(userid);
			dto.setAccessts(timestamp);
			dto.setLastaccessts(timestamp);
			dto.setUpdatets(timestamp);

			return dto;
		}

		@Override
		public int updateAccessDetails(AccessDetailsDto accessDetails) throws AuthenticationDataException {
			// Reports one affected row without writing anything, as does the delete below.
			return 1;
		}

		@Override
		public int deleteAccessDetails(String userid) throws AuthenticationDataException {
			return 1;
		}
	}

	/**
	 * milepost the version
	 */
	@ACV(version = 1)
	private class EmptyCredentialsBlackListDao implements CredentialsBlackListDao {

		@Override
		public List<CredentialsBlackListDto> getAllCredentialsBlackList() throws AuthenticationDataException {
			// An always-empty blacklist: nothing is listed, and the lookup below returns null for
			// any secret.
			return Collections.emptyList();
		}

		@Override
		public CredentialsBlackListDto getCredentialsBlackList(String secret) throws AuthenticationDataException {
			return null;
		}

		@Override
		public int createCredentialsBlackList(String secret, String description, long timestamp)
				throws AuthenticationDataException {
			return 1;
		}

		@Override
		public int deleteCredentialsBlackList(String secret) throws AuthenticationDataException {
			return 1;
		}
	}

	protected abstract int getSupportVersion() throws AuthenticationDataException;

	protected abstract void initializeDao(int version);

	/**
	 * The failure is taken only to give the fallback call its own signature; it is dropped without
	 * logging.
	 */
	private void initializeDao(int version, @SuppressWarnings("unused") AuthenticationDataException suppressed) {
		initializeDao(version);
	}

	/**
	 * Both abstract calls use the subclass's data source, so subclass constructors set it first
	 * and call this last.
	 */
	protected void init() {
		try {
			initializeDao(getSupportVersion());
		} catch (AuthenticationDataException e) {
			initializeDao(0, e);
		}
	}

	public AuthenticationConfigDao getConfigDao() {
		return configDao;
	}

	public UserDao getUserDao() {
		return userDao;
	}

	public CredentialsDao getCredentialsDao() {
		return credentialsDao;
	}

	public AuditLogDao getAuditLogDao() {
		return auditLogDao;
	}

	/**
	 * Creates the no-op DAO on the first call when initializeDao set none, as happens for versions
	 * below 2.
	 */
	public AccessDetailsDao getAccessDetailsDao() {
		if (null == accessDetailsDao) {
			accessDetailsDao = new EmptyAccessDetailsDao();
		}

		return accessDetailsDao;
	}

	public CredentialsBlackListDao getBlackListDao() {
		if (null == blackListDao) {
			blackListDao = new EmptyCredentialsBlackListDao();
		}

		return blackListDao;
	}
}
