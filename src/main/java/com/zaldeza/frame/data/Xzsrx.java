/*
 * Serializable holder of two public String fields, sbm and xx, with no behaviour.
 */
package com.zaldeza.frame.data;

import java.io.Serializable;

public class Xzsrx implements Serializable
{
  public Xzsrx()
  {
  }

  //属性
  public String sbm;           //巡综上报列号
  public String xx;            //巡综上报行号(见maskinfo)

  static final long serialVersionUID=-8605120000012006001L;
}
