/*
 * Authenticates a JAAS login against a database. login runs the principals query for the user's
 * stored password hash and checks the given password against the first row. getRoleSets later runs
 * the optional roles query for the identity that login set. initialize reads both SQL strings from
 * the module options and passes them through convertRawQuery. Both queries go through query, which
 * suspends the current transaction around its own connection. When the base class login already
 * reports success, the name from the shared state becomes the identity and no query runs.
 */
package com.syratec.auth;

import com.syratec.inf.interfaces.SecurityConstants;

import java.security.Principal;
import java.security.acl.Group;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.jboss.security.SimpleGroup;
import org.jboss.security.SimplePrincipal;

/**
 * Login module that checks the user's password against the hash that {@code principalsQuery} returns
 * and takes the user's roles from {@code rolesQuery}; both queries take the user name as their one parameter.
 */
public class DatabaseLoginModule extends BaseLoginModule {

  private static final String PRINCIPALS_QUERY = "principalsQuery";

  private static final String ROLES_QUERY = "rolesQuery";

  private static final String[] ALL_VALID_OPTIONS = {
    PRINCIPALS_QUERY,
    ROLES_QUERY
  };

  private String principalsQuery;

  private String rolesQuery;

  private Principal identity;

  @Override
  public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options) {
    // Declares the two query options to the base class before it is initialized with the options.
    addValidOptions(ALL_VALID_OPTIONS);
    super.initialize(subject, callbackHandler, sharedState, options);

    principalsQuery = convertRawQuery((String)options.get(PRINCIPALS_QUERY));
    String tmp = (String)options.get(ROLES_QUERY);
    // Without a rolesQuery option the field stays null, and getRoleSets then returns an empty
    // Roles group.
    rolesQuery = tmp != null ? convertRawQuery(tmp) : null;

    if(log.isTraceEnabled()){
      log.trace("principalsQuery: " + principalsQuery + ", rolesQuery: " + rolesQuery);
    }
  }

  /**
   * Turns a query as configured into the query to run.
   */
  protected String convertRawQuery(String rawQuery) {
    // Subclasses can override this to rewrite the configured SQL; here it is returned unchanged.
    return rawQuery;
  }

  @Override
  public boolean login() throws LoginException {
    if (super.login()) {
      // password stacking: a previous module has authenticated the user
      Object name = sharedState.get("javax.security.auth.login.name");
      // The shared name may be a Principal or any other object. Anything else becomes a
      // SimplePrincipal of its String.valueOf, so a missing name gives "null".
      identity = name instanceof Principal ? (Principal)name : new SimplePrincipal(String.valueOf(name));
      return true;
    }

    String[] info = getUsernameAndPassword();
    String username = info[0];
    String password = info[1];
    // Only the first row's hash is checked; further rows are read but play no part.
    List<String> hashes = query(principalsQuery, username);
    // An unknown user, a null password and a wrong password all end in the same exception and
    // message.
    if (hashes.isEmpty() || password == null || !AuthUtils.verifyPassword(hashes.get(0), password)) {
      throw new FailedLoginException(SecurityConstants.INCORRECT_CREDENTIALS_MSG);
    }

    identity = new SimplePrincipal(username);
    // With getUseFirstPass true, the checked name and password go into shared state under the
    // standard JAAS keys, where later modules in the stack can read them.
    if (getUseFirstPass()) {
      sharedState.put("javax.security.auth.login.name", username);
      sharedState.put("javax.security.auth.login.password", password);
    }
    loginOk = true;
    return true;
  }

  @Override
  protected Principal getIdentity() {
    return identity;
  }

  @Override
  protected Group[] getRoleSets() throws LoginException {
    Group roles = new SimpleGroup("Roles");
    if (rolesQuery != null) {
      // Needs login to have set identity first. Each row's first column becomes one member; for
      // example, rows Agent and Supervisor give a Roles group with those two.
      for (String role : query(rolesQuery, identity.getName())) {
        roles.addMember(new SimplePrincipal(role));
      }
    }
    return new Group[]{roles};
  }

  /**
   * Runs the query with the user name as its parameter, outside the caller's transaction,
   * and returns the first column of each row.
   */
  private List<String> query(String sql, String username) throws LoginException {
    // The query runs outside the caller's transaction; the finally block resumes it whether the
    // query worked or failed.
    suspendTx();
    try (Connection conn = getAppConnection();
         PreparedStatement st = conn.prepareStatement(sql)) {
      // The query's first placeholder receives the user name.
      st.setString(1, username);
      List<String> result = new ArrayList<>();
      try (ResultSet rs = st.executeQuery()) {
        while (rs.next()) {
          result.add(rs.getString(1));
        }
      }
      return result;
    } catch (NamingException | SQLException e) {
      log.error("Error querying the database", e);
      // Naming and SQL failures become a UserLoginException with INTERNAL_ERROR, so they stay
      // distinct from the FailedLoginException of a wrong password.
      throw new UserLoginException("Error querying the database: " + e.getMessage(), UserLoginException.ErrorCode.INTERNAL_ERROR);
    } finally {
      resumeTx();
    }
  }
}
