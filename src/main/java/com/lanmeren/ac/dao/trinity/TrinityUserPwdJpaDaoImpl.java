/*
 * Reads and writes a user's password history across two tables. The current hashed password and
 * its change time sit on the TRINITYUSER row, and further entries sit in TRINITYUSERPWD, linked to
 * the user by USERUID. Lookups union both sources by user id, sort newest first, and map each row
 * through TrinityUserPwdPO into a CredentialsDto. Each public operation opens its own
 * EntityManager from the shared factory and closes it before returning. Timestamps arrive as epoch
 * milliseconds and are bound as text through SqlStmtGenerator.millisToString.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JpaDaoImpl;
import com.lanmeren.ac.dao.util.SqlStmtGenerator;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;
import com.lanmeren.ac.metadata.trinity.TrinityUserColumnDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityUserPwdColumnDefinition;
import com.lanmeren.ac.po.trinity.TrinityUserPwdPO;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.EnumSet;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.Query;

public class TrinityUserPwdJpaDaoImpl extends JpaDaoImpl implements TrinityUserPwdDao {
    /**
     * Merges history rows with the current password on TRINITYUSER, filters them by user id and
     * sorts them newest first. UNION drops identical rows, so a password written to both tables
     * with the same secret and time is listed once.
     */
    private static final String SQL_SELECT_ALL_RECORD =
            "SELECT userid, secret, updatets "
         +  "FROM ("
         +    "SELECT USERID, "
         +           " P.PASSWORD AS SECRET, P.LASTUPDATETIME AS UPDATETS "
         +    "FROM TRINITYUSER U "
         +    "JOIN TRINITYUSERPWD P ON P.USERUID = U.USERUID "
         +    "UNION "
         +    "SELECT USERID, PASSWORD AS SECRET, PWDCHANGETIME AS UPDATETS "
         +    "FROM TRINITYUSER"
         +  ") AS e "
         +  "WHERE USERID = ? "
         +  "ORDER BY UPDATETS DESC"
            ;

    /**
     * Uses the same union as above, cut to its first row by LIMIT 1, so only the newest secret
     * comes back; when two rows share one UPDATETS, the database picks which one.
     */
    private static final String SQL_SELECT_CURRENT_RECORD =
            "SELECT userid, secret, updatets "
          +  "FROM ("
          +    "SELECT USERID, "
          +           " P.PASSWORD AS SECRET, P.LASTUPDATETIME AS UPDATETS "
          +    "FROM TRINITYUSER U "
          +    "JOIN TRINITYUSERPWD P ON P.USERUID = U.USERUID "
          +    "UNION "
          +    "SELECT USERID, PASSWORD AS SECRET, PWDCHANGETIME AS UPDATETS "
          +    "FROM TRINITYUSER"
          +  ") AS e "
          +  "WHERE USERID = ? "
          +  "ORDER BY UPDATETS DESC "
          +  "LIMIT 1"
            ;

    /**
     * Binds, in order, the new password, its change time and the user id; a user id with no row
     * updates nothing.
     */
    private static final String UPDATE_RECORD = "UPDATE " + TrinityTableEnum.TRINITYUSER.getFullName()
            + " SET " + TrinityUserColumnDefinition.PASSWORD.getColumnName() + " = ?, "
            + TrinityUserColumnDefinition.PWDCHANGETIME + " = ?"
            + " WHERE " + TrinityUserColumnDefinition.USERID.getColumnName() + " = ? "
                    ;
    /**
     * The column list comes from every TrinityUserPwdColumnDefinition constant in declaration
     * order, because EnumSet iterates in that order. The SELECT fills USERUID first and then the
     * two parameters, so the constants after USERUID must follow the order insertUserPwd binds
     * them: time, then password. An unknown user id selects no row and inserts nothing.
     */
    private static final String INSERT_RECORD =
            "INSERT INTO " + TABLE.getFullName() + " (" + SqlStmtGenerator.flatten(EnumSet.allOf(TrinityUserPwdColumnDefinition.class)) + ") "
         +  "SELECT U." + TrinityUserColumnDefinition.USERUID.getColumnName() + ", ?, ? "
         +  "FROM " + TrinityTableEnum.TRINITYUSER.getFullName() + " U "
         +  "WHERE U." + TrinityUserColumnDefinition.USERID.getColumnName() + " = ? "
                    ;
    /**
     * Removes the history row for the user's USERUID whose LASTUPDATETIME equals the bound text;
     * the TRINITYUSER row itself is left untouched.
     */
    private static final String DELETE_RECORD = "DELETE FROM " + TABLE.getFullName() + " P"
            + " WHERE P." + TrinityUserPwdColumnDefinition.USERUID.getColumnName()
                    + " = (SELECT U." + TrinityUserColumnDefinition.USERUID.getColumnName() + " FROM "
                    + TrinityTableEnum.TRINITYUSER.getFullName() + " U WHERE U." 
                    + TrinityUserColumnDefinition.USERID.getColumnName() + " = ? ) AND" 
                    + " P." + TrinityUserPwdColumnDefinition.LASTUPDATETIME.getColumnName() + " = ?"
                    ;

    public TrinityUserPwdJpaDaoImpl(EntityManagerFactory factory) {
        super(factory);
    }

    @Override
    public CredentialsDto getCredentials(String userid) throws AuthenticationDataException {        
        EntityManager em = factory.createEntityManager();
        try {
            // Rows are mapped onto TrinityUserPwdPO by column, so the query's column aliases have
            // to fit that entity's mapping.
            Query query = em.createNativeQuery(SQL_SELECT_CURRENT_RECORD, TrinityUserPwdPO.class);
            query.setParameter(1, userid);
            @SuppressWarnings("rawtypes")
            List result = query.getResultList();
            // An unknown user id yields null rather than an exception.
            if (result.isEmpty()) {
                return null;                
            }
            TrinityUserPwdPO record = TrinityUserPwdPO.class.cast( result.get(0) );
            return record.build();
        }
        finally {
            em.close();
        }
    }
    

    @Override
    public Deque<CredentialsDto> getCredentialsList(String userid) throws AuthenticationDataException {
        EntityManager em = factory.createEntityManager();
        try {
            Query query = em.createNativeQuery(SQL_SELECT_ALL_RECORD, TrinityUserPwdPO.class);
            query.setParameter(1, userid);
            @SuppressWarnings("rawtypes")
            List source = query.getResultList();
            // Rows are appended in query order, so the head of the deque is the newest entry; no
            // rows gives an empty deque, never null.
            Deque<CredentialsDto> items = new ArrayDeque<CredentialsDto>();
            for (Object obj : source) {
                TrinityUserPwdPO record = TrinityUserPwdPO.class.cast(obj);
                items.add( record.build() );
            }
            return items;
        }
        finally {
            em.close();
        }
    }

    /**
     * Runs in its own transaction and returns the number of TRINITYUSER rows changed, which is 0
     * when the user id matches none.
     */
    private int updateUser(String userid, String hashed, long timestamp) throws AuthenticationDataException {
        EntityManager em = factory.createEntityManager();
        try {
            EntityTransaction t = em.getTransaction();
            t.begin();
            
            Query query = em.createNativeQuery(UPDATE_RECORD);                        
            query.setParameter(1, hashed);
            query.setParameter(2, SqlStmtGenerator.millisToString( timestamp ) );
            query.setParameter(3, userid);

            int ret = query.executeUpdate();
            t.commit();
            return ret;
        } finally {
            // The transaction is still active here only when something before commit threw, and
            // rolling back keeps that partial write out of the database.
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }        
    }

    private int insertUserPwd(String userid, String hashed, long timestamp) throws AuthenticationDataException {
        EntityManager em = factory.createEntityManager();
        try {
            EntityTransaction t = em.getTransaction();
            t.begin();
            
            Query query = em.createNativeQuery(INSERT_RECORD);
            // Parameters follow INSERT_RECORD's placeholder order: timestamp first, then hash,
            // then the user id in the WHERE clause.
            query.setParameter(1, SqlStmtGenerator.millisToString( timestamp ) );                        
            query.setParameter(2, hashed);
            query.setParameter(3, userid);
            int ret = query.executeUpdate();
            t.commit();
            return ret;
        }
        finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

    @Override
    public int createCredentials(String userid, String hashed, long timestamp) throws AuthenticationDataException {
        // The user row is updated first; 0 rows means the user id is unknown, so the history
        // insert is skipped and a zero return means nothing was written.
        int resultUser = updateUser(userid, hashed, timestamp);
        if ( resultUser == 0 ) {
            return 0;
        } 
        // The update and the insert commit in separate transactions, so an exception here leaves
        // the already committed TRINITYUSER change in place.
        return insertUserPwd(userid, hashed, timestamp);        
    }

    @Override
    public int deleteCredentials(CredentialsDto... objects) throws AuthenticationDataException {        
        EntityManager em = factory.createEntityManager();
        try {
            EntityTransaction t = em.getTransaction();
            t.begin();
            // With no DTOs passed, the loop never runs and an empty transaction commits with a
            // result of 0.
            int ret = 0;
            // One native query is rebound for each DTO, and all deletes share one transaction, so
            // a failure on any DTO rolls back the whole batch.
            Query query = em.createNativeQuery(DELETE_RECORD);
            for (CredentialsDto dto : objects) {
                query.setParameter(1, dto.getUserid());
                // Matching is exact on the formatted text, which has whole-second precision, so
                // the DTO's timestamp must format to the stored value.
                query.setParameter(2, SqlStmtGenerator.millisToString( dto.getUpdateTimestamp() ));
                ret += query.executeUpdate();
            }
            t.commit();
            return ret;
        }
        finally {
            if (em.getTransaction().isActive()) {
                em.getTransaction().rollback();
            }
            em.close();
        }
    }

}
