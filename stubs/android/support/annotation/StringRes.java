// Stand-in for the Android support library's annotation StringRes: marks an int that names a string resource; checked by no tool here.
package android.support.annotation;

public @interface StringRes {}
