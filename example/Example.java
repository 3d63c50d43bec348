/*
 * Runs the library's main calls in order against the database configured in the properties, over
 * one JDBC connection. The connection's password is stored encrypted and is decrypted with
 * LocalUtils. The host tables, a configuration row and user alice must exist before the ac schema
 * is built and her password is set. The schema DAO and both services share that single connection,
 * which closes before the scheduled task runs, so the task never receives it. The task class is
 * loaded by name through reflection and driven through DisTask.
 */
import com.lanmeren.ac.ACException;
import com.lanmeren.ac.AuthenticationScheduleTaskTypes;
import com.lanmeren.ac.AuthenticatorModes;
import com.lanmeren.ac.DefaultAuthenticationService;
import com.lanmeren.ac.DefaultCredentialsService;
import com.lanmeren.ac.JwtCredentials;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.UsernamePasswordCredentials;
import com.lanmeren.ac.dao.JdbcDaoFactoryImpl;
import com.lanmeren.ac.dao.trinity.ACSchemaDao;
import com.lanmeren.ac.local.LocalUtils;
import com.lanmeren.ac.util.CommonUtils;
import com.lanmeren.ac.util.PropertiesUtil;
import com.lanmeren.schedule.job.DisTask;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

/**
 * What a caller of the library does, on the database of the shipped trinity.properties, and what
 * the product's DIS scheduler does with the task. Run it with: mvn -B -q compile exec:exec
 */
public class Example {
    /**
     * The same text key is passed when alice's password is set and at every login below.
     */
    public static void main(String[] args) throws Exception {
        String key = "example-key";
        // The properties hold the database password in encrypted Base64 form, and
        // trinity.encrypt.key supplies the text key for LocalUtils.getDecryptString.
        try (Connection connection = DriverManager.getConnection(PropertiesUtil.getProperty("database.url"),
                PropertiesUtil.getProperty("database.username"), LocalUtils.getDecryptString(
                        PropertiesUtil.getProperty("database.password"), PropertiesUtil.getProperty("trinity.encrypt.key")))) {
            // 1. the product's tables, its configuration row and a user
            try (Statement statement = connection.createStatement()) {
                // The whole script goes to the driver in a single execute call, so the driver must
                // accept several statements in one string.
                statement.execute(new String(Files.readAllBytes(Paths.get("stubs/host-tables.sql")), "UTF-8"));
                // Positional values, so their order must match the column order of trinityconfig
                // as the script creates it.
                statement.execute("INSERT INTO trinityconfig VALUES ('1', '0', '', '', '0', '0', 8, 3, 0)");
                // The flags use "1" and "0" text, and the 36-character useruid fits the length
                // declared on TrinityUserPO.useruid.
                statement.execute("INSERT INTO trinityuser (useruid, userid, usertype, activate, localaccount,"
                        + " onlyforexecution, lastupdatetime) VALUES ('00000000-0000-4000-8000-000000000001', 'alice',"
                        + " 'U', '1', '1', '0', now())");
            }
            System.out.println("1. host tables loaded, user alice stored");

            // 2. the installer's part: the ac schema, its settings and version 2
            ACSchemaDao schema = new ACSchemaDao() {
                protected Connection getConnection() {
                    return connection;
                }

                public int doDataMigration() {
                    return 0;
                }
            };
            // Dropping first lets the example be rerun on a database that already holds the
            // schema.
            schema.dropSchemaAndTables();
            schema.createSchemaAndTables();
            int settings = schema.doPopulatePredefinedConfigSettings();
            // Version 2 is above 1.
            schema.updateVersion(2);
            System.out.println("2. schema ac made, " + settings + " settings stored, version 2");

            // 3. a password is set; one that breaks the policy is refused
            DefaultCredentialsService credentials = new DefaultCredentialsService(new JdbcDaoFactoryImpl(connection));
            credentials.changeCredentials("AC", "example", null, "alice", "Secret#2024".toCharArray(),
                    System.currentTimeMillis(), key);
            System.out.println("3. password of alice set");
            try {
                // collectErrorCodes also reads suppressed ACExceptions, so a refusal that carries
                // several codes prints all of them in one set.
                credentials.validateCredentialsPolicy("alice", "alice".toCharArray());
            } catch (ACException e) {
                System.out.println("   password 'alice' refused: " + CommonUtils.collectErrorCodes(e));
            }

            // 4. login, token login, logout, wrong password
            DefaultAuthenticationService authentication = new DefaultAuthenticationService(
                    new JdbcDaoFactoryImpl(connection));
            // The cast is needed to reach getAccessToken, which login's declared return type does
            // not offer.
            TrinityPrincipal principal = (TrinityPrincipal) authentication.login("AC", "example", "alice",
                    new UsernamePasswordCredentials("alice", "Secret#2024".toCharArray()), System.currentTimeMillis(),
                    key, AuthenticatorModes.NORMAL);
            // Prints only whether a token came back, not the token itself.
            System.out.println("4. logged in: " + principal.getName() + ", access token: "
                    + !principal.getAccessToken().isEmpty());
            // Logs in again with the token from the first login, passing the same key and mode.
            System.out.println("   token login: " + authentication.login("AC", "example", "alice",
                    new JwtCredentials(principal.getAccessToken()), System.currentTimeMillis(), key,
                    AuthenticatorModes.NORMAL).getName());
            authentication.logout("AC", "example", System.currentTimeMillis(), "alice");
            System.out.println("   logged out");
            try {
                // This attempt is expected to throw, so a successful login prints nothing here.
                authentication.login("AC", "example", "alice", new UsernamePasswordCredentials("alice",
                        "Wrong#2024".toCharArray()), System.currentTimeMillis(), key, AuthenticatorModes.NORMAL);
            } catch (ACException e) {
                System.out.println("   wrong password refused: " + CommonUtils.collectErrorCodes(e));
            }
        }

        // 5. the DIS scheduler: the task class by name, run through DisTask
        DisTask task = (DisTask) Class.forName(AuthenticationScheduleTaskTypes.DEFAULT.getClassFullname())
                .getDeclaredConstructor().newInstance();
        // Runs after the try block has closed the connection.
        task.execute("example", "");
        System.out.print("5. scheduled task:\n" + task.getMessageResult());
    }
}
