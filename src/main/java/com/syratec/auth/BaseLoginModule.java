/*
 * Shared base for JAAS login modules. initialize reads the useMainRWDS and suspendResume options
 * and, when suspending is on, looks up the transaction manager, so it must run before the other
 * helpers. Subclasses use it to get the user name and password from the callback handler, open
 * application or customer database connections, suspend the caller's transaction around database
 * work, and read nullable numeric columns.
 */
package com.syratec.auth;

import com.syratec.db.Connections;
import com.syratec.settings.AppServerUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import javax.naming.NamingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.LoginException;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.jboss.logging.Logger;
import org.jboss.security.PicketBoxMessages;
import org.jboss.security.auth.spi.AbstractServerLoginModule;

public abstract class BaseLoginModule extends AbstractServerLoginModule {
  
  /**
   * Looked up only when suspendResume is true; otherwise it stays null and suspendTx and resumeTx
   * never touch it.
   */
  private TransactionManager tm = null;
  
  private boolean useMainRWDS = false;
  
  private boolean suspendResume = true;
  
  private static final String USE_MAIN_RWDS = "useMainRWDS";
  
  private static final String SUSPEND_RESUME = "suspendResume";
  
  private static final String[] ALL_VALID_OPTIONS = {
    USE_MAIN_RWDS,
    SUSPEND_RESUME
  };
  
  private Transaction suspendedTx = null;
  /**
   * Nesting depth of suspendTx calls: only the step from 0 to 1 suspends, and only the step from 1
   * to 0 resumes.
   */
  private int suspendedTxCount = 0;
  
  public BaseLoginModule(){
    log = Logger.getLogger(getClass());
  }

  @Override
  public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options){
    // Registered before super.initialize so the base class accepts these option names.
    addValidOptions(ALL_VALID_OPTIONS);
    super.initialize(subject, callbackHandler, sharedState, options);
    
    // Boolean.valueOf(null) is false, so a missing option means false.
    useMainRWDS = Boolean.valueOf((String)options.get(USE_MAIN_RWDS));
    
    String tmp = (String)options.get(SUSPEND_RESUME);
    // A missing option leaves the default true.
    if (tmp != null) {
      suspendResume = Boolean.valueOf(tmp);
    }
    
    if(suspendResume){
      try {
        tm = AppServerUtils.getInstance().getTransactionManager();
      } catch (Exception e) {
        // A failed lookup aborts initialize with a PicketBox exception wrapping the cause.
        throw PicketBoxMessages.MESSAGES.failedToGetTransactionManager(e);
      }
    }
    
    if(log.isTraceEnabled()){
      log.trace("useMainRWDS: " + useMainRWDS);
    }
  }

  protected String[] getUsernameAndPassword() throws LoginException {
    if(callbackHandler == null)
      throw new UserLoginException("No callbackHandler", UserLoginException.ErrorCode.INTERNAL_ERROR);

    NameCallback nc = new NameCallback(PicketBoxMessages.MESSAGES.enterUsernameMessage(), "guest");
    PasswordCallback pc = new PasswordCallback(PicketBoxMessages.MESSAGES.enterPasswordMessage(), false);
    Callback[] callbacks = {nc, pc};

    try {
      callbackHandler.handle(callbacks);
      String username = nc.getName();
      String password = null;
      char[] tmpPassword = pc.getPassword();
      
      // With no password entered, the returned pair holds a null password.
      if (tmpPassword != null) {
        // Clear the callback's copy of the password once it has been converted.
        password = String.valueOf(tmpPassword);
        pc.clearPassword();
      }
      return new String[]{username, password};
    }
    catch (IOException | UnsupportedCallbackException e) {
      log.error("Exception when getting username/password", e);
      // Callback failures are reported as an INTERNAL_ERROR login failure, and the cause is only
      // logged.
      throw new UserLoginException("Unable to get username/password", UserLoginException.ErrorCode.INTERNAL_ERROR);
    }
  }
  
  protected Connection getAppConnection() throws NamingException, SQLException {
    return Connections.getAppConnection(useMainRWDS);
  }
  
  protected Connection getCustomerConnection(String dsName, String dbName) throws NamingException, SQLException {
    return Connections.getCustomerConnection(dsName, dbName);
  }
  
  /**
   * Suspends the current transaction, if necessary for an attempt at making authentication database connections.
   */
  protected void suspendTx() {
    if (this.suspendResume) {
      // Example: the sequence suspendTx, suspendTx, resumeTx, resumeTx suspends once, counts 1, 2,
      // 1, 0, and resumes once on the last call.
      if (this.suspendedTxCount == 0) {
      	try {
					this.suspendedTx = this.tm.suspend();
				} catch (SystemException e) {
					throw new RuntimeException(e);
				}
      }
      this.suspendedTxCount++;
    }
  }

  /**
   * Resumes a previously suspended transation via {@link #suspendTx()}.
   */
  protected void resumeTx() {
  	if (this.suspendResume) {
  		// A resume with no matching suspend is ignored rather than driving the count negative.
  		if (this.suspendedTxCount > 0) {
  			this.suspendedTxCount--;
  			if (this.suspendedTxCount == 0) {
  				try {
						this.tm.resume(suspendedTx);
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
  				this.suspendedTx = null;
  			}
  		}
  	}
  }

  protected boolean useMainRWDS() {
    return useMainRWDS;
  }
  
  protected static Long getNullableLong(ResultSet rs, int columnIndex) throws SQLException {
    long v = rs.getLong(columnIndex);
    // getLong gives 0 for SQL NULL, so wasNull is what tells a stored 0 apart from NULL.
    return rs.wasNull() ? null : v;
  }

  protected static Integer getNullableInt(ResultSet rs, int columnIndex) throws SQLException {
    int v = rs.getInt(columnIndex);
    return rs.wasNull() ? null : v;
  }

}
