/*
 * Carries one item's data as public fields and has no behaviour; every field except ckdm is a
 * String, and the serial warning is suppressed because no serialVersionUID is declared.
 */
package com.ralvolor.wcs.data;

import java.io.Serializable;

@SuppressWarnings("serial")
public class WlRkzlItem implements Serializable {
	public Object ckdm;
	public String yhm;
	public String txm;
	public String kwbh;
	public String jcbh;
	public String tpbh;
	public String cpbh;
	public String mxbh;
	public String jzl;
	public String sl;
	public String js;
	public String maoz;
	public String piz;
	public String ykcs;
	public String cfwzxx; // 仓房位置信息
	public String kcbz; // 库存标志
	public String zlzt; // 质量状态
	public String pzbh; // 批准编号
	public String zlbh; // 质量编号
	public String lpxx; // 粮票信息
	public String entrance;
}
