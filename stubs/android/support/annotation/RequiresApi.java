// Stand-in for the Android support library's annotation RequiresApi: marks code that needs at least the given platform API level; checked by no tool here.
package android.support.annotation;

public @interface RequiresApi {
    /**
     * Only api exists, with no default; the library also takes value.
     */
    int api();
}
