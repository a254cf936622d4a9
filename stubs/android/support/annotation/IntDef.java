// Stand-in for the Android support library's annotation IntDef: lists the int constants an annotated int may take; checked by no tool here.
package android.support.annotation;

public @interface IntDef {
    int[] value();
}
