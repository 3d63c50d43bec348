package com.lanmeren.ac.dao;

import java.util.List;
import java.util.function.Consumer;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaQuery;

/**
 * abstract class for jpa data access. Each write runs in its own EntityManager and transaction,
 * which is rolled back and the error rethrown on failure.
 */
public abstract class JpaDaoImpl {

	protected EntityManagerFactory factory;

	public JpaDaoImpl(EntityManagerFactory factory) {
		this.factory = factory;
	}

	private void execute(Consumer<EntityManager> work) {
		EntityManager em = factory.createEntityManager();
		EntityTransaction t = em.getTransaction();
		try {
			t.begin();
			work.accept(em);
			t.commit();
		} catch (RuntimeException e) {
			if (t.isActive()) {
				t.rollback();
			}
			throw e;
		} finally {
			em.close();
		}
	}

	protected void create(Object entity) {
		execute(em -> em.persist(entity));
	}

	protected void update(Object entity) {
		execute(em -> em.merge(entity));
	}

	/**
	 * remove needs a managed instance, and merge returns one.
	 */
	protected void delete(Object entity) {
		execute(em -> em.remove(em.merge(entity)));
	}

	protected <T> List<T> readAll(Class<T> type) {
		EntityManager em = factory.createEntityManager();
		try {
			CriteriaQuery<T> query = em.getCriteriaBuilder().createQuery(type);
			query.select(query.from(type));
			return em.createQuery(query).getResultList();
		} finally {
			em.close();
		}
	}

	/**
	 * Binds params to the positional parameters ?1, ?2 ... of the JPQL in order.
	 */
	protected <T> List<T> readList(Class<T> type, String jpql, Object... params) {
		EntityManager em = factory.createEntityManager();
		try {
			TypedQuery<T> query = em.createQuery(jpql, type);
			for (int idx = 0; idx < params.length; idx++) {
				query.setParameter(idx + 1, params[idx]);
			}
			return query.getResultList();
		} finally {
			em.close();
		}
	}
}
