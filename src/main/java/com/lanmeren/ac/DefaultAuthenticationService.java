/*
 * Authenticates users with password, LDAP or JWT credentials, audits each public login, token
 * check and logout, and keeps per-user access details: failure count, lock state, access times and
 * the stored token salt. The public login sends JWT credentials to token validation and all other
 * credentials to the private login. That method loads config, user and access details, picks a
 * helper and runs it through DefaultAuthenticator. Failures are usually wrapped as EAC00001 with
 * the specific codes suppressed, and the audit message flattens them. Credentials are destroyed
 * once the helper has run, whether it succeeded or failed.
 */
package com.lanmeren.ac;

import com.lanmeren.ac.dao.AuditLogDao;
import com.lanmeren.ac.dao.AuthenticationConfigDao;
import com.lanmeren.ac.dao.CredentialsDao;
import com.lanmeren.ac.dao.DaoFactory;
import com.lanmeren.ac.dao.UserDao;
import com.lanmeren.ac.dto.AccessDetailsDto;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.ldap.LdapHelper;
import com.lanmeren.ac.rule.AuthenticateRule;
import com.lanmeren.ac.token.AccessTokenUtils;
import com.lanmeren.ac.token.JwtHelper;
import com.lanmeren.ac.util.CommonUtils;

import java.security.Principal;
import java.util.EnumSet;
import java.util.Map;

import javax.security.auth.DestroyFailedException;

public class DefaultAuthenticationService extends DefaultService
{
	/**
	 * DefaultAuthenticator has no fields, so one instance serves every call.
	 */
	private DefaultAuthenticator authenticator = new DefaultAuthenticator();
	
	public DefaultAuthenticationService(DaoFactory daoFactory)
	{
		super(daoFactory);
	}
	
	public DefaultAuthenticationService(AuditLogDao auditLogDao, AuthenticationConfigDao authenticationConfigDao, UserDao userDao, CredentialsDao credentialsDao)
	{
		super(auditLogDao, authenticationConfigDao, userDao, credentialsDao);
	}
	
    public Principal login(String module, String ip, String userid, Credentials credentials, long timestamp, String key, AuthenticatorModes modes) throws ACException
    {
    	// Token logins are audited under the token action, with validateToken's own clock time
    	// rather than the timestamp passed in here.
    	if (credentials instanceof JwtCredentials)
    	{
    		return validateToken(module, ip, userid, JwtCredentials.class.cast(credentials), modes);
    	} else
    	{
    		try
    		{
	    		Principal principal = login(userid, credentials, timestamp, key, modes);
	    		addAuditLog(this.newAuditLogBuilder().module(module).ip(ip).userid(userid).action(ACConstants.AUTHENTICATION_METHOD_LOGIN).targetType(ACConstants.TYPE).parameterDescription("").parameteruid("").level(ACConstants.AUDIT_LOG_LEVEL).updateTimestamp(timestamp).build());
	    		return principal;
    		} catch (ACException e)
    		{
    			// Builds the audit text as the main code's message followed by one tab-indented
    			// line per suppressed ACException; other suppressed throwables are skipped.
    			// Example: EAC00001 with suppressed EAC00002 gives "<EAC00001
    			// message>\n\t<EAC00002 message>".
    			StringBuilder msg = new StringBuilder(e.getErrorCode().getMessage()).append('\n');
    			for (Throwable t: e.getSuppressed())
				{
    				if (t instanceof ACException)
    				{
    					msg.append('\t').append(ACException.class.cast(t).getErrorCode().getMessage()).append('\n');
    				}
				}
    			// Drops the trailing newline; the builder always holds at least the newline
    			// appended at construction.
    			msg.setLength(msg.length() - 1);
    			addAuditLog(this.newAuditLogBuilder().module(module).ip(ip).userid(userid).action(ACConstants.AUTHENTICATION_METHOD_LOGIN).targetType(ACConstants.TYPE).parameterDescription(msg.toString()).parameteruid(e.getErrorCode().name()).level(ACConstants.AUDIT_LOG_LEVEL).updateTimestamp(timestamp).build());
    			// Rethrows the same exception after auditing, so the caller still sees the
    			// failure.
    			throw e;
    		}
    	}
    }
    
    public Principal validateToken(String module, String ip, String userid, JwtCredentials credentials, AuthenticatorModes modes) throws ACException
	{
    	// This one timestamp is used for both the success and the failure audit entry.
    	long timestamp = System.currentTimeMillis();
    	try
		{
    		Principal principal = validateTokenAndReturnPrincipal(userid, credentials, modes);
    		addAuditLog(this.newAuditLogBuilder().module(module).ip(ip).userid(userid).action(ACConstants.AUTHENTICATION_METHOD_TOKEN).targetType(ACConstants.TYPE).parameterDescription("").parameteruid("").level(ACConstants.AUDIT_LOG_LEVEL).updateTimestamp(timestamp).build());
    		return principal;
    	} catch (ACException e)
    	{
    		StringBuilder msg = new StringBuilder(e.getErrorCode().getMessage()).append('\n');
			for (Throwable t: e.getSuppressed())
			{
				if (t instanceof ACException)
				{
					msg.append('\t').append(ACException.class.cast(t).getErrorCode().getMessage()).append('\n');
				}
			}
			msg.setLength(msg.length() - 1);
			addAuditLog(this.newAuditLogBuilder().module(module).ip(ip).userid(userid).action(ACConstants.AUTHENTICATION_METHOD_TOKEN).targetType(ACConstants.TYPE).parameterDescription(msg.toString()).parameteruid(e.getErrorCode().name()).level(ACConstants.AUDIT_LOG_LEVEL).updateTimestamp(timestamp).build());
			throw e;
    	}
	}
    
    /**
     * Checks run in order: data error, missing user, inactive user, then an execution-only user in
     * NORMAL mode. Each check throws EAC00001 with the specific code suppressed. Execution-only
     * users pass in any mode other than NORMAL.
     */
    private UserDto getAndValidateUser(String userid, AuthenticatorModes modes) throws ACException
    {
    	UserDto user;
    	try
		{
			user = userDao.getUser(userid);
		} catch (AuthenticationDataException e)
		{
			ACException error = new ACException(ErrorCodes.EAC00001);
			error.addSuppressed(new ACException(e, ErrorCodes.EAC10001));
			throw error;
		}
    	if (null == user)
		{
			ACException mainError = new ACException(ErrorCodes.EAC00001);
			mainError.addSuppressed(new ACException(ErrorCodes.EAC00002));
			throw mainError;
		}
		if (!user.isActivate())
		{
			ACException mainError = new ACException(ErrorCodes.EAC00001);
			mainError.addSuppressed(new ACException(ErrorCodes.EAC00004));
			throw mainError;
		}
		if (modes == AuthenticatorModes.NORMAL && user.isOnlyForExecution())
		{
			ACException mainError = new ACException(ErrorCodes.EAC00001);
			mainError.addSuppressed(new ACException(ErrorCodes.EAC00003));
			throw mainError;
		}
		return user;
    }
    
    private AccessDetailsDto getAndValidateAccessDetails(UserDto user) throws ACException
    {
    	AccessDetailsDto accessDetails;
    	try
		{
			accessDetails = accessDetailsDao.getAccessDetails(user.getUserid());
		} catch (AuthenticationDataException e)
		{
			ACException error = new ACException(ErrorCodes.EAC00001);
			error.addSuppressed(new ACException(e, ErrorCodes.EAC10001));
			throw error;
		}
    	// Unlike the user checks, lock errors are thrown bare: EAC01007 for users powerUserRule
    	// accepts, EAC00007 for everyone else.
    	if (accessDetails.isLocked())
		{
    		if (powerUserRule.isValid(user))
    		{
    			throw new ACException(ErrorCodes.EAC01007);
    		} else
    		{
    			throw new ACException(ErrorCodes.EAC00007);
    		}
		}
    	return accessDetails;
    }
    
    /**
     * Validates the token first, then rechecks the user named in it; an ACException from either
     * step is wrapped under EAC00001. No audit entry is written and access details are not read.
     */
    public Principal validateAccessTokenAndReturnPrincipal(String accessToken, AuthenticatorModes modes) throws ACException
	{
		Principal principal;
		try
		{
			principal = AccessTokenUtils.validateAccessToken(accessToken);
			getAndValidateUser(principal.getName(), modes);
		} catch (ACException e)
		{
			ACException mainError = new ACException(ErrorCodes.EAC00001);
			mainError.addSuppressed(e);
			throw mainError;
		}
		return principal;
	}
    
    private Principal validateTokenAndReturnPrincipal(String userid, JwtCredentials credentials, AuthenticatorModes modes) throws ACException
	{
		UserDto user = getAndValidateUser(userid, modes);
		AccessDetailsDto accessDetails = getAndValidateAccessDetails(user);
		// The version comes from an annotation on the access-details DAO class. Above 1, the
		// stored base64 salt must exist and is loaded into the credentials; a null or empty salt
		// throws EAC00006. Otherwise no salt is set.
		long version = CommonUtils.getAnnotatedVersion(accessDetailsDao.getClass());
		
		if (version > 1)
		{
			String base64 = accessDetails.getAccesstoken();
			if (null == base64 || "".equals(base64))
			{
				throw new ACException(ErrorCodes.EAC00006);
			}
			credentials.setSalt(AccessTokenUtils.readBase64(base64));
		}
		
		AuthenticatorHelper helper = new JwtHelper(version);
		
		Principal principal = null;
		
		try
		{
			principal = authenticator.authenticate(credentials, helper);
		} catch (ACException e)
		{
			ACException mainError = new ACException(ErrorCodes.EAC00001);
			mainError.addSuppressed(e);
			throw mainError;
		} finally
		{
			// Destroys the credentials in finally, so this happens on success and failure alike. A
			// destroy failure is attached as WAC90101 only when a TrinityPrincipal was produced;
			// otherwise it is discarded.
			try
			{
				credentials.destroy();
			} catch (DestroyFailedException e)
			{
				if (null != principal && principal instanceof TrinityPrincipal)
				{
					TrinityPrincipal.class.cast(principal).addSuppressedError(new ACException(e, ErrorCodes.WAC90101));
				}
			}
		}
		
		return principal;
	}
    
    private Principal login(String userid, Credentials credentials, long timestamp, String key, AuthenticatorModes modes) throws ACException
    {
    	AuthenticationConfigDto config;
		UserDto user;
		AccessDetailsDto accessDetails;
		
		try
		{
			config = authenticationConfigDao.getAuthenticationConfig();
			// The caller's key is stored in the config before the rules and helpers below read it.
			config.setDefaultKey(key);
			user = getAndValidateUser(userid, modes);
			accessDetails = getAndValidateAccessDetails(user);
			// Records the attempt time; updateAccessTime later copies it into accessts.
			accessDetails.setUpdatets(timestamp);
		} catch (AuthenticationDataException e)
		{
			ACException error = new ACException(ErrorCodes.EAC00001);
			error.addSuppressed(new ACException(e, ErrorCodes.EAC10001));
			throw error;
		}
		
		long version = CommonUtils.getAnnotatedVersion(accessDetailsDao.getClass());
		// The same rule map feeds the password helper and, on failure, the invalid-attempt
		// counting.
		Map<AuthenticationRules, AuthenticateRule> authenticationRules = AuthenticationRules.getAuthenticationRules(config, modes);
		
		AuthenticatorHelper helper;
		ACException suppressed = null;
		
		// Helper choice order: JWT credentials first, then LDAP when ldapRule accepts the config,
		// user and mode, otherwise the stored credentials.
		if (credentials instanceof JwtCredentials)
    	{
			if (version > 1)
			{
				String base64 = accessDetails.getAccesstoken();
				if (null == base64 || "".equals(base64))
				{
					throw new ACException(ErrorCodes.EAC00006);
				}
				JwtCredentials.class.cast(credentials).setSalt(AccessTokenUtils.readBase64(base64));
			}
			helper = new JwtHelper(version);
    	} else if (ldapRule.isValid(config, user, modes))
		{
    		helper = new LdapHelper(config);
		} else
		{
			CredentialsDto userCredentials = null;
			try
			{
				userCredentials = credentialsDao.getCredentials(userid);
			} catch (AuthenticationDataException e)
			{
				// A data error here does not abort: an empty CredentialsDto goes to the helper,
				// and the error is attached to the principal only on success.
				userCredentials = new CredentialsDto();
				suppressed = new ACException(e, ErrorCodes.EAC10001);
			}
			helper = createAuthenticatorHelper(config, user, userCredentials, authenticationRules);
		}
		
		Principal principal = null;
		
		try
		{
			principal = authenticator.authenticate(credentials, helper);
		} catch (ACException error)
		{
			// Failure steps in order: count the invalid attempt, which may lock the account and
			// throw EAC00008 or EAC01008; then handle expiry, which may rethrow the error with a
			// reset token. Only if neither throws is the error wrapped as EAC00001.
			validateMaximumInvalidCredentialsCount(authenticationRules, user, accessDetails, error);
			checkCredentialsExpiredResetRule(config, user, accessDetails, error);
			ACException mainError = new ACException(ErrorCodes.EAC00001);
			mainError.addSuppressed(error);
			throw mainError;
		} finally
		{
			try
			{
				credentials.destroy();
			} catch (DestroyFailedException e)
			{
				if (null != principal && principal instanceof TrinityPrincipal)
				{
					TrinityPrincipal.class.cast(principal).addSuppressedError(new ACException(e, ErrorCodes.WAC90101));
				}
			}
		}
		
		// Runs only for a TrinityPrincipal from username/password credentials. The access time is
		// saved before the reset check, so a pending reset still records this access. Tokens are
		// issued and the failure count cleared only after that check passes.
		if (principal instanceof TrinityPrincipal && credentials instanceof UsernamePasswordCredentials)
		{
			updateAccessTime(accessDetails);
			validateResetCredentialsRule(config, user, accessDetails);
			
			TrinityPrincipal tp = TrinityPrincipal.class.cast(principal);
			boolean roleAdministrator = authorizationRule.isAdministratorRole(config, user);
			tp.setRoleAdministrator(roleAdministrator);
			tp.addSuppressedError(suppressed);
			int minutes = config.getConfigSettings(ConfigSettings.ACCESS_TOKEN_EXPIRE_MINUTES);
			updateAccessToken(tp, accessDetails, minutes);
		}
		
		return principal;
    }
    
    /**
     * When reset is enabled and flagged for this user, throws EAC00010 carrying a new reset token,
     * so no access token is issued.
     */
    private void validateResetCredentialsRule(AuthenticationConfigDto config, UserDto user, AccessDetailsDto accessDetails) throws ACException
	{
		if (config.isConfigSettingsEnabled(ConfigSettings.ENABLE_AUTHC_RESET_CREDENTIALS) && accessDetails.isResetCredentials())
		{
			ACException mainError = new ACException(ErrorCodes.EAC00010);
			String resetCredentialsToken = createResetCredentialsToken(config, user);
			mainError.setResetCredentialsToken(resetCredentialsToken);
			throw mainError;
		}
	}
    
    private void checkCredentialsExpiredResetRule(AuthenticationConfigDto config, UserDto user, AccessDetailsDto accessDetails, ACException error) throws ACException
    {
    	// If the error codes include EAC00005 or EAC01005, the access time is still rolled
    	// forward. If they include EAC00010, the original error is rethrown with a reset token
    	// instead of being wrapped by the caller.
    	EnumSet<ErrorCodes> errors = CommonUtils.collectErrorCodes(error);
    	if (errors.contains(ErrorCodes.EAC00005) || errors.contains(ErrorCodes.EAC01005))
    	{
    		updateAccessTime(accessDetails);
    	}
		if (errors.contains(ErrorCodes.EAC00010))
		{
			String resetCredentialsToken = createResetCredentialsToken(config, user);
			error.setResetCredentialsToken(resetCredentialsToken);
			throw error;
		}
    }
    
    private void internalValidateMaximumInvalidCredentialsCount(AuthenticateRule rule, UserDto user, AccessDetailsDto accessDetails, ACException error) throws ACException
    {
    	// Example: a stored count of 4 becomes 5, and if the rule rejects 5 the account is locked.
    	// The count stops at Short.MAX_VALUE (32767) instead of wrapping negative. With a null
    	// rule the count is still saved, but nothing is locked.
    	Integer increment = accessDetails.getInvalidcredcnt() + 1;
		short cnt = (increment > Short.MAX_VALUE) ? Short.MAX_VALUE : increment.shortValue();
		
		accessDetails.setInvalidcredcnt(cnt);
		boolean excessInvalidMaxCnt = rule != null && !rule.isValid(cnt);
		
		if (excessInvalidMaxCnt)
		{
			accessDetails.lockAccount();
		}
		
		try
		{
			accessDetailsDao.updateAccessDetails(accessDetails);
		} catch (AuthenticationDataException dataError)
		{
			// A save failure is only logged, so the original authentication error still reaches
			// the caller.
			log.error(dataError);
		}
		
		if (excessInvalidMaxCnt)
		{
			ACException mainError = new ACException(powerUserRule.isValid(user) ? ErrorCodes.EAC01008: ErrorCodes.EAC00008);
			mainError.addSuppressed(error);
			throw mainError;
		}
    }
    
	private void validateMaximumInvalidCredentialsCount(Map<AuthenticationRules, AuthenticateRule> authenticationRules, UserDto user, AccessDetailsDto accessDetails, ACException error) throws ACException
	{
		// Only the listed codes count as invalid attempts: EAC20002 uses the password limit rule,
		// the other four use the LDAP limit rule. Anything else, such as the EAC00001 thrown for a
		// null principal, leaves the count unchanged.
		switch (error.getErrorCode())
		{
		case EAC20002:
			
			internalValidateMaximumInvalidCredentialsCount(authenticationRules.get(AuthenticationRules.MAX_INVALID_CREDENTIALS_COUNT), user, accessDetails, error);
				
			break;
		case EAC20005:
		case EAC21005:
		case EAC21002:
		case EAC22002:
			
			internalValidateMaximumInvalidCredentialsCount(authenticationRules.get(AuthenticationRules.ENABLE_LDAP_MAX_INVALID_CREDENTIALS_COUNT), user, accessDetails, error);
				
			break;
		default:
			break;
		}
	}
	
	private void updateAccessToken(TrinityPrincipal principal, AccessDetailsDto accessDetails, int minutes) throws ACException
	{
		// The principal gets the rolled access times before the tokens are generated from it.
		principal.setAccessTimeInMillis(accessDetails.getAccessts());
		principal.setLastAccessTimeInMillis(accessDetails.getLastaccessts());
		// Each successful login gets a new salt. It is stored as base64 so that token validation
		// can read it back with readBase64 when the DAO version is above 1.
		byte[] salt = AccessTokenUtils.getSalt();
		AccessTokenUtils.generateRefreshToken(salt, "AC", AccessTokenUtils.DEFAULT_REFRESH_TOKEN_MINUTES, principal);
		AccessTokenUtils.generateAccessToken("AC", minutes, principal);
		accessDetails.setAccesstoken(AccessTokenUtils.toBase64(salt));
		accessDetails.setInvalidcredcnt((short) 0);
		
		try
		{
			accessDetailsDao.updateAccessDetails(accessDetails);
		} catch (AuthenticationDataException e)
		{
			// A save failure becomes warning WAC10002 on the principal; the login still succeeds.
			ACException suppressed = new ACException(e, ErrorCodes.WAC10002);
			principal.addSuppressedError(suppressed);
		}
	}

	@Deprecated
    public Principal doService(String userid, char[] secret, long timestamp, String key, AuthenticatorModes modes) throws ACException
    {
    	return login(userid, new UsernamePasswordCredentials(userid, secret), timestamp, key, modes);
    }
    
	@Deprecated
	@Override
	public Principal doService(String userid, char[] secret, long timestamp, String key) throws ACException
	{
		// Same as above, with NORMAL mode.
		return login(userid, new UsernamePasswordCredentials(userid, secret), timestamp, key, AuthenticatorModes.NORMAL);
	}
    
    public void logout(String module, String ip, long timestamp, String userid) throws ACException
	{
    	try
		{
	    	AccessDetailsDto accessDetails = accessDetailsDao.getAccessDetails(userid);
	    	accessDetails.setUpdatets(timestamp);
	    	// Clearing the stored salt makes later token validation fail with EAC00006 when the
	    	// DAO version is above 1.
	    	accessDetails.setAccesstoken("");
			accessDetailsDao.updateAccessDetails(accessDetails);
		} catch (AuthenticationDataException e)
		{
			// Data errors throw EAC00009 before the audit entry, so a failed logout is not
			// audited.
			ACException error = new ACException(ErrorCodes.EAC00009);
			error.addSuppressed(new ACException(e, ErrorCodes.EAC10001));
			throw error;
		}
		addAuditLog(this.newAuditLogBuilder().module(module).ip(ip).userid(userid).action(ACConstants.AUTHENTICATION_METHOD_LOGOUT).targetType(ACConstants.TYPE).parameterDescription("").parameteruid("").level(ACConstants.AUDIT_LOG_LEVEL).updateTimestamp(timestamp).build());
	}
    
    /**
     * Shifts times: example, accessts 100 and updatets 200 become lastaccessts 100 and accessts
     * 200. Save errors are only debug-logged.
     */
    private void updateAccessTime(AccessDetailsDto accessDetails)
	{
		try
		{
			accessDetails.setLastaccessts(accessDetails.getAccessts());
			accessDetails.setAccessts(accessDetails.getUpdatets());
			accessDetailsDao.updateAccessDetails(accessDetails);
		} catch (AuthenticationDataException dataError)
		{
			log.debug(dataError);
		}
	}
}
