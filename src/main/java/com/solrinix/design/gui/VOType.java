/*
 * Integer type codes for VOData.votype; getPaintText tests against TEXT.
 */
package com.solrinix.design.gui;

public class VOType
{
  public static final int
          HLINE=10,
          VLINE=20,
          LABEL=1,
          TEXT=2,
          COLUMN=3,
          COLACC=4;
}
