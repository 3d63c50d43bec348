package com.lanmeren.ac;

import com.lanmeren.ac.dao.AccessDetailsDao;
import com.lanmeren.ac.dao.AuditLogDao;
import com.lanmeren.ac.dao.AuthenticationConfigDao;
import com.lanmeren.ac.dao.CredentialsBlackListDao;
import com.lanmeren.ac.dao.CredentialsDao;
import com.lanmeren.ac.dao.DaoFactory;
import com.lanmeren.ac.dao.UserDao;
import com.lanmeren.ac.dto.AccessDetailsDto;
import com.lanmeren.ac.dto.AuditLogDto;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.local.LocalHelper;
import com.lanmeren.ac.local.LocalHelperV2;
import com.lanmeren.ac.rule.AuthenticateRule;
import com.lanmeren.ac.rule.AuthorizationRule;
import com.lanmeren.ac.rule.LdapAuthenticateRule;
import com.lanmeren.ac.rule.PowerUserRule;
import com.lanmeren.ac.token.AccessTokenUtils;
import com.lanmeren.ac.util.Log;

import java.security.Principal;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Abstract base class implementing the {@link AuthenticationService} interface,
 * providing common functionalities and resources for authentication services.
 */
public abstract class DefaultService implements AuthenticationService {

	/**
	 * Builder class for constructing AuditLogDto instances for logging audit
	 * events.
	 */
	public static class AuditLogBuilder {
		private String module;
		private String userid;
		private String action;
		private String targetType;
		private String parameteruid;
		private String parameterDescription;
		private char level;
		private String ip;
		private long updateTimestamp;

		/**
		 * Sets the module associated with the audit log.
		 *
		 * @param module the module name.
		 * @return the AuditLogBuilder instance for method chaining.
		 */
		public AuditLogBuilder module(String module) {
			this.module = module;
			return this;
		}

		/**
		 * Sets the user ID associated with the audit log.
		 *
		 * @param userid the user ID.
		 * @return the AuditLogBuilder instance for method chaining.
		 */
		public AuditLogBuilder userid(String userid) {
			this.userid = userid;
			return this;
		}

		/**
		 * Sets the action performed in the audit log.
		 *
		 * @param action the action description.
		 * @return the AuditLogBuilder instance for method chaining.
		 */
		public AuditLogBuilder action(String action) {
			this.action = action;
			return this;
		}

		/**
		 * Sets the target type associated with the audit log.
		 *
		 * @param targetType the target type.
		 * @return the AuditLogBuilder instance for method chaining.
		 */
		public AuditLogBuilder targetType(String targetType) {
			this.targetType = targetType;
			return this;
		}

		/**
		 * Sets the parameter UID associated with the audit log.
		 *
		 * @param parameteruid the parameter UID.
		 * @return the AuditLogBuilder instance for method chaining.
		 */
		public AuditLogBuilder parameteruid(String parameteruid) {
			this.parameteruid = parameteruid;
			return this;
		}

		/**
		 * Sets the parameter description associated with the audit log.
		 *
		 * @param parameterDescription the parameter description.
		 * @return the AuditLogBuilder instance for method chaining.
		 */
		public AuditLogBuilder parameterDescription(String parameterDescription) {
			this.parameterDescription = parameterDescription;
			return this;
		}

		/**
		 * Sets the log level for the audit log.
		 *
		 * @param level the log level.
		 * @return the AuditLogBuilder instance for method chaining.
		 */
		public AuditLogBuilder level(char level) {
			this.level = level;
			return this;
		}

		/**
		 * Sets the IP address associated with the audit log.
		 *
		 * @param ip the IP address.
		 * @return the AuditLogBuilder instance for method chaining.
		 */
		public AuditLogBuilder ip(String ip) {
			this.ip = ip;
			return this;
		}

		/**
		 * Sets the timestamp for the update of the audit log.
		 *
		 * @param updateTimestamp the update timestamp.
		 * @return the AuditLogBuilder instance for method chaining.
		 */
		public AuditLogBuilder updateTimestamp(long updateTimestamp) {
			this.updateTimestamp = updateTimestamp;
			return this;
		}

		/**
		 * Builds and returns an AuditLogDto instance based on the provided
		 * parameters.
		 *
		 * @return the constructed AuditLogDto instance.
		 */
		public AuditLogDto build() {
			AuditLogDto dto = new AuditLogDto();
			dto.setModule(null == module ? "unknown module" : module);
			dto.setAction(null == action ? "unknown action" : action);
			dto.setIp(null == ip ? "" : ip);
			dto.setLevel(level);
			dto.setParameterDescription(parameterDescription);
			dto.setParameteruid(parameteruid);
			dto.setTargetType(targetType);
			dto.setUserid(null == userid ? "unknown userid" : userid);
			dto.setUpdateTimestamp(updateTimestamp);
			return dto;
		}
	}

	/** A Log instance for logging messages related to AC events */
	protected Log log;

	/** The AccessDetails Data Access Object implementation */
	protected AccessDetailsDao accessDetailsDao;

	/** The Credentials BlackList Data Access Object implementation */
	protected CredentialsBlackListDao blackLisDao;

	/** The AuditLog Data Access Object implementation */
	protected AuditLogDao auditLogDao;

	/** The AuthenticationConfig Data Access Object implementation */
	protected AuthenticationConfigDao authenticationConfigDao;

	/** The User Data Access Object implementation */
	protected UserDao userDao;

	/** The Credentials Data Access Object implementation */
	protected CredentialsDao credentialsDao;

	/** The LDAP authentication rule implementation */
	protected LdapAuthenticateRule ldapRule;

	/** The Power User rule implementation */
	protected PowerUserRule powerUserRule;

	/** The Authorization rule implementation */
	protected AuthorizationRule authorizationRule;

	{
		log = Log.getLogger();
	}

	/**
	 * Constructor for creating a new instance of {@code DefaultService} using the
	 * provided {@code DaoFactory}.
	 *
	 * @param factory the {@code DaoFactory} containing the required DAO
	 *                implementations.
	 */
	public DefaultService(DaoFactory factory) {
		this(factory.getAuditLogDao(), factory.getConfigDao(), factory.getUserDao(), factory.getCredentialsDao());
		accessDetailsDao = factory.getAccessDetailsDao();
		blackLisDao = factory.getBlackListDao();
	}
	
	/**
	 * Constructs a new instance of {@code DefaultService} with the specified DAO
	 * implementations.
	 *
	 * @param auditLogDao             the DAO used for audit log operations.
	 * @param authenticationConfigDao the DAO used for authentication configuration
	 *                                operations.
	 * @param userDao                 the DAO used for user-related operations.
	 * @param credentialsDao          the DAO used for credentials-related
	 *                                operations.
	 */
	public DefaultService(AuditLogDao auditLogDao, AuthenticationConfigDao authenticationConfigDao, UserDao userDao,
		CredentialsDao credentialsDao) {
		this.auditLogDao = auditLogDao;
		this.authenticationConfigDao = authenticationConfigDao;
		this.userDao = userDao;
		this.credentialsDao = credentialsDao;
		this.ldapRule = new LdapAuthenticateRule();
		this.powerUserRule = new PowerUserRule();
		this.authorizationRule = new AuthorizationRule();
	}
	
	public void setDefaultKey(String defaultKey) {
		// do nothing
	}

	/**
	 * @deprecated
	 * @param userid    the user ID.
	 * @param secret    the user's password or secret.
	 * @param timestamp the timestamp.
	 * @param key       the encryption key (deprecated).
	 * @return the Principal associated with the user.
	 * @throws ACException if an error occurs during user authentication.
	 */
	@Deprecated
	public abstract Principal doService(String userid, char[] secret, long timestamp, String key) throws ACException;

	/**
	 * Create a new {@code AuditLogBuilder} instance for constructing audit log
	 * entries.
	 *
	 * @return a new {@code AuditLogBuilder} instance.
	 */
	public AuditLogBuilder newAuditLogBuilder() {
		return new AuditLogBuilder();
	}

	/**
	 * Add an audit log entry to the underlying auditing repository or storage.
	 *
	 * @param dto the {@code AuditLogDto} representing the audit log entry to be
	 *            added.
	 * @throws ACException if an error occurs while adding the audit log entry.
	 */
	public void addAuditLog(AuditLogDto dto) throws ACException {
		try {
			auditLogDao.createAuditLog(dto);
		} catch (AuthenticationDataException e) {
			throw new ACException(e, ErrorCodes.EAC10001);
		}
	}

	/**
	 * Check whether the specified {@code userid} is valid and obtain the
	 * corresponding {@code UserDto} if it exists and meets the required conditions.
	 *
	 * @param config the {@code AuthenticationConfigDto} containing the
	 *               authentication configuration settings.
	 * @param userid the user ID to be validated.
	 * @return the corresponding {@code UserDto} if the user is valid.
	 * @throws ACException if the user is not found, is an LDAP user, or if an
	 *                     error occurs during validation.
	 */
	protected UserDto isValidateUser(AuthenticationConfigDto config, String userid) throws ACException {
		UserDto user;
		try {
			user = userDao.getUser(userid);
		} catch (AuthenticationDataException e) {
			throw new ACException(e, ErrorCodes.EAC10001);
		}
		if (null == user) {
			throw new ACException(ErrorCodes.EAC60001);
		}
		if (ldapRule.isValid(config, user, AuthenticatorModes.EXECUTION)) {
			throw new ACException(ErrorCodes.EAC63001);
		}

		return user;
	}

	/**
	 * Create a reset credentials access token for the specified {@code userid}.
	 *
	 * @param config the {@code AuthenticationConfigDto} containing the
	 *               authentication configuration settings.
	 * @param user   the {@code UserDto} representing the user for whom the reset
	 *               token is generated.
	 * @return the generated reset token as a string.
	 * @throws ACException if an error occurs during token generation.
	 */
	protected String createResetCredentialsToken(AuthenticationConfigDto config, UserDto user) throws ACException {
		ACException suppressed = new ACException(ErrorCodes.EAC60004);
		TrinityPrincipal principal = new TrinityPrincipal(user.getUserid());
		principal.setResetCredential(true);
		principal.setPowerUser(powerUserRule.isValid(user));
		int expireMinutes = config.getConfigSettings(ConfigSettings.RESET_CREDENTIALS_TOKEN_EXPIRE_MINUTES);
		try {
			return AccessTokenUtils.generateShortLiveToken("AC", expireMinutes, principal);
		} catch (ACException e) {
			suppressed.addSuppressed(e);
			throw suppressed;
		}
	}

	/**
	 * Create a reset credentials access token for the specified {@code userid}.
	 *
	 * @param userid the user ID for whom the reset token is generated.
	 * @return the generated reset token as a string.
	 * @throws ACException if an error occurs during token generation.
	 */
	protected String createResetCredentialsToken(String userid) throws ACException {
		ACException suppressed = new ACException(ErrorCodes.EAC60004);
		AuthenticationConfigDto config;
		UserDto user;
		try {
			config = authenticationConfigDao.getAuthenticationConfig();
			user = isValidateUser(config, userid);
		} catch (ACException | AuthenticationDataException e) {
			suppressed.addSuppressed(e);
			throw suppressed;
		}
		return createResetCredentialsToken(config, user);
	}

	/**
	 * Create an {@code AuthenticatorHelper} instance for user authentication based
	 * on the provided configuration, user, and user credentials.
	 *
	 * @param config          the {@code AuthenticationConfigDto} containing the
	 *                        authentication configuration settings.
	 * @param user            the {@code UserDto} representing the user for
	 *                        authentication.
	 * @param userCredentials the {@code CredentialsDto} containing the user's
	 *                        credentials.
	 * @return the created {@code AuthenticatorHelper} instance.
	 */
	protected AuthenticatorHelper createAuthenticatorHelper(AuthenticationConfigDto config, UserDto user,
		CredentialsDto userCredentials) {
		return createAuthenticatorHelper(config, user, userCredentials, Collections.emptyMap());
	}

	/**
	 * Create an {@code AuthenticatorHelper} instance for user authentication based
	 * on the provided configuration, user, user credentials, and a map of
	 * authentication rules.
	 *
	 * @param config          the {@code AuthenticationConfigDto} containing the
	 *                        authentication configuration settings.
	 * @param user            the {@code UserDto} representing the user for
	 *                        authentication.
	 * @param userCredentials the {@code CredentialsDto} containing the user's
	 *                        credentials.
	 * @param rules           a map of {@code AuthenticationRules} and corresponding
	 *                        {@code AuthenticateRule} implementations.
	 * @return the created {@code AuthenticatorHelper} instance.
	 */
	protected AuthenticatorHelper createAuthenticatorHelper(AuthenticationConfigDto config, UserDto user,
		CredentialsDto userCredentials, Map<AuthenticationRules, AuthenticateRule> rules) {
		boolean powerUser = powerUserRule.isValid(user);

		switch (config.getConfigSettings(ConfigSettings.AUTHC_VERSION)) {
		case 2:
			return new LocalHelperV2(userCredentials).powerUser(powerUser).authenticationRules(rules);
		default:
			return new LocalHelper(userCredentials).defaultKey(config.getDefaultKey()).powerUser(powerUser)
				.authenticationRules(rules);
		}
	}

	/**
	 * Get the maximum age of the access token in seconds.
	 *
	 * @return the maximum age of the access token in seconds.
	 */
	public long getAccessTokenMaxAgeInSeconds() {
		return getMaxAgeInSeconds(ConfigSettings.ACCESS_TOKEN_EXPIRE_MINUTES);
	}

	/**
	 * Get the maximum age of the reset credentials token in seconds.
	 *
	 * @return the maximum age of the reset credentials token in seconds.
	 */
	public long getResetTokenMaxAgeInSeconds() {
		return getMaxAgeInSeconds(ConfigSettings.RESET_CREDENTIALS_TOKEN_EXPIRE_MINUTES);
	}

	private long getMaxAgeInSeconds(ConfigSettings setting) {
		try {
			AuthenticationConfigDto config = authenticationConfigDao.getAuthenticationConfig();
			int minutes = config.getConfigSettings(setting);
			if (minutes <= 0) {
				return 0L;
			} else {
				return TimeUnit.MINUTES.toSeconds(minutes);
			}
		} catch (AuthenticationDataException e) {
			log.error(e);
			return -1L;
		}
	}

	public AccessDetailsDto getAccessDetails(String userid) {
		try {
			return accessDetailsDao.getAccessDetails(userid);
		} catch (AuthenticationDataException e) {
			log.error(e);
			AccessDetailsDto dto = new AccessDetailsDto();
			dto.setUserid(userid);
			dto.setUpdatets(System.currentTimeMillis());
			return dto;
		}
	}
}
