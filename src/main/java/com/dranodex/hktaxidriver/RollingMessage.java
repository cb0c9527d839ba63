/*
 * Pairs message text with a lifetime; both boxed fields may be null.
 */
package com.dranodex.hktaxidriver;

public class RollingMessage {
        Long lifetime;
        String message;
}
