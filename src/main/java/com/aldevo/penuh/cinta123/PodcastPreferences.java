/*
 * Reads the player type from the app's private preference file, falling back to STREAM.
 */
package com.aldevo.penuh.cinta123;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Player preferences shared by the audio screens.
 */
public final class PodcastPreferences {

    static final String PREFS_NAME = "com.aldevo.penuh.cinta123.PodcastPreferences";
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored text names no PlayerType
        // constant.
        return PlayerType.valueOf(prefs.getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
