/*
 * Holds a single int constant, _all, whose value is 0.
 */
package com.welbefen.kit;

public class BR
{
  public static final int _all = 0;
}
