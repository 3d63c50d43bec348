/*
 * Loads and saves the authentication configuration through JPA using two entity types. The newest
 * main config entity holds uid, LDAP flag, LDAP server and default domain, and each disconfig
 * entity of one module holds a named setting. A read returns null when there is no main entity;
 * otherwise it adds every module setting to the DTO as an integer. A write updates the main entity
 * and then saves each setting entity one at a time through the inherited update.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.ACV;
import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JpaDaoImpl;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.po.trinity.DisConfigPO;
import com.lanmeren.ac.po.trinity.TrinityConfigPOV2;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

@ACV(version = 2)
public class TrinityConfigJpaDaoImplV2 extends JpaDaoImpl implements DisConfigDao {

	/**
	 * JPQL with positional parameter ?1, which is bound to DISCONFIG_MODULE_VALUE when the query
	 * is passed to readList.
	 */
	private static final String SQL_SELECT_DISCONFIG_ALL_RECORD = "SELECT d FROM DisConfigPO d WHERE d.module = ?1";

	public TrinityConfigJpaDaoImplV2(EntityManagerFactory factory) {
		super(factory);
	}

	/**
	 * Opens a fresh EntityManager, returns the entity with the highest versionid or null when
	 * there is none, and closes the manager in finally.
	 */
	private TrinityConfigPOV2 read() {
		EntityManager em = null;
		try {
			em = factory.createEntityManager();
			CriteriaBuilder builder = em.getCriteriaBuilder();
			CriteriaQuery<TrinityConfigPOV2> query = builder.createQuery(TrinityConfigPOV2.class);
			Root<TrinityConfigPOV2> root = query.from(TrinityConfigPOV2.class);
			query.select(root);
			query.orderBy(builder.desc(root.get("versionid")));
			TypedQuery<TrinityConfigPOV2> typed = em.createQuery(query);
			List<TrinityConfigPOV2> list = typed.getResultList();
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

	private AuthenticationConfigDto getTrinityConfig() throws AuthenticationDataException {
		TrinityConfigPOV2 configPO = read();
		if (null == configPO) {
			return null;
		}
		AuthenticationConfigDto authenticationConfig = new AuthenticationConfigDto();
		authenticationConfig.setUid(configPO.getVersionid());
		authenticationConfig.setLdapAuthentication("1".equals(configPO.getAuthmode()));
		authenticationConfig.setLdapServer(configPO.getLdapserver());
		authenticationConfig.setDefaultDomain(configPO.getDefaultdomain());
		return authenticationConfig;
	}

	@Override
	public AuthenticationConfigDto getAuthenticationConfig() throws AuthenticationDataException {
		AuthenticationConfigDto authenticationConfig = getTrinityConfig();
		if(null == authenticationConfig) {
			return null;
		}
		// Settings are read only after a main entity has been found; an empty list leaves the DTO
		// with no settings.
		List<DisConfigPO> list = this.readList(DisConfigPO.class, SQL_SELECT_DISCONFIG_ALL_RECORD, DISCONFIG_MODULE_VALUE);
		String name;
		String valueString;
		Integer value = 0;
		for(DisConfigPO po : list) {
			name = po.getConfigname();
			valueString = po.getValue();
			value = 0;
			// Null or non-digit values such as "abc" or "-1" are stored as 0; value is reset for
			// each row so that one row's number never carries over to the next.
			if (null != valueString && valueString.matches("\\d{1,}")) {
				value = Integer.parseInt(valueString);
			}
			authenticationConfig.setConfigSettings(name, value);
		}
		return authenticationConfig;
	}

	private int updateTrinityConfig(AuthenticationConfigDto authenticationConfig)
			throws AuthenticationDataException {
		TrinityConfigPOV2 configPO = new TrinityConfigPOV2();
		configPO.setVersionid(authenticationConfig.getUid());
		configPO.setAuthmode(authenticationConfig.isLdapAuthentication() ? "1" : "0");
		configPO.setDefaultdomain(authenticationConfig.getDefaultDomain());
		configPO.setLdapserver(authenticationConfig.getLdapServer());
		this.update(configPO);
		return 1;
	}

	@Override
	public int updateAuthenticationConfig(AuthenticationConfigDto authenticationConfig) throws AuthenticationDataException {
		int result = updateTrinityConfig(authenticationConfig);
		DisConfigPO po;
		Map<String, Integer> fullSettings = authenticationConfig.getFullConfigSettings();
		for(Map.Entry<String, Integer> entry : fullSettings.entrySet()) {
			// Each setting gets a fresh entity keyed by module and name; String.valueOf turns a
			// null setting into the text "null", which a later read turns into 0.
			po = new DisConfigPO();
			po.setModule(DISCONFIG_MODULE_VALUE);
			po.setConfigname(entry.getKey());
			po.setValue(String.valueOf(entry.getValue()));
			this.update(po);
			// Counts one for each setting on top of the 1 from the main update, e.g. three
			// settings give 4, whatever each update actually changed.
			result++;
		}
		return result;
	}
}
