/*
 * A one-value enum; STREAM is the only player type declared.
 */
package com.aldevo.penuh.cinta123;

/**
 * How the audio is played; the screens only use the streaming player.
 */
public enum PlayerType {
    STREAM
}
