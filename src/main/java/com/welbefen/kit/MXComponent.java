/*
 * Contract for parts that are set up with init and torn down with clear, each given a Context.
 */
package com.welbefen.kit;

import android.content.Context;

public abstract interface MXComponent
{
  public abstract void clear(Context context);
  
  public abstract void init(Context context);
}
