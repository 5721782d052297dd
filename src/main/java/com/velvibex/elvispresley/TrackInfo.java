/*
 * Mutable tag holder filled by TrackInfoTask.TagLookup, where each field is null when that tag was
 * not found.
 */
package com.velvibex.elvispresley;

/** A track's tags. */
public class TrackInfo {
    public String artist;
    public String album;
    public String year;
}
