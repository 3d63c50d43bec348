package com.lanmeren.ac;

import com.lanmeren.ac.dao.AuditLogDao;
import com.lanmeren.ac.dao.AuthenticationConfigDao;
import com.lanmeren.ac.dao.CredentialsDao;
import com.lanmeren.ac.dao.DaoFactory;
import com.lanmeren.ac.dao.UserDao;
import com.lanmeren.ac.dto.AccessDetailsDto;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.CredentialsBlackListDto;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.local.CredentialsV2Utils;
import com.lanmeren.ac.local.LocalUtils;
import com.lanmeren.ac.token.AccessTokenUtils;
import com.lanmeren.ac.util.CommonUtils;
import com.lanmeren.ac.validation.PasswordRuleValidator;
import com.lanmeren.ac.validation.PasswordRuleValidatorFactory;

import java.security.Principal;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * <p>
 * Default credentials service: validates, changes and resets credentials and
 * locks or unlocks accounts.
 * </p>
 */
public class DefaultCredentialsService extends DefaultService {

	/**
	 * Constructor for creating a new instance of {@code DefaultCredentialsService} using
	 * the provided {@code DaoFactory}.
	 *
	 * @param factory the {@code DaoFactory} containing the required DAO
	 *                implementations.
	 */
	public DefaultCredentialsService(DaoFactory factory) {
		super(factory);
	}

	/**
	 * Constructs a new instance of {@code DefaultCredentialsService} with the specified DAO
	 * implementations.
	 *
	 * @param auditLogDao             the DAO used for audit log operations.
	 * @param authenticationConfigDao the DAO used for authentication configuration
	 *                                operations.
	 * @param userDao                 the DAO used for user-related operations.
	 * @param credentialsDao          the DAO used for credentials-related
	 *                                operations.
	 */
	public DefaultCredentialsService(AuditLogDao auditLogDao, AuthenticationConfigDao authenticationConfigDao,
		UserDao userDao, CredentialsDao credentialsDao) {
		super(auditLogDao, authenticationConfigDao, userDao, credentialsDao);
	}

	public void validateCredentialsPolicy(char[] secret) throws ACException {
		PasswordRuleValidator validator = getPasswordRuleValidator(null);
		String[] blacklist = getBlackList(validator.getConfig());
		validator.validatePasswordRule(null, secret, null, null, blacklist);
	}

	public void validateCredentialsPolicy(String userid, char[] secret) throws ACException {
		validateCredentialsPolicy(userid, secret, true);
	}

	public void validateCredentialsPolicy(String userid, char[] secret, boolean userExist) throws ACException {
		PasswordRuleValidator validator = getPasswordRuleValidator(null);
		UserDto user = null;
		if (userExist)
			user = isValidateUser(validator.getConfig(), userid);
		else if (null != userid && !"".equals(userid)) {
			user = new UserDto();
			user.setUserid(userid);
			user.setActivate(false);
		}
		String[] blacklist = getBlackList(validator.getConfig());
		validator.validatePasswordRule(user, secret, null, null, blacklist);
	}

	/**
	 * Validates a credentials policy.
	 * 
	 * @param requesterAccessToken the access token of the requester.
	 * @param userid               the ID of the user.
	 * @param secret               the secret (password) of the user.
	 * @param key                  the encryption key used for the validation process.
	 * @throws ACException if an error occurs during validation.
	 */
	public void validateCredentialsPolicy(String requesterAccessToken, String userid, char[] secret, String key)
		throws ACException {
		PasswordRuleValidator validator = getPasswordRuleValidator(key);
		UserDto user = isValidateUser(validator.getConfig(), userid);
		TrinityPrincipal principal;
		try {
			principal = getRequesterPrincipal(requesterAccessToken);
		} catch (ACException ignore) {
			log.error(ignore);
			principal = null;
		}
		Deque<CredentialsDto> list;
		try {
			list = credentialsDao.getCredentialsList(userid);
		} catch (AuthenticationDataException ignore) {
			log.error(ignore);
			list = null;
		}
		try {
			String[] blacklist = getBlackList(validator.getConfig());
			validator.validatePasswordRule(user, secret, list, principal, blacklist);
		} finally {
			if (null != list) {
				list.clear();
			}
		}
	}

	/**
	 * @deprecated
	 * @param userid the ID of the user.
	 * @param secret the secret (password) of the user.
	 * @param key    the encryption key used for the validation process.
	 * @throws ACException if an error occurs during validation.
	 */
	@Deprecated
	public void validateCredentialsPolicy(String userid, char[] secret, String key) throws ACException {
		validateCredentialsPolicy(null, userid, secret, key);
	}

	/**
	 * Validates the current credentials for a user.
	 * 
	 * @param userid the ID of the user.
	 * @param secret the secret (password) of the user.
	 * @param key    the encryption key used for the validation process.
	 * @throws ACException if an error occurs during validation.
	 */
	public void isValidCurrentCredentials(String userid, char[] secret, String key) throws ACException {
		ACException suppressed = new ACException(ErrorCodes.EAC60003);
		AuthenticationConfigDto config;
		UserDto user;
		CredentialsDto userCredentials;
		try {
			config = authenticationConfigDao.getAuthenticationConfig();
			config.setDefaultKey(key);
			user = isValidateUser(config, userid);
			userCredentials = credentialsDao.getCredentials(userid);
		} catch (ACException | AuthenticationDataException e) {
			suppressed.addSuppressed(e);
			throw suppressed;
		}

		AuthenticatorHelper helper = createAuthenticatorHelper(config, user, userCredentials);
		try {
			helper.help(new UsernamePasswordCredentials(userid, secret));
		} catch (ACException e) {
			suppressed.addSuppressed(e);
			throw suppressed;
		}
	}

	public void changeCredentials(String module, String ip, String requesterAccessToken, String userid, char[] secret,
		long timestamp, String key) throws ACException {
		Principal principal = internalUpdateNewCredentials(ip, requesterAccessToken, userid, secret, timestamp, key);
		addAuditLog(newAuditLogBuilder().module(module).ip(ip)
			.userid(null == principal ? userid : principal.getName()).action(ACConstants.CREDENTIALS_METHOD_EDIT).targetType(ACConstants.TYPE)
			.parameterDescription(userid + " - credentials reset").parameteruid("").level(ACConstants.AUDIT_LOG_LEVEL)
			.updateTimestamp(timestamp).build());
	}

	public void resetCredentials(String module, String ip, String requesterAccessToken, String userid, char[] secret,
		long timestamp) throws ACException {
		Principal principal = internalUpdateNewCredentials(ip, requesterAccessToken, userid, secret, timestamp, null);
		addAuditLog(newAuditLogBuilder().module(module).ip(ip)
			.userid(null == principal ? userid : principal.getName()).action(ACConstants.CREDENTIALS_METHOD_EDIT).targetType(ACConstants.TYPE)
			.parameterDescription(userid + " - credentials reset").parameteruid("").level(ACConstants.AUDIT_LOG_LEVEL)
			.updateTimestamp(timestamp).build());
	}

	private Principal internalUpdateNewCredentials(String ip, String requesterAccessToken, String userid,
		char[] secret, long timestamp, String key) throws ACException {

		TrinityPrincipal principal;
		try {
			principal = getRequesterPrincipal(requesterAccessToken);
		} catch (ACException ignore) {
			log.error(ignore);
			principal = null;
		}

		PasswordRuleValidator validator = getPasswordRuleValidator(key);
		UserDto user = isValidateUser(validator.getConfig(), userid);
		Deque<CredentialsDto> list;
		try {
			list = credentialsDao.getCredentialsList(userid);
		} catch (AuthenticationDataException e) {
			throw new ACException(e, ErrorCodes.EAC10001);
		}
		try {
			String[] blacklist = getBlackList(validator.getConfig());
			validator.validatePasswordRule(user, secret, list, principal, blacklist);
			changeCredentials(validator.getConfig(), user, secret, timestamp, list);
		} finally {
			list.clear();
			CommonUtils.wipe(secret);
		}
		return principal;
	}

	/**
	 * @deprecated
	 * @param module    the module name.
	 * @param ip        the IP address.
	 * @param userid    the ID of the user.
	 * @param secret    the secret (password) of the user.
	 * @param timestamp the timestamp.
	 * @param key       the encryption key used for the change process.
	 * @throws ACException if an error occurs during the change process.
	 */
	@Deprecated
	public void changeCredentials(String module, String ip, String userid, char[] secret, long timestamp, String key)
		throws ACException {
		changeCredentials(module, ip, null, userid, secret, timestamp, key);
	}

	void changeCredentialsWithoutValidation(String module, String ip, String userid, char[] secret, long timestamp,
		String key) throws ACException {

		AuthenticationConfigDto config;
		try {
			config = authenticationConfigDao.getAuthenticationConfig();
			config.setDefaultKey(key);
		} catch (AuthenticationDataException e) {
			throw new ACException(e, ErrorCodes.EAC10001);
		}
		UserDto user = isValidateUser(config, userid);
		Deque<CredentialsDto> list;
		try {
			list = credentialsDao.getCredentialsList(userid);
		} catch (AuthenticationDataException e) {
			throw new ACException(e, ErrorCodes.EAC10001);
		}
		try {
			changeCredentials(config, user, secret, timestamp, list);
			addAuditLog(newAuditLogBuilder().module(module).ip(ip).userid(userid).action(ACConstants.CREDENTIALS_METHOD_EDIT).targetType(ACConstants.TYPE)
				.parameterDescription(userid + " - credentials changed").parameteruid("").level(ACConstants.AUDIT_LOG_LEVEL)
				.updateTimestamp(timestamp).build());
		} finally {
			list.clear();
			CommonUtils.wipe(secret);
		}
	}

	private void changeCredentials(AuthenticationConfigDto config, UserDto user, char[] secret, long timestamp,
		Deque<CredentialsDto> list) throws ACException {
		String hashed;
		switch (config.getConfigSettings(ConfigSettings.AUTHC_VERSION)) {
		case 2:
			hashed = CredentialsV2Utils.hash(secret);
			break;
		default:
			hashed = LocalUtils.encrypt(secret, config.getDefaultKey());
		}
		updateCredentials(user, hashed, timestamp);

		updateAccessDetails(config, user);

		// drop the oldest history entries beyond the duplicate-check window
		CredentialsDto target = null;
		int removeHistory = config.getNoDuplicateSecret() > 0 ? config.getNoDuplicateSecret() - 1 : 0;
		while (list.size() > removeHistory) {
			target = list.pollLast();
			if (target == null) {
				break;
			}
			try {
				credentialsDao.deleteCredentials(target);
			} catch (AuthenticationDataException e) {
				throw new ACException(e, ErrorCodes.WAC63002);
			}
		}
	}

	private void updateAccessDetails(AuthenticationConfigDto config, UserDto user) {
		boolean applyFirstTimeAccessRule = config
			.isConfigSettingsEnabled(ConfigSettings.ENABLE_AUTHC_RESET_CREDENTIALS_ONFIRSTACCESS)
			&& !user.isOnlyForExecution() && !powerUserRule.isValid(user)
			&& !ldapRule.isValid(config, user, AuthenticatorModes.EXECUTION);
		AccessDetailsDto accessDetails = null;
		try {
			accessDetails = accessDetailsDao.getAccessDetails(user.getUserid());
			accessDetails.setResetcred((short) 0);
		} catch (AuthenticationDataException ignore) {
			log.error(ignore);
			accessDetails = new AccessDetailsDto();
		}
		if (applyFirstTimeAccessRule && accessDetails.isFirstTimeAccess()) {
			accessDetails.resetCredentials();
		}
		try {
			accessDetailsDao.updateAccessDetails(accessDetails);
		} catch (AuthenticationDataException ignore) {
			log.error(ignore);
		}
	}

	/**
	 * @deprecated this method is deprecated and should not be used.
	 * @param userid    the ID of the user.
	 * @param secret    the secret (password) of the user.
	 * @param timestamp the timestamp.
	 * @param key       the encryption key used for the operation.
	 * @return never returns normally.
	 * @throws ACException declared by the overridden method.
	 * @throws UnsupportedOperationException always.
	 */
	@Deprecated
	@Override
	public Principal doService(String userid, char[] secret, long timestamp, String key) throws ACException {
		throw new UnsupportedOperationException("deprecated");
	}

	private void updateCredentials(UserDto user, String hashed, long timestamp) throws ACException {
		try {
			int result = credentialsDao.createCredentials(user.getUserid(), hashed, timestamp);
			if (result < 1) {
				throw new ACException(ErrorCodes.EAC10002);
			}
		} catch (AuthenticationDataException e) {
			throw new ACException(e, ErrorCodes.EAC10001);
		}
	}

	private TrinityPrincipal getRequesterPrincipal(String requesterAccessToken) throws ACException {
		if (null != requesterAccessToken && !"".equals(requesterAccessToken)) {
			return AccessTokenUtils.validateAccessToken(requesterAccessToken);
		}
		return null;
	}

	private String[] getBlackList(AuthenticationConfigDto config) {
		if (!config.isConfigSettingsEnabled(ConfigSettings.ENABLE_SECRET_BLACKLIST)) {
			return new String[0];
		}
		List<CredentialsBlackListDto> list;
		try {
			list = blackLisDao.getAllCredentialsBlackList();
		} catch (AuthenticationDataException ignore) {
			log.error(ignore);
			list = Collections.emptyList();
		}
		String[] blacklist = new String[list.size()];
		int index = 0;
		for (CredentialsBlackListDto dto : list) {
			blacklist[index] = dto.getHash();
			index++;
		}
		return blacklist;
	}

	private PasswordRuleValidator getPasswordRuleValidator(String key) throws ACException {
		AuthenticationConfigDto config;
		try {
			config = authenticationConfigDao.getAuthenticationConfig();
			config.setDefaultKey(key);
		} catch (AuthenticationDataException e) {
			throw new ACException(e, ErrorCodes.EAC10001);
		}
		return PasswordRuleValidatorFactory.createValidator(config);
	}

	public int lockAccount(String module, String ip, String requesterAccessToken, String userid) {
		TrinityPrincipal principal;
		try {
			principal = getRequesterPrincipal(requesterAccessToken);
			if (null == principal) {
				return -1;
			}
		} catch (ACException e) {
			log.error(e);
			return -1;
		}
		AccessDetailsDto dto = getAccessDetails(userid);
		dto.lockAccount();
		try {
			return accessDetailsDao.updateAccessDetails(dto);
		} catch (AuthenticationDataException e) {
			log.error(e);
			return 0;
		} finally {
			try {
				addAuditLog(newAuditLogBuilder().module(module).ip(ip)
					.userid(principal.getName()).action(ACConstants.ACCOUNT_METHOD_LOCK).targetType(ACConstants.TYPE)
					.parameterDescription(userid).parameteruid("").level(ACConstants.AUDIT_LOG_LEVEL)
					.updateTimestamp(System.currentTimeMillis()).build());
			} catch (ACException e) {
				log.error(e);
			}
		}
	}

	public int unlockAccount(String module, String ip, String requesterAccessToken, String userid) {
		TrinityPrincipal principal;
		try {
			principal = getRequesterPrincipal(requesterAccessToken);
			if (null == principal) {
				return -1;
			}
		} catch (ACException e) {
			log.error(e);
			return -1;
		}
		AccessDetailsDto dto = getAccessDetails(userid);
		dto.unlockAccount();
		try {
			return accessDetailsDao.updateAccessDetails(dto);
		} catch (AuthenticationDataException e) {
			log.error(e);
			return 0;
		} finally {
			try {
				addAuditLog(newAuditLogBuilder().module(module).ip(ip)
					.userid(principal.getName()).action(ACConstants.ACCOUNT_METHOD_UNLOCK).targetType(ACConstants.TYPE)
					.parameterDescription(userid).parameteruid("").level(ACConstants.AUDIT_LOG_LEVEL)
					.updateTimestamp(System.currentTimeMillis()).build());
			} catch (ACException e) {
				log.error(e);
			}
		}
	}
}
