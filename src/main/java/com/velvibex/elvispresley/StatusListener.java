/*
 * Single-method callback that receives a cache entry's URI and its new CacheItem.CacheState.
 */
package com.velvibex.elvispresley;

/** Told of every status change of a cache entry. */
public interface StatusListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
