/*
 * Holds a single permission name as a string constant.
 */
package com.lansaria.ttfdoodle1;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.lansaria.ttfdoodle1.permission.C2D_MESSAGE";
  }
}
