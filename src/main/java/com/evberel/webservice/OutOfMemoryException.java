/*
 * Checked exception, distinct from java.lang.OutOfMemoryError, that callers must declare or catch;
 * its constructors only pass the message and cause to Exception.
 */
package com.evberel.webservice;

public class OutOfMemoryException extends Exception {

  public OutOfMemoryException(String message) {
    super(message);
  }
  public OutOfMemoryException(Throwable cause)
  {
    super(cause);    
  }
  
  public OutOfMemoryException(String message, Throwable cause) {
    super(message, cause);
  }

private static final long serialVersionUID = 5351302750039820690L;
}
