// Stand-in for the Android support library's annotation RequiresPermission: marks code that needs the given permissions; checked by no tool here.
package android.support.annotation;

public @interface RequiresPermission {
    /**
     * Only allOf exists, with no default; the library also has value and anyOf.
     */
    String[] allOf();
}
