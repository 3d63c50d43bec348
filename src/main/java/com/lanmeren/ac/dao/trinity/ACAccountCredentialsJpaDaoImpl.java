/*
 * Reads and writes a user's stored password-hash records through native SQL run by JPA. Each row
 * is mapped to a TrinityUserPwdPO and turned into a CredentialsDto with build(). Every method
 * opens its own EntityManager from the shared factory and closes it in a finally block. The insert
 * and delete methods run in their own transaction, which the finally block rolls back if commit
 * was never reached.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.ACV;
import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JpaDaoImpl;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.po.trinity.TrinityUserPwdPO;

import java.sql.Timestamp;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;
import javax.persistence.TemporalType;

@ACV(version = 2L)
public class ACAccountCredentialsJpaDaoImpl extends JpaDaoImpl implements ACAccountCredentialsDao {

    public ACAccountCredentialsJpaDaoImpl(EntityManagerFactory factory) {
        super(factory);
    }

    /**
     * Binds the user id to positional parameter 1 and maps each row to TrinityUserPwdPO; the
     * manager is closed before the caller reads the returned list.
     */
    private List<?> selectRecords(String sql, String userid) {
        EntityManager em = factory.createEntityManager();

        try {
            Query query = em.createNativeQuery(sql, TrinityUserPwdPO.class);
            query.setParameter(1, userid);

            return query.getResultList();

        } finally {
            em.close();
        }
    }

    @Override
    public CredentialsDto getCredentials(String userid) throws AuthenticationDataException {

        List<?> list = selectRecords(SQL_SELECT_CURRENT_RECORD, userid);

        if (!list.isEmpty()) {

            // Only the first row is used, so any further rows the current-record query returns are
            // ignored.
            TrinityUserPwdPO record = TrinityUserPwdPO.class.cast(list.get(0));

            return record.build();
        }

        // A user with no record yields null rather than an exception.
        return null;
    }

    @Override
    public Deque<CredentialsDto> getCredentialsList(String userid) throws AuthenticationDataException {
        List<?> list = selectRecords(SQL_SELECT_ALL_RECORD, userid);

        // Rows keep the query's order in the deque, and no rows give an empty deque, not null.
        Deque<CredentialsDto> items = new ArrayDeque<>();

        for (Object obj : list) {
            TrinityUserPwdPO record = TrinityUserPwdPO.class.cast(obj);

            items.add(record.build());
        }

        return items;
    }

    private int insertUserPwd(String userid, String hashed, long timestamp) throws AuthenticationDataException {
        EntityManager em = factory.createEntityManager();

        try {
            EntityTransaction t = em.getTransaction();
            t.begin();

            // The bind order below (timestamp, hash, user id) must match the placeholders in
            // SQL_INSERT_RECORD.
            Query query = em.createNativeQuery(SQL_INSERT_RECORD);

            query.setParameter(1, new Timestamp(timestamp), TemporalType.TIMESTAMP);
            query.setParameter(2, hashed);
            query.setParameter(3, userid);

            int ret = query.executeUpdate();

            t.commit();

            return ret;
        } finally {
            // When executeUpdate or commit throws, the transaction is still active here and is
            // undone; after a successful commit isActive is false, so nothing is rolled back.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    @Override
    public int createCredentials(String userid, String hashed, long timestamp) throws AuthenticationDataException {

        return insertUserPwd(userid, hashed, timestamp);
    }

    @Override
    public int deleteCredentials(CredentialsDto... objects) throws AuthenticationDataException {
        EntityManager em = factory.createEntityManager();

        try {
            EntityTransaction t = em.getTransaction();
            t.begin();

            int ret = 0;

            // One query is reused and rebound for each DTO, all inside one transaction, so a
            // failure on any DTO undoes every delete; an empty argument list commits nothing and
            // returns 0.
            Query query = em.createNativeQuery(SQL_DELETE_RECORD);

            for (CredentialsDto dto : objects) {
                query.setParameter(1, dto.getUserid());
                // The user id together with the record's update timestamp picks out one stored
                // version, not all of the user's records.
                query.setParameter(2, new Timestamp(dto.getUpdateTimestamp()), TemporalType.TIMESTAMP);

                ret += query.executeUpdate();
            }

            t.commit();

            return ret;
        } finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }
}
