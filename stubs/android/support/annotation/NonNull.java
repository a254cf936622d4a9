// Stand-in for the Android support library's annotation NonNull: marks a value that is never null; checked by no tool here.
package android.support.annotation;

public @interface NonNull {}
