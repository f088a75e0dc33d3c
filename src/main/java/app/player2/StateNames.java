/*
 * Turns a player state code into a name for logs; code 1 and any code not listed give UNKNOWN(n),
 * for example describe(7) returns UNKNOWN(7).
 */
package app.player2;

/**
 * Names of the player states that BaseMediaPlayer.setState logs (VideoPlayer's STATE_* values).
 */
public class StateNames {

    public static String describe(int state) {
        switch (state) {
            case 0:
                return "STOPPED";
            case 2:
                return "PLAYING";
            case 3:
                return "SEEKING";
            case 4:
                return "PAUSED";
            case 5:
                return "ENDED";
            case 6:
                return "ERROR";
            default:
                return "UNKNOWN(" + state + ")";
        }
    }
}
