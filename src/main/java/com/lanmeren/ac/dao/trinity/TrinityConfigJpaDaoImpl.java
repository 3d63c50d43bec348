/*
 * Loads and saves the authentication configuration through JPA as one entity row that holds both
 * the LDAP settings and the password policy fields. getAuthenticationConfig takes the row with the
 * highest versionid from read and copies its fields into a DTO. updateAuthenticationConfig copies
 * the DTO fields into a fresh entity and passes it to the inherited update.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JpaDaoImpl;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.po.trinity.TrinityConfigPO;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

public class TrinityConfigJpaDaoImpl extends JpaDaoImpl implements TrinityConfigDao {

	public TrinityConfigJpaDaoImpl(EntityManagerFactory factory) {
		super(factory);
	}

	/**
	 * Opens a new EntityManager on each call and closes it in finally, even when the query throws;
	 * sorting by versionid descending puts the highest version first, and an empty table yields
	 * null.
	 */
	private TrinityConfigPO read() {
		EntityManager em = null;
		try {
			em = factory.createEntityManager();
			CriteriaBuilder builder = em.getCriteriaBuilder();
			CriteriaQuery<TrinityConfigPO> query = builder.createQuery(TrinityConfigPO.class);
			Root<TrinityConfigPO> root = query.from(TrinityConfigPO.class);
			query.select(root);
			query.orderBy(builder.desc(root.get("versionid")));
			TypedQuery<TrinityConfigPO> typed = em.createQuery(query);
			List<TrinityConfigPO> list = typed.getResultList();
			if (list.isEmpty()) {
				return null;
			} else {
				return list.get(0);
			}
		} finally {
			if (null != em && em.isOpen()) {
				em.close();
			}
		}
	}

	@Override
	public AuthenticationConfigDto getAuthenticationConfig() throws AuthenticationDataException {
		TrinityConfigPO configPO = read();
		if (null == configPO) {
			return null;
		}
		AuthenticationConfigDto authenticationConfig = new AuthenticationConfigDto();
		authenticationConfig.setUid(configPO.getVersionid());
		// Auth mode "1" means LDAP; any other value, or null, gives false.
		authenticationConfig.setLdapAuthentication("1".equals(configPO.getAuthmode()));
		authenticationConfig.setLdapServer(configPO.getLdapserver());
		authenticationConfig.setDefaultDomain(configPO.getDefaultdomain());
		authenticationConfig.setSecretRules(configPO.getPwdlevel());
		authenticationConfig.setSecretMinimumLength(configPO.getPwdminlen());
		authenticationConfig.setNoDuplicateSecret(configPO.getPwdcycle());
		authenticationConfig.setSecretMaximumLifeDays(configPO.getPwdexpireday());
		authenticationConfig.setAuthenticationRules(configPO.getPwdenforce());
		return authenticationConfig;
	}

	@Override
	public int updateAuthenticationConfig(AuthenticationConfigDto authenticationConfig)
			throws AuthenticationDataException {
		// Builds a new entity instead of loading the stored one, so every mapped field comes from
		// the DTO, and the uid is carried over as versionid.
		TrinityConfigPO configPO = new TrinityConfigPO();
		configPO.setVersionid(authenticationConfig.getUid());
		configPO.setAuthmode(authenticationConfig.isLdapAuthentication() ? "1" : "0");
		configPO.setDefaultdomain(authenticationConfig.getDefaultDomain());
		configPO.setLdapserver(authenticationConfig.getLdapServer());
		configPO.setPwdenforce(authenticationConfig.getAuthenticationRules());
		configPO.setPwdlevel(authenticationConfig.getSecretRules());
		configPO.setPwdcycle(authenticationConfig.getNoDuplicateSecret());
		configPO.setPwdexpireday(authenticationConfig.getSecretMaximumLifeDays());
		configPO.setPwdminlen(authenticationConfig.getSecretMinimumLength());
		this.update(configPO);
		// Returns 1 whatever the update did, because update gives back no row count.
		return 1;
	}

}
