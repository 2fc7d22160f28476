/*
 * Hands out the named java.util.logging logger for authentication messages.
 */
package com.cyvonor.ChatterGames;

import java.util.logging.Logger;

/**
 * The application's loggers.
 */
public class AppLog {

    public static Logger auth() {
        return Logger.getLogger("ChatterGames.auth");
    }
}
