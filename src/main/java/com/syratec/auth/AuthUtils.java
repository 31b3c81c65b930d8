package com.syratec.auth;

import java.security.Principal;

import org.jboss.logging.Logger;
import org.jboss.security.SecurityContext;
import org.jboss.security.SecurityContextAssociation;

public class AuthUtils {
  
  private static final Logger log = Logger.getLogger(AuthUtils.class);

  /**
   * Returns null when hashing fails. The error is logged, not thrown.
   */
  public static String createPasswordHash(String password) {
    String result = null;
    try {
      result = HashUtils.createPasswordHash(password);
    } catch (Exception e) {
      log.error("Error when calculating strong password hash", e);
    }
    return result;
  }

  
  /**
   * Any exception from verification counts as a mismatch.
   */
  public static boolean verifyPassword(String expectedPasswordHash, String enteredPassword) {
    boolean result = false;
    try {
      result = HashUtils.verifyPassword(expectedPasswordHash, enteredPassword);
    } catch (Exception e) {
      log.error("Error verifying password", e);
    }
    return result;
  }
  
  
  /**
   * Returns null when no security context is associated with the current thread.
   */
  public static Principal getCurrentPrincipal(){
    SecurityContext sc = SecurityContextAssociation.getSecurityContext();
    
    return sc != null ? sc.getUtil().getUserPrincipal() : null;
  }

  public static boolean useHashForTicket(){
    // This is true only when the system property is set to "true", ignoring case.
    return Boolean.getBoolean("five9.auth.useHashForTicket");
  }
  
  /**
   * Ticket validation. Exit early if the ticket in the DB equals the one passed in (old format ticket).
   * If not, assume the DB record is a password hash and verify the ticket against it.
   * 
   * @param dbTicketRecord
   *          The ticket record stored in the db for the agent
   * @param ticket
   *          The ticket passed in
   * @return whether the ticket is valid
   */
  public static boolean checkTicket(String dbTicketRecord, String ticket){
    // A missing DB record never matches, even a null ticket.
    if(dbTicketRecord == null){
      return false;
    }
    
    boolean hasTicket = false;
    
    // The exact-match check comes first, so plain-text records are accepted without hashing.
    if (dbTicketRecord.equals(ticket)) {
      hasTicket = true;
      log.trace("Old format ticket verified: " + hasTicket);
    } else{
      hasTicket = verifyPassword(dbTicketRecord, ticket);
    }
    
    return hasTicket;
  }

}
