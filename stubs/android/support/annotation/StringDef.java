// Stand-in for the Android support library's annotation StringDef: lists the String constants an annotated String may take; checked by no tool here.
package android.support.annotation;

public @interface StringDef {
    String[] value();
}
