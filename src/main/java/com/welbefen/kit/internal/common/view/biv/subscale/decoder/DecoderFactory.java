/*
 * Produces an instance of T on each make() call; callers must handle the reflection exceptions it
 * declares.
 */
package com.welbefen.kit.internal.common.view.biv.subscale.decoder;

import android.support.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;

public interface DecoderFactory<T> {
  @NonNull
  T make()
      throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException;
}
