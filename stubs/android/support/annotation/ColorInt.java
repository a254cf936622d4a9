// Stand-in for the Android support library's annotation ColorInt: marks an int that holds an ARGB colour value; checked by no tool here.
package android.support.annotation;

public @interface ColorInt {}
