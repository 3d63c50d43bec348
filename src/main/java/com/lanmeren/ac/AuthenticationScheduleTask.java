/*
 * Scheduled task of type "AC". It opens a JDBC connection from properties, builds an
 * AuthenticationScheduleService and runs the no-access expiry check if it is enabled. All progress
 * text goes into the shared messages builder, which getMessageResult reads back. The builder is
 * cleared at the start of each execute, so it only reflects the latest run. Nothing guards against
 * two executes running at the same time.
 */
package com.lanmeren.ac;

import com.lanmeren.ac.dao.JdbcDaoFactoryImpl;
import com.lanmeren.ac.local.LocalUtils;
import com.lanmeren.ac.util.Log;
import com.lanmeren.ac.util.PropertiesUtil;
import com.lanmeren.schedule.job.DisTask;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.quartz.JobExecutionException;

public class AuthenticationScheduleTask implements DisTask {

    private StringBuilder messages = new StringBuilder();
    
    @Override
    public String getJobType() {
        return "AC";
    }

    @Override
    public String getMessageResult() {
        return messages.toString();
    }

    @Override
    public int execute(final String uuid, final String config) throws JobExecutionException {
        messages.setLength(0);
        messages.append("Authentication Schedule Service Task begin.\n");
        
        // try-with-resources closes the connection after the service finishes or fails.
        try (Connection connection = getConnection()) {
            //initialize authentication service
            final AuthenticationScheduleService service = new AuthenticationScheduleService(new JdbcDaoFactoryImpl(connection));
            
            if (service.isNoAccessExpireRuleEnabled()) {
                messages.append(service.executeNoAccessExpireRule());
            } else {
                messages.append("No Access Rule is not enabled\n");
            }
        } catch (Exception e) {
            Log.getLogger().error(e);
            messages.append("Error: " + e.getMessage() + "\n");
        } finally {
            messages.append("Authentication Schedule Service Task end.\n");
        }
        
        return 0;
    }
    
    private Connection getConnection() throws ACException {
        final String driver = PropertiesUtil.getProperty("database.driver");
        final String url = PropertiesUtil.getProperty("database.url");
        final String user = PropertiesUtil.getProperty("database.username");
        final String encryptKey = PropertiesUtil.getProperty("trinity.encrypt.key");
        // The database password is stored encrypted and is decrypted with the key from the
        // trinity.encrypt.key property.
        final String password = LocalUtils.getDecryptString( PropertiesUtil.getProperty("database.password"), encryptKey);
        
        try {
            // Loads the driver class named in properties before asking DriverManager for a
            // connection.
            Class.forName(driver);
            return DriverManager.getConnection(url, user, password);
        } catch (ClassNotFoundException | SQLException e) {
            // Appended before the throw, so a failed connection leaves this line and then the
            // "Error: " line added by execute.
            messages.append("cannot access trinity reposiotry\n");
            throw new ACException(e, ErrorCodes.EAC10001);
        }
    }
}
