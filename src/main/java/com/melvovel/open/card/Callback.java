/*
 * Receives each string decoded from the keys typed before Enter.
 */
package com.melvovel.open.card;

public interface Callback {
    void onInfoRead(String info);
}
