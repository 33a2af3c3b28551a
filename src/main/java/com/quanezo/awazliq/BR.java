/*
 * Static integer constants 0 to 4, one for each listed name, with no other members.
 */
package com.quanezo.awazliq;

public class BR {
  public static final int _all = 0;
  public static final int gitem = 1;
  public static final int image = 2;
  public static final int title = 3;
  public static final int viewType = 4;
}
