// Stand-in for the Android support library's annotation ColorRes: marks an int that names a colour resource; checked by no tool here.
package android.support.annotation;

public @interface ColorRes {}
