/*
 * Builds every DAO on one shared JPA EntityManagerFactory and reads the schema version from the
 * configuration entity with a criteria query. The constructor stores the factory and runs init, so
 * reading the version and choosing DAOs both happen during construction.
 */
package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.dao.trinity.ACAccessDetailsJpaDaoImpl;
import com.lanmeren.ac.dao.trinity.ACAccountCredentialsJpaDaoImpl;
import com.lanmeren.ac.dao.trinity.ACCredentialsBlackListJpaDaoImpl;
import com.lanmeren.ac.dao.trinity.DisConfigDao;
import com.lanmeren.ac.dao.trinity.TrinityAuditingJpaDaoImpl;
import com.lanmeren.ac.dao.trinity.TrinityConfigJpaDaoImpl;
import com.lanmeren.ac.dao.trinity.TrinityConfigJpaDaoImplV2;
import com.lanmeren.ac.dao.trinity.TrinityUserJpaDaoImpl;
import com.lanmeren.ac.dao.trinity.TrinityUserPwdJpaDaoImpl;
import com.lanmeren.ac.po.trinity.DisConfigPO;

import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

/**
 * JPA data access objects factory
 */
public class JpaDaoFactoryImpl extends DaoFactory {

	protected EntityManagerFactory factory;

	public JpaDaoFactoryImpl(EntityManagerFactory factory) {
		this.factory = factory;

		init();
	}

	@Override
	protected int getSupportVersion() throws AuthenticationDataException {
		// A short-lived EntityManager used only for this query and closed in finally, on failure
		// as well.
		EntityManager em = factory.createEntityManager();
		try {
			CriteriaBuilder builder = em.getCriteriaBuilder();
			CriteriaQuery<DisConfigPO> query = builder.createQuery(DisConfigPO.class);
			Root<DisConfigPO> root = query.from(DisConfigPO.class);

			query.select(root);

			// Filters on module and config name, the same pair the JDBC path uses.
			query.where(builder.and(builder.equal(root.get("module"), DisConfigDao.DISCONFIG_MODULE_VALUE),
					builder.equal(root.get("configname"), ConfigSettings.AUTHC_VERSION.getName())));

			// Persistence exceptions from this query are not turned into
			// AuthenticationDataException, so they pass through init and out of the constructor
			// instead of leading to the version 0 fallback.
			TypedQuery<DisConfigPO> typed = em.createQuery(query);
			List<DisConfigPO> list = typed.getResultList();

			if (list.isEmpty()) {
				return 0;
			} else {
				DisConfigPO po = list.get(0);

				// Only the first row is checked: its config name is compared once more and its
				// value must be all digits, so "3" gives 3 while null or "v3" give 0.
				if (!ConfigSettings.AUTHC_VERSION.getName().equals(po.getConfigname()) || null == po.getValue()
						|| !po.getValue().matches("\\d{1,}")) {
					return 0;
				} else {
					return Integer.parseInt(po.getValue());
				}
			}
		} finally {
			em.close();
		}
	}

	/**
	 * Same split as the JDBC factory: from version 2 the V2 config DAO and account-based DAOs,
	 * below it the older config and user-password DAOs with no access-details or blacklist DAO
	 * set.
	 */
	@Override
	protected void initializeDao(int version) {
		auditLogDao = new TrinityAuditingJpaDaoImpl(factory);
		userDao = new TrinityUserJpaDaoImpl(factory);

		if (version >= 2) {
			configDao = new TrinityConfigJpaDaoImplV2(factory);
			credentialsDao = new ACAccountCredentialsJpaDaoImpl(factory);
			accessDetailsDao = new ACAccessDetailsJpaDaoImpl(factory);
			blackListDao = new ACCredentialsBlackListJpaDaoImpl(factory);
		} else {
			configDao = new TrinityConfigJpaDaoImpl(factory);
			credentialsDao = new TrinityUserPwdJpaDaoImpl(factory);
		}
	}
}
