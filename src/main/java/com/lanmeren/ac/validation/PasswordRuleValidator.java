/*
 * Shared base for password rule validators. It holds the config and the policy types derived from
 * it, and offers one check method per rule, which subclasses call in their own order. Each check
 * builds a policy object and feeds it the secret. On failure it throws an EAC60002 error that
 * carries the policy's own error code as a suppressed exception. A null secret is swapped for an
 * empty array before any policy sees it.
 */
package com.lanmeren.ac.validation;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.local.LocalUtils;
import com.lanmeren.ac.rule.CredentialsBlackListPolicy;
import com.lanmeren.ac.rule.MaximumLengthPolicy;
import com.lanmeren.ac.rule.MinimumLengthPolicy;
import com.lanmeren.ac.rule.NoDuplicationPolicy;
import com.lanmeren.ac.rule.NoDuplicationV2Policy;
import com.lanmeren.ac.rule.NoModificationPolicy;
import com.lanmeren.ac.rule.NoUseridPolicy;
import com.lanmeren.ac.rule.PasswordPolicy;
import com.lanmeren.ac.rule.PasswordPolicyTypes;

import java.util.Deque;
import java.util.EnumSet;

public abstract class PasswordRuleValidator {
	/**
	 * Iterated in enum declaration order, which fixes the order of suppressed errors.
	 */
	protected EnumSet<PasswordPolicyTypes> policyTypes;
	protected AuthenticationConfigDto config;
	/**
	 * Zero-length type token for toArray, which then allocates an array sized to the history.
	 */
	private static final CredentialsDto[] EMPTY_CREDENTIALS_ARRAY = new CredentialsDto[0];
	private static final char[] EMPTY_CHARACTER_ARRAY = new char[0];
	
	/**
	 * Package-private, so instances come from the factory or from subclasses in this package.
	 */
	PasswordRuleValidator(final AuthenticationConfigDto config) {
		this.config = config;
		this.policyTypes = PasswordPolicyTypes.getSecretPolicies(config);
	}
	
	public AuthenticationConfigDto getConfig() {
		return config;
	}
	
	public abstract void validatePasswordRule(UserDto user, char[] secret, Deque<CredentialsDto> passwordHistory) throws ACException;
	public abstract void validatePasswordRule(UserDto user, char[] secret, Deque<CredentialsDto> passwordHistory, 
			TrinityPrincipal requestPrincipal ,String[] blacklist)
			throws ACException;
	
	protected void validatePasswordNoUseridPolicy(final UserDto user, char[] secret) throws ACException{
		final NoUseridPolicy policy = new NoUseridPolicy();	
		policy.setUserid(user.getUserid());
		if (!policy.isValid(getNoneNullEmptyCharacterArray(secret))) {
			final ACException error = new ACException(ErrorCodes.EAC60002);
			error.addSuppressed(new ACException(policy.getDefinedErrorCodes()));
			throw error;
		}		
	}
	
	/**
	 * Judges only the newest history entry, the deque head. On an empty deque peekFirst yields
	 * null, and the policy receives that null.
	 */
	protected void validateNoModificationPolicy(final UserDto user, final Deque<CredentialsDto> passwordHistory) throws ACException{
		final int days = config.getConfigSettings(ConfigSettings.SECRET_NOMODIFY_DAYS);
		final NoModificationPolicy policy = new NoModificationPolicy(passwordHistory.peekFirst(), days);
	
		// Passes null because the history entry and the day count were already given to the
		// constructor.
		if (!policy.isValid(null)) {
			final ACException error = new ACException(ErrorCodes.EAC60002);
			error.addSuppressed(new ACException(policy.getDefinedErrorCodes()));
			throw error;
		}
	}
	
	protected void validateNoModificationPolicyWithRequesterPrincipal(final TrinityPrincipal requestPrincipal, 
			final UserDto user, final Deque<CredentialsDto> passwordHistory)
			throws ACException{
		
		// The power-user and role-admin exemptions apply only when changing someone else's
		// password, never one's own.
		if (!requestPrincipal.getName().equals(user.getUserid())) {
			if (policyTypes.contains(PasswordPolicyTypes.NO_MODIFICATION_POWER_USER_IGNORE)
					&& requestPrincipal.isPowerUser())
				return;
			if (policyTypes.contains(PasswordPolicyTypes.NO_MODIFICATION_ROLE_ADMIN_IGNORE)
					&& requestPrincipal.isRoleAdministrator())
				return;
		}
		
		// A credential reset skips the age rule for any requester, own account included.
		if (requestPrincipal.isResetCredential())
			return;
		
		validateNoModificationPolicy(user, passwordHistory);
	}
	
	protected void validateNoDuplicatePasswordPolicy(final char[] secret, final Deque<CredentialsDto> passwordHistory) throws ACException{
		// The version is read on each call. Below 2 the secret is encrypted with the default key
		// before comparison; from 2 up, the newer policy gets the plain characters and holds the
		// history itself.
		final int version = config.getConfigSettings(ConfigSettings.AUTHC_VERSION);
		//validate No Duplicate Password
		if(version < 2){
			final NoDuplicationPolicy ndp = new NoDuplicationPolicy(config.getNoDuplicateSecret());
			if(!ndp.isValid(LocalUtils.encrypt(getNoneNullEmptyCharacterArray(secret), config.getDefaultKey())
					, passwordHistory.toArray(EMPTY_CREDENTIALS_ARRAY))){
				final ACException error = new ACException(ErrorCodes.EAC60002);
				error.addSuppressed(new ACException(ndp.getDefinedErrorCodes()));
				throw error;
			}
		}else{
			//AUTHC_VERSION >= 2, using new algorithm
			final NoDuplicationV2Policy ndpV2 = new NoDuplicationV2Policy(config.getNoDuplicateSecret(), passwordHistory.toArray(EMPTY_CREDENTIALS_ARRAY));
			if(!ndpV2.isValid(getNoneNullEmptyCharacterArray(secret))){
				final ACException error = new ACException(ErrorCodes.EAC60002);
				error.addSuppressed(new ACException(ndpV2.getDefinedErrorCodes()));
				throw error;
			}
		}
		
	}
	
	/**
	 * Runs every enabled content rule without stopping, so one error lists all failures. For
	 * example, if both a minimum length of 8 and the numeric level fail, the single EAC60002
	 * carries two suppressed errors, one with the text at least 8 characters.
	 */
	protected void validatePasswordContentPolicy(char[] secret) throws ACException{
		ACException error = null;
		for(final PasswordPolicyTypes type : policyTypes){
			final PasswordPolicy policy = type.getPasswordPolicy();
			switch (type) {
			case MINIMUM_LENGTH:
				final MinimumLengthPolicy helper = new MinimumLengthPolicy(config.getSecretMinimumLength()) ;
				if(! policy.isValid(getNoneNullEmptyCharacterArray(secret), helper)){
					if (null == error)
						error = new ACException(ErrorCodes.EAC60002);
					error.addSuppressed(new ACException(policy.getDefinedErrorCodes(), "at least "+ config.getSecretMinimumLength() + " characters."));
				}				
				break;
			case MAXIMUM_LENGTH:
				int value = config.getConfigSettings(ConfigSettings.SECRET_USER_MAX_LENGTH);
				final MaximumLengthPolicy maximum = new MaximumLengthPolicy(value) ;
				if(! policy.isValid(getNoneNullEmptyCharacterArray(secret), maximum)){
					if (null == error)
						error = new ACException(ErrorCodes.EAC60002);
					error.addSuppressed(new ACException(policy.getDefinedErrorCodes(), "no more than "+ value + " characters."));
				}	
				break;
			case LVL_NUMERIC:
			case LVL_UPPERCASE:
			case LVL_LOWERCASE:
			case LVL_ASCII_SPECIAL:
			// These level rules take no bound and need only the secret.
			case LVL_ASCII_DISPLAYABLE:
				if(! policy.isValid(getNoneNullEmptyCharacterArray(secret))){
					if (null == error)
						error = new ACException(ErrorCodes.EAC60002);
					error.addSuppressed(new ACException(policy.getDefinedErrorCodes()));
				}
				break;
			// Types not handled here, such as user-id, blacklist or power-user lengths, are left
			// to other methods or subclasses.
			default:
				break;
			}
		
		}
		if (null != error)
			throw error;
	}
	
	/**
	 * A null blacklist adds no entries, and ENABLE_SECRET_BLACKLIST_COMMON_FILE sets the flag
	 * passed to the policy.
	 */
	protected void validatePasswordBlacklistPolicy(final char[] secret, final String[] blacklist) throws ACException{
		final boolean enableCommonFile = config.isConfigSettingsEnabled(ConfigSettings.ENABLE_SECRET_BLACKLIST_COMMON_FILE);
		final CredentialsBlackListPolicy policy = new CredentialsBlackListPolicy(enableCommonFile);
		if(null != blacklist){
			for(final String hash : blacklist){
				policy.addBlackList(hash);
			}
		}
		if(!policy.isValid(getNoneNullEmptyCharacterArray(secret))){
			final ACException error = new ACException(ErrorCodes.EAC60002);
			error.addSuppressed(new ACException(policy.getDefinedErrorCodes()));
			throw error;
		}
	}
	
	/**
	 * Returns the shared zero-length array for null, so no policy ever receives null; being empty,
	 * it cannot be altered.
	 */
	protected char[] getNoneNullEmptyCharacterArray(final char[] array){
		return array == null ? EMPTY_CHARACTER_ARRAY : array;
	}
	
	
	
	
}
