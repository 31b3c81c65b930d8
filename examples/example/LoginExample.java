/*
 * Example: a user logs in through the JAAS security domain "db" of security-domain.conf, which names the
 * library's DatabaseMacroLoginModule. The JBoss EAP stand-in in stubs/ plays the server (JNDI, the MariaDB
 * data sources, the transaction manager); it creates the tables of schema.sql. The example stores the user
 * "alice" with password "s3cret" and two roles, then logs in with the user name and password given.
 * Usage: LoginExample USER PASSWORD
 */
package example;

import com.syratec.auth.AuthUtils;
import com.syratec.db.Connections;

import java.security.Principal;
import java.security.acl.Group;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Collections;

import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import standin.EapStandIn;

public class LoginExample {

    public static void main(String[] args) throws Exception {
        // The server comes up first because the connection and the login module below reach their
        // data sources through it. The finally stops it even when the login fails.
        EapStandIn.start();
        try {
            try (Connection conn = Connections.getAppConnection(true);
                 PreparedStatement user = conn.prepareStatement("REPLACE INTO vcc_user VALUES ('alice', ?)");
                 Statement roles = conn.createStatement()) {
                // The login module checks the given password against this stored value with
                // AuthUtils.verifyPassword, so it must be written through createPasswordHash.
                user.setString(1, AuthUtils.createPasswordHash("s3cret"));
                user.executeUpdate();
                roles.execute("REPLACE INTO vcc_user_role VALUES ('alice', 'Agent'), ('alice', 'Supervisor')");
            }

            // The handler fills callbacks by position, name first and then password. Both
            // arguments are required, as the usage line says.
            LoginContext login = new LoginContext("db", callbacks -> {
                ((NameCallback) callbacks[0]).setName(args[0]);
                ((PasswordCallback) callbacks[1]).setPassword(args[1].toCharArray());
            });
            try {
                login.login();
            } catch (LoginException e) {
                System.out.println("Login of " + args[0] + " failed: " + e.getMessage());
                return;
            }
            // Group principals are printed with their members, which is where the roles appear.
            for (Principal p : login.getSubject().getPrincipals()) {
                if (p instanceof Group) {
                    System.out.println("Group " + p.getName() + ": " + Collections.list(((Group) p).members()));
                } else {
                    System.out.println("Principal: " + p.getName());
                }
            }
        } finally {
            EapStandIn.stop();
        }
    }
}
