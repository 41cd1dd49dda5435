/*
 * Stand-in for the AmneziaWG tunnel library's Tunnel interface. It moves no packets; GoBackend (the
 * stand-in) only records which tunnel is up.
 */
package org.amnezia.awg.backend;

public interface Tunnel {
    enum State {
        DOWN,
        TOGGLE,
        UP
    }

    String getName();

    void onStateChange(State newState);

    /** A name is valid with 1 to 15 characters from letters, digits and _=+.- */
    static boolean isNameInvalid(final String name) {
        return !name.matches("[a-zA-Z0-9_=+.-]{1,15}");
    }
}
