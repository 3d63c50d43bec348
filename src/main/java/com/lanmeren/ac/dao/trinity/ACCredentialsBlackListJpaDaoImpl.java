/*
 * Gives the same blacklist operations as the JDBC variant, through JPA and the
 * CredentialsBlackListPO entity. Listing all rows goes through the superclass readAll and creation
 * through super.create. The hash lookup and the delete by secret build Criteria queries in an
 * EntityManager that they open and close themselves. Both variants hash secrets with
 * HashUtils.sha256, so stored hashes match between them.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.CredentialsBlackListDao;
import com.lanmeren.ac.dao.JpaDaoImpl;
import com.lanmeren.ac.dto.CredentialsBlackListDto;
import com.lanmeren.ac.po.trinity.CredentialsBlackListPO;
import com.lanmeren.ac.util.HashUtils;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.RollbackException;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

public class ACCredentialsBlackListJpaDaoImpl extends JpaDaoImpl implements CredentialsBlackListDao {

    public ACCredentialsBlackListJpaDaoImpl(EntityManagerFactory factory) {
        super(factory);
    }
    
    @Override
    public List<CredentialsBlackListDto> getAllCredentialsBlackList() throws AuthenticationDataException {

        // Each entity becomes a DTO through build(), and an empty table gives an empty list.
        List<CredentialsBlackListPO> list = super.readAll(CredentialsBlackListPO.class);

        List<CredentialsBlackListDto> out = new ArrayList<>();

        for (CredentialsBlackListPO po : list) {
            out.add(po.build());
        }

        return out;
    }

    @Override
    public CredentialsBlackListDto getCredentialsBlackList(String hash) throws AuthenticationDataException {

        // Starts as null so the finally block can tell whether the manager was ever created.
        EntityManager em = null;

        try {
            em = factory.createEntityManager();

            CriteriaBuilder builder = em.getCriteriaBuilder();

            CriteriaQuery<CredentialsBlackListPO> query = builder.createQuery(CredentialsBlackListPO.class);
            Root<CredentialsBlackListPO> root = query.from(CredentialsBlackListPO.class);

            query.select(root);
            // The attribute name "hash" is only checked at run time, so it must match the entity's
            // field name.
            query.where(builder.equal(root.get("hash"), hash));

            TypedQuery<CredentialsBlackListPO> typed = em.createQuery(query);

            List<CredentialsBlackListPO> list = typed.getResultList();

            if (list.isEmpty()) return null;

            // Only the first match is returned when several rows share the hash.
            return list.get(0).build();

        } finally {
            if (em != null && em.isOpen()) em.close();
        }
    }

    @Override
    public int createCredentialsBlackList(String secret, String description, long timestamp) throws AuthenticationDataException {

        CredentialsBlackListPO po = new CredentialsBlackListPO();

        po.setSecret(secret);
        po.setHash(HashUtils.sha256(secret.toCharArray()));
        po.setDescription(description);
        po.setUpdatets(new Timestamp(timestamp));

        try {
            super.create(po);
        }
        catch (RollbackException e) {
            // The rollback failure is wrapped in SQLException so callers get the same exception
            // shape as from the JDBC DAO; other runtime exceptions pass through unwrapped.
            throw new AuthenticationDataException(new SQLException(e));
        }

        // Always 1 once create returns without throwing, since no row count is available here.
        return 1;
    }

    @Override
    public int deleteCredentialsBlackList(String secret) throws AuthenticationDataException {

        EntityManager em = null;

        try {
            em = factory.createEntityManager();

            CriteriaBuilder builder = em.getCriteriaBuilder();

            CriteriaQuery<CredentialsBlackListPO> query = builder.createQuery(CredentialsBlackListPO.class);
            Root<CredentialsBlackListPO> root = query.from(CredentialsBlackListPO.class);

            query.select(root);
            query.where(builder.equal(root.get("secret"), secret));

            TypedQuery<CredentialsBlackListPO> typed = em.createQuery(query);

            List<CredentialsBlackListPO> list = typed.getResultList();

            // Returns 0 without starting a transaction when the secret has no row.
            if (list.isEmpty()) return 0;

            EntityTransaction t = em.getTransaction();

            t.begin();

            // merge supplies the managed instance that remove requires; only the first matching
            // row is deleted.
            em.remove(em.merge(list.get(0)));

            t.commit();

            return 1;

        } finally {
            // Rolls back only when begin ran but commit did not complete; the null check covers a
            // failure inside createEntityManager.
            if (em != null && em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            if (em != null && em.isOpen()) em.close();
        }
    }
}
