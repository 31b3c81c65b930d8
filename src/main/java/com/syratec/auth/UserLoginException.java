/*
 * A LoginException that also carries an error code, so callers can tell internal failures apart
 * from other login failures.
 */
package com.syratec.auth;

import javax.security.auth.login.LoginException;

/**
 * A login failure that carries its error code.
 */
public class UserLoginException extends LoginException {

  private static final long serialVersionUID = 1L;

  public enum ErrorCode {
    INTERNAL_ERROR
  }

  private final ErrorCode errorCode;

  public UserLoginException(String message, ErrorCode errorCode) {
    super(message);
    this.errorCode = errorCode;
  }

  public ErrorCode getErrorCode() {
    return errorCode;
  }
}
