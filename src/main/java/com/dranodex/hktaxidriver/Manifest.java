package com.dranodex.hktaxidriver;

/**
 * Holds the C2DM permission name as a compile-time constant.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Permission to receive c2dm messages.
     */
    public static final String C2D_MESSAGE = "com.dranodex.hktaxidriver.permission.C2D_MESSAGE";
  }
}
