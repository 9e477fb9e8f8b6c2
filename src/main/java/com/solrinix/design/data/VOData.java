/*
 * Describes one visual object in a layout: a type code from VOType, position and size, text and
 * font settings, spare integer and string slots, and a runtime value to print. The constructors
 * chain down to the widest one, filling unspecified extras with zero and the CUT overflow mode.
 * getPaintText merges the runtime value into the info text for TEXT objects. copy returns a
 * shallow clone.
 */
package com.solrinix.design.data;

import com.solrinix.design.gui.VOType;
import java.awt.Font;
import java.io.Serializable;
import java.util.Vector;

public class VOData implements Serializable, Cloneable
{
  public VOData()
  {
  }

  public VOData(int votype, int x0, int y0, int w0, int h0, String info, String name, String fontName, int fontSize, int fontStyle)
  {
    // Passes 0 for intValue and intAppendix. The next constructors then add 0 for px0 and py0, CUT
    // for boolValue, and 0 for intAppendix1 and intAppendix2.
    this(votype, x0, y0, w0, h0, info, name, fontName, fontSize, fontStyle, 0, 0);
  }

  public VOData(int votype, int x0, int y0, int w0, int h0, String info, String name, String fontName, int fontSize, int fontStyle, int intValue, int intAppendix)
  {
    this(votype, x0, y0, w0, h0, info, name, fontName, fontSize, fontStyle, intValue, intAppendix,0,0);
  }

  public VOData(int votype, int x0, int y0, int w0, int h0, String info, String name, String fontName, int fontSize, int fontStyle, int intValue, int intAppendix,int px0,int py0)
  {
    this(votype, x0, y0, w0, h0, info, name, fontName, fontSize, fontStyle,CUT, intValue, intAppendix,0,0,px0,py0);
  }

  /**
   * Assigns every argument as given. Unlike setFontSize, it accepts a fontSize below 1. value,
   * vecValue and appendix3 to appendix5 keep their field defaults.
   */
  public VOData(int votype, int x0, int y0, int w0, int h0, String info, String name, String fontName, int fontSize,
                int fontStyle, byte boolValue, int intValue, int intAppendix, int intAppendix1,int intAppendix2,int px0,int py0)
  {
    this.votype = votype;
    this.x0 = x0;
    this.y0 = y0;
    this.width = w0;
    this.height = h0;
    this.info = info; //每种votype用法各不相同
    this.name = name;
    this.fontName = fontName;
    this.fontStyle = fontStyle;
    this.fontSize = fontSize;

    this.boolValue = boolValue;
    this.intValue = intValue;
    this.intAppendix = intAppendix;
    this.intAppendix1 = intAppendix1;
    this.intAppendix2 = intAppendix2;
    this.px0=px0;
    this.py0=py0;
  }

  public int getVotype()
  {
    return votype;
  }

  public int getX0()
  {
    return x0;
  }

  public int getY0()
  {
    return y0;
  }

  public int getPX0()
  {
    return px0;
  }

  public int getPY0()
  {
    return py0;
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }

  public String getInfo()
  {
    return info;
  }

  public String getName()
  {
    return name;
  }

  public String getFontName()
  {
    return fontName;
  }

  public int getFontSize()
  {
    return fontSize;
  }

  public int getFontStyle()
  {
    return fontStyle;
  }

  public int getIntValue()
  {
    return intValue;
  }

  public int getIntAppendix()
  {
    return intAppendix;
  }

  public String getValue()
  {
    // Never returns null: a missing value becomes the empty string, otherwise the object's
    // toString result is returned.
    return (value == null) ? "" : value.toString();
  }

  public Object getObjectValue()
  {
    return value;
  }

  public void setObjectValue(Object obj)
  {
    value = obj;
  }

  /**
   * Returns the stored Vector itself, so changes made by the caller show up in this object.
   */
  public Vector getVecValue()
  {
    return vecValue;
  }

  public byte getBoolValue()
  {
    return boolValue;
  }

  public int getIntAppendix1()
  {
    return intAppendix1;
  }

  public int getIntAppendix2()
  {
    return intAppendix2;
  }

  public void setVotype(int newVotype)
  {
    votype = newVotype;
  }

  public void setX0(int newX0)
  {
    x0 = newX0;
  }

  public void setY0(int newY0)
  {
    y0 = newY0;
  }

  public void setPX0(int newPX0)
  {
    px0 = newPX0;
  }

  public void setPY0(int newPY0)
  {
    py0 = newPY0;
  }

  public void setWidth(int newWidth)
  {
    width = newWidth;
  }

  public void setHeight(int newHeight)
  {
    height = newHeight;
  }

  public void setInfo(String newInfo)
  {
    info = newInfo;
  }

  public void setName(String newName)
  {
    name = newName;
  }

  public void setFontName(String newFontName)
  {
    fontName = newFontName;
  }

  public void setFontSize(int newFontSize)
  {
    // Sizes below 1 are ignored, keeping the previous size (12 unless set otherwise).
    if (newFontSize >= 1){
    fontSize = newFontSize;
    }
  }

  public void setFontStyle(int newFontStyle)
  {
    fontStyle = newFontStyle;
  }

  public void setIntValue(int newIntValue)
  {
    intValue = newIntValue;
  }

  public void setIntAppendix(int newIntAppendix)
  {
    intAppendix = newIntAppendix;
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  public void setVecValue(Vector vec)
  {
    this.vecValue = vec;
  }

  public void setBoolValue(byte newbool)
  {
    this.boolValue = newbool;
  }

  public void setIntAppendix1(int newIntAppendix1)
  {
    intAppendix1 = newIntAppendix1;
  }

  public void setIntAppendix2(int newIntAppendix2)
  {
    intAppendix2 = newIntAppendix2;
  }

  public java.awt.Font getFont()
  {
    // Returns null when the font name is missing or empty, so callers need their own fallback.
    // Otherwise it builds a new Font on each call.
    return (this.fontName == null || fontName.length() <= 0) ? null : new java.awt.Font(fontName, fontStyle, fontSize);
  }

  /**
   * For TEXT objects, info is a pattern whose first {0} is replaced by getValue(). With info
   * "Total: {0} kg" and value 12, {0} is found at 7, "Total: " is kept, "12" is added, and since
   * 10 < 13 the tail " kg" is appended, giving "Total: 12 kg". A null info or one without {0}
   * shows the value alone. Other types show info unchanged.
   */
  public String getPaintText()
  {
    String paintText = this.info;

    if (this.votype == VOType.TEXT)
    {
      //将值替换info中的{0}占位符
      String format = paintText;
      int pos = format == null ? -1 : format.indexOf("{0}");

      String value = getValue();
      if (value == null)
      {
        value = "";
      }

      if (pos >= 0)
      {
        if (pos > 0)
        {
          paintText = format.substring(0,pos)+value;
        }
        else
        {
          paintText = value;
        }

        // Adds the tail only when text follows the three-character placeholder. When {0} ends the
        // pattern, pos+3 equals the length and nothing is appended.
        if(pos+3<format.length())
        {
          paintText = paintText+format.substring(pos+3);
        }
      }else
      {
        paintText = value;
      }
    }

    // Guarantees callers a non-null string, for example when a non-TEXT object has a null info.
    if(paintText==null)paintText="";

    return paintText;
  }

  //附加字段(String)
  public String getAppendix3()
  {
    return appendix3;
  }

  public void setAppendix3(String appendix3)
  {
    this.appendix3 = appendix3;
  }

  public String getAppendix4()
  {
    return appendix4;
  }

  public void setAppendix4(String appendix4)
  {
    this.appendix4 = appendix4;
  }

  public String getAppendix5()
  {
    return appendix5;
  }

  public void setAppendix5(String appendix5)
  {
    this.appendix5 = appendix5;
  }

  public VOData copy() throws CloneNotSupportedException
  {
   // Uses Object.clone, so primitive and String fields are copied, but value and vecValue are
   // shared with the original object.
   return (VOData)this.clone();
  }

  //私有字段
  private int votype=-1;
  private int x0=0;
  private int y0=0;
  private int width=0;
  private int height=0;
  private int px0=0;
  private int py0=0;
  private String info="";          // 关联信息
  private String name="";
  /**
   * Holds an overflow mode, CUT or WRAP, rather than a boolean. CUT is the default both here and
   * in the constructors that omit it.
   */
  private byte boolValue = CUT;

  private int intValue = 0;
  private int intAppendix=0;
  private int intAppendix1=0;
  private int intAppendix2=0;

  private String appendix3;
  private String appendix4;
  private String appendix5;

  private Object value=null;        //实际数据(用于数据打印)
  /**
   * Starts as an empty Vector, so getVecValue returns a non-null Vector until setVecValue replaces
   * it.
   */
  private Vector vecValue = new Vector(0); //实际数据向量
  private String fontName; //字型
  private int fontStyle;   //0 正常 1 加粗 2 斜体
  private int fontSize=12; //字号

  /**
   * Fixed so that serialized objects stay readable while the field layout stays compatible.
   */
  static final long serialVersionUID = -8605120000042008003L;

  //常量
  //-------------------------------------------------------------------------
  /** 若length>显示宽度,截断 */
  public static final byte CUT = 1;
  /** 若length>显示宽度,折行 */
  public static final byte WRAP = 2;
  public static final int
          ALIGN_LEFT=0,ALIGN_CENTER=1,ALIGN_RIGHT=2;
}
