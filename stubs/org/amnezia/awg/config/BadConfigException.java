/*
 * Stand-in for the AmneziaWG tunnel library's BadConfigException (a device-level VPN backend with
 * native code that no registry serves). It moves no packets. Config.parse throws it for text that
 * is not a usable wg-quick config; the message names the line and the key.
 */
package org.amnezia.awg.config;

public class BadConfigException extends Exception {
    public BadConfigException(final String message) {
        super(message);
    }
}
