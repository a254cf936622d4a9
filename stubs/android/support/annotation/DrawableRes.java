// Stand-in for the Android support library's annotation DrawableRes: marks an int that names a drawable resource; checked by no tool here.
package android.support.annotation;

public @interface DrawableRes {}
