/*
 * Creates the scheduler's task by reflection from the class name in
 * AuthenticationScheduleTaskTypes.DEFAULT, runs it through the DisTask interface, and checks its
 * result message and the database it changed. Each test starts from a fresh version 2 database.
 * The helpers add a user whose access row is dated a given number of days back, and read a user's
 * locked flag. The tests cover locking users who have not logged in for too long, a run with the
 * rule unset, and a database that cannot be reached, which is set up by loading a rewritten
 * trinity.properties through a temporary context class loader.
 */
package com.lanmeren.ac;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanmeren.schedule.job.DisTask;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Timestamp;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 11: the DIS scheduler loads the task by name and runs it on the database of trinity.properties. */
class ScheduleTaskTest {
    private Connection connection;

    @BeforeEach
    void setUp() throws Exception {
        connection = TestDatabase.connect();
        TestDatabase.setUpV2(connection);
    }

    @AfterEach
    void tearDown() throws Exception {
        connection.close();
    }

    /** As the scheduler runs a task: by class name, through DisTask. */
    private static String runTask() throws Exception {
        // Mirrors the scheduler: the class is found by name and cast, so a class that does not
        // implement DisTask fails with ClassCastException.
        DisTask task = (DisTask) Class.forName(AuthenticationScheduleTaskTypes.DEFAULT.getClassFullname())
                .getDeclaredConstructor().newInstance();
        // Expects 0 even when the run fails to reach the database, so each test judges the outcome
        // by the message.
        assertEquals(0, task.execute("uuid-1", ""));
        return task.getMessageResult();
    }

    private void accessedDaysAgo(String userid, String type, int days) throws Exception {
        String useruid = TestDatabase.addUser(connection, userid, type);
        // The access time is now minus the given days, so 0 days means the current moment.
        TestDatabase.update(connection, "INSERT INTO ac.accessdetails (useruid, accessts) VALUES (?, ?)", useruid,
                new Timestamp(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)));
    }

    private Object locked(String userid) throws Exception {
        // Joins on useruid to find the row by userid, and gives null when the user has no
        // accessdetails row.
        return TestDatabase.queryValue(connection, "SELECT locked FROM ac.accessdetails A JOIN trinityuser U"
                + " ON A.useruid = U.useruid WHERE U.userid = ?", userid);
    }

    @Test
    void staleUsersAreLocked() throws Exception {
        // The rule is 3 days: "stale" at 10 days is locked, "recent" at 0 is not, power user
        // "root" at 10 is left alone, and "never" has no access row but was last updated 10 days
        // ago.
        TestDatabase.setSetting(connection, ConfigSettings.AUTHC_NOACCESS_EXPIRE_DAYS, 3);
        accessedDaysAgo("stale", "U", 10);
        accessedDaysAgo("recent", "U", 0);
        accessedDaysAgo("root", "R", 10);
        TestDatabase.addUser(connection, "never", "U");
        TestDatabase.update(connection, "UPDATE trinityuser SET lastupdatetime = now() - interval '10 days'"
                + " WHERE userid = 'never'");

        String message = runTask();

        assertTrue(message.contains("Normal User [stale] last access time is ["), message);
        assertTrue(message.contains("Normal User [never] did not access in the past 3 days."), message);
        assertFalse(message.contains("[recent]") || message.contains("[root]"), message);
        // Compared with an Integer, so the locked column must come back as an Integer for these to
        // match.
        assertEquals(1, locked("stale"));
        assertEquals(0, locked("recent"));
        assertEquals(0, locked("root"));
        // count(*) is bigint, which the PostgreSQL driver returns as a Long, hence 1L.
        assertEquals(1L, TestDatabase.queryValue(connection, "SELECT count(*) FROM auditing WHERE userid = 'SCHEDULE'"
                + " AND action = 'Lock' AND parameterdescription = 'stale - no access'"));
    }

    @Test
    void nothingHappensWithoutTheSetting() throws Exception {
        // No setSetting here, so the rule keeps the value that the predefined settings gave it.
        accessedDaysAgo("stale", "U", 10);

        assertTrue(runTask().contains("No Access Rule is not enabled"));
        assertEquals(0, locked("stale"));
    }

    @Test
    void unreachableDatabaseIsReported(@TempDir Path settings) throws Exception {
        // Copies the bundled trinity.properties and moves its database address off port 5432,
        // where the test database runs.
        String text = new String(Files.readAllBytes(new File(getClass().getResource("/trinity.properties").toURI())
                .toPath()), StandardCharsets.UTF_8).replace("localhost:5432", "localhost:1");
        Files.write(settings.resolve("trinity.properties"), text.getBytes(StandardCharsets.UTF_8));
        ClassLoader host = Thread.currentThread().getContextClassLoader();
        // With a null parent, a resource lookup through this loader finds only the rewritten file
        // in the temporary folder.
        try (URLClassLoader loader = new URLClassLoader(new URL[] { settings.toUri().toURL() }, null)) {
            Thread.currentThread().setContextClassLoader(loader);
            String message = runTask();
            assertTrue(message.contains("cannot access trinity reposiotry\nError: "), message);
            assertTrue(message.endsWith("Authentication Schedule Service Task end.\n"), message);
        } finally {
            // Restores the thread's loader even when an assertion fails, so later tests read the
            // normal settings.
            Thread.currentThread().setContextClassLoader(host);
        }
    }
}
