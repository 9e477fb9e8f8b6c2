/*
 * Holds a design's page layout: the page size, the origin and size of the printable area, an
 * orientation code and grid spacing settings. Fields can be set one at a time through the setters
 * or all at once through setAllAttr, and are read back through getters. No value is validated or
 * clamped. The class is serializable and defines value equality over all ten fields.
 */
package com.solrinix.design.data;

import java.io.Serializable;

public class PageData implements Serializable
{
 private double imageablex;//版面信息左上角坐标x
 private double imageabley;//版面信息左上角坐标y
 private double pagewidth;//版面宽度
 private double pageheight;//版面高度
 private double imageablewidth;//可打印区域宽度
 private double imageableheight;//可打印区域高度
 /**
  * Orientation is kept as a plain int code. No range is enforced, and it takes part in equals and
  * toString like every other field.
  */
 private int pageorient;
 private double gridhgap;
 private double gridvgap;
 /**
  * Integer grid setting, stored unchecked. setAllAttr takes it before the two gap values, not
  * after them.
  */
 private int gridmessure;

 /**
  * Fixed so that serialized PageData objects stay readable while the field layout stays
  * compatible.
  */
 static final long serialVersionUID=-8605120000052008001L;
 public PageData()
 {}

 /**
  * Copies all ten values without checks. Note the argument order: gm comes before ghg and gvg. For
  * example, setAllAttr(0,0,595,842,555,802,1,0,5.0,5.0) gives pageorient 1, gridmessure 0 and both
  * gaps 5.0.
  */
 public void setAllAttr(double ax,double ay,double pw,double ph,double iw,double ih,int po,int gm,double ghg,double gvg)
 {
  imageablex=ax;
  imageabley=ay;
  pagewidth=pw;
  pageheight=ph;
  imageablewidth=iw;
  imageableheight=ih;
  pageorient=po;
  gridhgap=ghg;
  gridvgap=gvg;
  gridmessure=gm;
 }

 public double getImageablex()
 {
  return imageablex;
 }

 public double getImageabley()
 {
  return imageabley;
 }

 public double getPagewidth()
 {
  return pagewidth;
 }

 public double getPageheight()
 {
  return pageheight;
 }

 public double getImageablewidth()
 {
  return imageablewidth;
 }

 public double getImageableheight()
 {
  return imageableheight;
 }

 public int getPageorient()
 {
  return pageorient;
 }

 public double getGridhgap()
 {
  return gridhgap;
 }


 public double getGridvgap()
 {
  return gridvgap;
 }

 public int getGridmessure()
 {
  return gridmessure;
 }

 public void setImageablex(double imageablex)
 {
  this.imageablex=imageablex;
 }

 public void setImageabley(double imageabley)
 {
  this.imageabley=imageabley;
 }

 public void setPagewidth(double pagewidth)
 {
  this.pagewidth=pagewidth;
 }

 public void setPageheight(double pageheight)
 {
  this.pageheight=pageheight;
 }

 public void setImageablewidth(double imageablewidth)
 {
  this.imageablewidth=imageablewidth;
 }

 public void setImageableheight(double imageableheight)
 {
  this.imageableheight=imageableheight;
 }

 public void setPageorient(int pageorient)
 {
  this.pageorient=pageorient;
 }

 public void setGridhgap(double gridhgap)
 {
  this.gridhgap=gridhgap;
 }

 public void setGridvgap(double gridvgap)
 {
  this.gridvgap=gridvgap;
 }

 public void setGridmessure(int gridmessure)
 {
  this.gridmessure=gridmessure;
 }

 /**
  * Produces two lines of text: the page and printable-area geometry first, then the grid settings
  * after the newline.
  */
 public String toString()
 {
  return new StringBuffer().append("PageOrient=").append(pageorient).append("  pagewidth=").append(pagewidth).
          append("  pageheight=").append(pageheight).append("  imageablewidth=").append(imageablewidth).append("  imageableheight=").
          append(imageableheight).append("  imageablex=").append(imageablex).append("  imageabley=").append(imageabley).
          append("\nGridMessure=").append(gridmessure).append("  gridhgap=").append(gridhgap).append("  gridvgap").append(gridvgap).toString();
 }


 /**
  * Returns false for null or any object that is not a PageData. Otherwise all ten fields must
  * match.
  */
 public boolean equals(Object obj)
 {
  boolean flag=false;

  if (obj instanceof PageData)
  {
   PageData pdata=(PageData)obj;
   // Doubles are compared with == and no tolerance, so a width computed as 0.1+0.2 does not equal
   // one stored as 0.3.
   flag=this.getPagewidth() == pdata.getPagewidth() && this.getPageheight() == pdata.getPageheight() && this.getImageablewidth() == pdata.getImageablewidth()
   && this.getImageableheight() == pdata.getImageableheight() && this.getImageablex() == pdata.getImageablex() && this.getImageabley() == pdata.getImageabley()
   && this.getPageorient() == pdata.getPageorient() && this.getGridmessure() == pdata.getGridmessure() && this.getGridhgap() == pdata.getGridhgap() && this.getGridvgap() == pdata.getGridvgap();
  }
  return flag;
 }
}
