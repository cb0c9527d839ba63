/*
 * Holds three public int fields, each starting at -1.
 */
package com.dranodex.hktaxidriver;

public class InstalledApp {
    public int p = -1;
    public int o = -1;
    public int p2 = -1;
}
