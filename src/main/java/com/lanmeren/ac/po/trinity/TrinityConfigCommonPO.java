/*
 * Holds the shared configuration fields (version id, auth mode, default domain, LDAP server) for
 * configuration entities, with versionid as the key. Subclasses supply the table.
 */
package com.lanmeren.ac.po.trinity;

import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

/**
 * A mapped superclass has no table of its own; its fields become columns in each entity that
 * extends it.
 */
@MappedSuperclass
public abstract class TrinityConfigCommonPO {
    @Id
    private String versionid;
  
    private String authmode;
    
    private String defaultdomain;
    
    private String ldapserver;

	public String getVersionid() {
		return versionid;
	}

	public void setVersionid(String versionid) {
		this.versionid = versionid;
	}

	public String getAuthmode() {
		return authmode;
	}

	public void setAuthmode(String authmode) {
		this.authmode = authmode;
	}

	public String getDefaultdomain() {
		return defaultdomain;
	}

	public void setDefaultdomain(String defaultdomain) {
		this.defaultdomain = defaultdomain;
	}

	public String getLdapserver() {
		return ldapserver;
	}

	public void setLdapserver(String ldapserver) {
		this.ldapserver = ldapserver;
	}

}
