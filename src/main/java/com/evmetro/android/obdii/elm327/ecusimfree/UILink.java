/*
 * Callback through which the server component passes string data onward.
 */
package com.evmetro.android.obdii.elm327.ecusimfree;

public interface UILink {
    void useData(String... data);
}
