/*
 * Names the two ways an episode can be played: streamed, or downloaded first.
 */
package com.velvibex.elvispresley;

/** The default play mode of an episode; the names are stored by the preferences screen. */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
