// Stand-in for the Android support library's annotation Nullable: marks a value that may be null; checked by no tool here.
package android.support.annotation;

public @interface Nullable {}
