/*
 * JAAS module that always logs in and supplies a fixed configured identity with a password
 * decrypted from module options. initialize reads the user name, encrypted password and key file
 * path, and fails at once if one is missing or the file holds no private key. commit adds the
 * principal, the shared login name and a PasswordCredential with the decrypted password. logout
 * removes these again, and abort clears the configured values.
 */
package com.syratec.auth;

import com.syratec.crypto.standard.Format;
import com.syratec.crypto.standard.KeyData;
import com.syratec.crypto.standard.util.KeyReader;
import com.syratec.crypto.util.AsymmetricCryptor;

import java.io.File;
import java.io.IOException;
import java.security.InvalidParameterException;
import java.security.Principal;
import java.security.acl.Group;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import javax.resource.spi.security.PasswordCredential;
import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;

import lombok.ToString;

import org.jboss.logging.Logger;
import org.jboss.security.SimplePrincipal;
import org.picketbox.datasource.security.AbstractPasswordCredentialLoginModule;

/**
 * Login module that supplies a configured user name and a password, decrypted with the
 * private key from the configured key file, as a PasswordCredential of the Subject.
 */
@ToString(callSuper=true, exclude="encryptedPassword")
public class EncryptedPasswordLoginModule extends AbstractPasswordCredentialLoginModule {

  private static final String USERNAME = "userName";
  private static final String PASSWORD = "password";
  private static final String KEY_FILE_PATH = "keyFilePath";
  private String username;
  /**
   * Left out of toString, so the traced module configuration does not include it.
   */
  private String encryptedPassword;
  private String keyFilename;

  private static final String[] ALL_VALID_OPTIONS = {
    USERNAME,
    PASSWORD,
    KEY_FILE_PATH
  };

  public EncryptedPasswordLoginModule() {
    log = Logger.getLogger(getClass());
  }

  /**
   * Read module options.
   */
  @Override
  public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
      Map<String, ?> options) {
    addValidOptions(ALL_VALID_OPTIONS);
    super.initialize(subject, callbackHandler, sharedState, options);
    readOptions(options);

    logOptions();
  }

  private void logOptions() {
    log.tracef("Module configuration: %s", this.toString());
  }

  private void readOptions(Map<String, ?> options) {
    // Tracks the option being read so each catch below can name it in its message.
    String curOpt = null, curVal = null;

    try {
      curOpt = USERNAME;
      curVal = (String) options.get(curOpt);
      username = curVal;
      // A null here throws NullPointerException, which is reported below as a missing option.
      Objects.requireNonNull(username);

      curOpt = PASSWORD;
      curVal = (String) options.get(curOpt);
      encryptedPassword = curVal;
      Objects.requireNonNull(encryptedPassword);

      curOpt = KEY_FILE_PATH;
      curVal = (String) options.get(curOpt);
      // An absent keyFilePath makes new File(null) throw NullPointerException below, so it too is
      // reported as a missing option.
      keyFilename = curVal;
      
      // We're not using the result, but this fails fast if the key file was garbage.
      KeyData keyData = KeyReader.of(new File(keyFilename)).read(Format.PKCS8PrivateKeyInfo);
      if (keyData == null) {
        throw new InvalidParameterException("Did not find key material (private key) in file " + keyFilename);
      }

    } catch (NullPointerException e) {
      throw new IllegalArgumentException("Missing required module option: " + curOpt, e);
    } catch (IllegalArgumentException e) {
      // InvalidParameterException is an IllegalArgumentException, so a key file without key
      // material is also rewrapped here with the option name and path.
      throw new IllegalArgumentException("Unrecognized module option " + curOpt + " value:" + curVal, e);
    } catch (IOException e) {
      // Read failures of the key file become an InvalidParameterException that carries the
      // original cause.
      InvalidParameterException ex = new InvalidParameterException("Could not process module option " + curOpt + ": " + e.getMessage());
      ex.initCause(e);
      
      throw ex;
    }
  }

  /**
   * Always log in.
   */
  @Override
  public boolean login() throws LoginException {
    if (super.login()) {
      return true;
    }
    // Reached when the base login returns false; setting loginOk makes the base class treat this
    // module as logged in.
    super.loginOk = true;
    
    return true;
  }
  
  /**
   * Add the principal to the Subject, set the shared state for authorization modules and add the
   * decrypted password as a private credential. A failed decrypt is reported as a login exception.
   */
  public boolean commit() throws LoginException {
    Principal principal = new SimplePrincipal(username);
    subject.getPrincipals().add(principal);
    sharedState.put("javax.security.auth.login.name", username);
    try {
      // Decryption runs on each commit using the key file path from initialize. Any failure,
      // including a null result, ends up as the LoginException below.
      String decryptedPassword = decrypt();
      PasswordCredential cred = new PasswordCredential(username, decryptedPassword.toCharArray());
      subject.getPrivateCredentials().add(cred);

      return true;
    } catch (Exception e) {
      LoginException le = new LoginException("Failed to decode password: " + e.getLocalizedMessage());
      le.initCause(e);

      throw le;
    }
  }

  /**
   * Clear the configured user name and password.
   */
  @Override
  public boolean abort() throws LoginException {
    username = null;
    encryptedPassword = null;
    
    super.abort();
    return true;
  }

  /**
   * Remove the original user name/credentials from the private credentials of the Subject.
   */
  @Override
  public boolean logout() throws LoginException {
    removeCredentials();
    
    return super.logout();
  }

  protected void removeCredentials() {
    // Both shared-state keys are cleared, though this module only sets the name.
    sharedState.remove("javax.security.auth.login.name");
    sharedState.remove("javax.security.auth.login.password");
    // getPrivateCredentials(Class) returns a separate set, so removing from the Subject's own set
    // while iterating it does not disturb the loop.
    Iterator<PasswordCredential> i = subject.getPrivateCredentials(PasswordCredential.class).iterator();
    while (i.hasNext()) {
      subject.getPrivateCredentials().remove(i.next());
    }
  }

  private String decrypt() throws Exception {
    return AsymmetricCryptor.decryptString(encryptedPassword, keyFilename);
  }

  @Override
  protected Group[] getRoleSets() throws LoginException {
    // This module grants no roles.
    return new Group[0];
  }

  @Override
  protected Principal getIdentity() {
    // Built from the current user name, which is null after abort.
    return new SimplePrincipal(this.username);
  }
}
