/*
 * Checked exception for mail operations that can carry a permanent-failure flag next to the
 * message and optional cause; the flag defaults to false and can be changed after construction
 * through the setter.
 */
package com.welbefen.kit.mail.k9.mail;

public class MessagingException extends Exception {
  public static final long serialVersionUID = -1;

  // whether the operation that caused this exception should be permanently
  // failed.
  boolean permanentFailure = false;

  public MessagingException(String message) {
    super(message);
  }

  public MessagingException(String message, Throwable throwable) {
    super(message, throwable);
  }

  /**
   * The flag given here is what isPermanentFailure later reports; constructors without a boolean
   * leave it false.
   */
  public MessagingException(String message, boolean perm) {
    super(message);
    permanentFailure = perm;
  }

  public MessagingException(String message, boolean perm, Throwable throwable) {
    super(message, throwable);
    permanentFailure = perm;
  }

  public boolean isPermanentFailure() {
    return permanentFailure;
  }

  public void setPermanentFailure(boolean perm) {
    permanentFailure = perm;
  }

}
