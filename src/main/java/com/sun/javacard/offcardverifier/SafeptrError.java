package com.sun.javacard.offcardverifier;

import java.util.Vector;

/**
 * Same as VerifierError, but keep the Safeptr in which the error occurred
 */
public class SafeptrError extends VerifierError {
  private Safeptr _safeptr = null;
  Vector keys = new Vector();

  /** return keys */
  public Vector getKeys() {
    return keys;
  }

  /** return the safe pointer **/
  public Safeptr getSafeptr() {
    return _safeptr;
  }

  
  /** Make an exception with the given string and Safeptr */
  public SafeptrError(String key, Safeptr safeptr) {
    super(key);
    this._safeptr = safeptr;
    // The key list starts with this error's own key.
    keys.addElement(key);
  }
  
  /** Make an exception with the given string, integer, item and SafeptrError**/
  public SafeptrError(String key, int item, Object item1, SafeptrError e) {
    super(key, item, item1);
    // The Safeptr is inherited from the wrapped error, so it names where reading failed, not where
    // it was rewrapped.
    this._safeptr = e.getSafeptr();
    // The new key goes first, then the wrapped error's keys, so the list runs outermost to
    // innermost.
    this.keys.addElement(key);
    
    Vector keys = e.getKeys();
    this.keys.addAll( keys );
  }
  
  /** Make an exception with the given string, items and SafeptrError**/
  public SafeptrError(String key, Object item, Object item1, String item2, SafeptrError e) {
    super(key, item, item1, item2);
    this._safeptr = e.getSafeptr();
    this.keys.addElement(key);
    
    Vector keys = e.getKeys();
    this.keys.addAll( keys );
  }

}
