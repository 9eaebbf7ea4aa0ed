/*
 * Interface with one method, O, that takes no arguments and returns nothing.
 */
package com.google.android.gms.internal.measurement;

public interface l1 {

    void O();
}
