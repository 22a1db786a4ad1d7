/*
 * A single-method callback, so a no-argument lambda can implement it.
 */
package com.evnenex.sync;

public interface OnMapSyncListener {
    void onMapSyncComplete();
}
