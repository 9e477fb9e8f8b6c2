/*
 * StockCell holds one storage location, keyed by its code string, along with its goods, quality,
 * pallet and message fields. setKwbh rejects a null code and calls fetchLineColumnLayer to split
 * it into line, column and layer parts. It caches those parts, plus the layer as a short, for the
 * getters. equals and hashCode use only the code. writeExternal and readExternal use a version
 * byte, and streams older than version 2 rebuild the parts from the code.
 */
package com.solrinix.stock;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.List;

//库位代码
public class StockCell implements Externalizable {
	private static final long serialVersionUID = -8605105614012017001L;
	private String kwbh;// 库位代码
	public static String UNLOCKED = "0";
	public static String MANDATORY = "-1";
	private String sbh;// 设备号
	private String wzlb;// 物资类别
	private String zlzt;// 质量状态
	private String tpbh;// 托盘编号
	private String kwxl;
	private float zyl;
	private String kwlx;// 库位类型
	private List kcxx;// 库存信息
	/**
	 * The transient keyword has no effect here, because an Externalizable stream holds only what
	 * writeExternal writes, and it writes these fields explicitly.
	 */
	private transient String pai, lie, ceng;
	private int cntPallets;// 托盘数
	private transient short layer;
	private String message;// 库位上的消息

	public int getCntPallets() {
		return cntPallets;
	}

	public void setCntPallets(int cntPallets) {
		this.cntPallets = cntPallets;
	}

	public StockCell() {
		super();
	}

	public StockCell(String kwbh) {
		super();
		setKwbh(kwbh);
	}

	public String getKwbh() {
		return kwbh;
	}

	public void setKwbh(String kwbh) {
		if (kwbh == null)
			throw new NullPointerException("kwbh cannot be null");
		// Slots are filled in the order line, column, layer.
		String[] store = new String[3];
		fetchLineColumnLayer(kwbh, store);
		this.kwbh = kwbh;
		this.pai = store[0];
		this.lie = store[1];
		this.ceng = store[2];
		// The layer part must parse as a short, or a NumberFormatException is thrown after the
		// code and parts are already assigned.
		this.layer = Short.parseShort(ceng);
	}

	/**
	 * Codes shorter than three characters are pick lines: the whole code becomes the line, and
	 * column and layer are "0".
	 */
	public static void fetchLineColumnLayer(String kwbh, String[] store) {
		int len = kwbh.length();
		if (len < 3)// 说明拣货线
		{
			store[0] = kwbh;// linne
			store[1] = "0";// col
			store[2] = "0";// layer
			return;
		}
		int indexSep = kwbh.indexOf('-');
		if (indexSep < 0) {
			String prefix = null;
			char c = kwbh.charAt(0);
			// A leading letter prefix is stripped before splitting and put back on the line part.
			// For example, "A010203" leaves "010203" of length 6, giving line "A01", column "02"
			// and layer "03".
			if (c > '9') {
				int i = 1;
				for (; i < len; ++i) {
					c = kwbh.charAt(i);
					if ('0' <= c && c <= '9') {
						break;
					}
				}
				len -= i;
				if (len < 3) {// 说明拣货线
					store[0] = kwbh;// linne
					store[1] = "0";// col
					store[2] = "0";// layer
					return;
				}
				prefix = kwbh.substring(0, i);
				kwbh = kwbh.substring(i);
			} else if (c < '0') {
				throw new IllegalArgumentException("Illegal the first charactor of " + kwbh);
			}
			if (len >= 6) {
				store[0] = kwbh.substring(0, 2);
				store[1] = kwbh.substring(2, len -  2);
				store[2] = kwbh.substring(len -  2, len);
			} else if (len >= 4) {
				store[0] = kwbh.substring(0, 1);
				store[1] = kwbh.substring(1, 3);
				store[2] = kwbh.substring(3, len);
			} else {
				store[0] = kwbh.substring(0, 1);
				store[1] = kwbh.substring(1, 2);
				store[2] = kwbh.substring(2, len);
			}
			if (prefix != null) {
				store[0] = prefix + store[0];
			}
		} else {
			// The search starts two past the first dash, so the column is at least one character.
			// For "E17-0-1", the second dash is at index 5, giving line "E17", column "0" and
			// layer "1".
			int indexSep2 = kwbh.indexOf('-', indexSep + 2);// 类似 E17-0-1 中的-1
			String layer = indexSep2 > 0 ? kwbh.substring(indexSep2 + 1) : "0";
			// With only one dash, the text before it is an area prefix. "K-010203" recurses on
			// "010203" and yields line "K-01", column "02", layer "03".
			if (indexSep2 < 0 && kwbh.length() > 3) {// 说明还存在库区前缀
				fetchLineColumnLayer(kwbh.substring(indexSep + 1), store);
				store[0] = kwbh.substring(0, indexSep + 1) + store[0];
				return;
			}
			if (layer.length() == 0) {
				layer = "0";// 因为这个输入 010-1- 并没有那个层
			} else {
				if (!layer.matches("[0-9]*")) {
					// A third dash moves the split one part right. "E17-0-1-9" gives line "E17-0",
					// column "1", layer "9", while "E17-0-1-9A" gets layer "0".
					int indexSep3 = layer.indexOf('-');// 类似 E17-0-1-9A 中的-9A
					if (indexSep3 > 0) {
						layer = layer.substring(indexSep3 + 1);
						if (!layer.matches("[0-9]*")) {
							layer = "0";// 因为这个输入 E17-0-1-zzzzzzzzzzzzzzzzzzzzzzzzzzzzz 并没有那个层
						}
						indexSep = indexSep2;
						indexSep2 = indexSep3 + indexSep2 + 1;
					}
				}
			}
			String column = indexSep2 > 0 ? kwbh.substring(indexSep + 1, indexSep2) : kwbh.substring(indexSep + 1);

			store[0] = kwbh.substring(0, indexSep);// linne
			store[1] = column;// col
			store[2] = layer;// layer
		}
	}

	/**
	 * Returns the trailing digits of the line part, so "A01" gives "01". A line that is all digits
	 * is returned whole.
	 */
	public String getLineNo() {
		for (int i = pai.length() - 1; i >= 0; i--) {
			char c = pai.charAt(i);
			if ('0' <= c && c <= '9') {
				continue;
			}
			return pai.substring(i + 1);
		}
		return pai;
	}

	public String getLine() {
		return pai;
	}

	public String getColumn() {
		return lie;
	}

	public String getLayer() {
		return ceng;
	}

	public String getKwxl() {
		return kwxl;
	}

	public void setKwxl(String kwxl) {
		this.kwxl = kwxl;
	}

	public String getSbh() {
		return sbh;
	}

	public void setSbh(String sbh) {
		this.sbh = sbh;
	}

	public String getTpbh() {
		return tpbh;
	}

	public void setTpbh(String tpbh) {
		this.tpbh = tpbh;
	}

	public String getWzlb() {
		return wzlb;
	}

	public void setWzlb(String wzlb) {
		this.wzlb = wzlb;
	}

	public String getZlzt() {
		return zlzt;
	}

	public void setZlzt(String zlzt) {
		this.zlzt = zlzt;
	}

	public float getZyl() {
		return zyl;
	}

	public void setZyl(float zyl) {
		this.zyl = zyl;
	}

	public String toString() {
		return kwbh;
	}

	public boolean equals(Object to) {
		if (to == null || (!(to instanceof StockCell)) || !((StockCell) to).kwbh.equals(kwbh))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		return kwbh.hashCode();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeObject(kwbh);
		out.writeObject(kwxl);
		out.writeObject(sbh);
		out.writeObject(tpbh);
		out.writeObject(wzlb);
		out.writeObject(zlzt);
		out.writeFloat(zyl);
		out.writeObject(kwlx);
		out.writeObject(kcxx);
		// The pallet count is written as one byte and read back signed, so only 0 to 127 survive
		// unchanged.
		out.writeByte(cntPallets);
		// The version byte tells readExternal which trailing fields follow, so both methods must
		// keep the same field order.
		out.writeByte(3);// for compatible
		out.writeObject(pai);
		out.writeObject(lie);
		out.writeObject(ceng);
		out.writeShort(layer);
		out.writeObject(message);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		kwbh = (String) in.readObject();
		kwxl = (String) in.readObject();
		sbh = (String) in.readObject();
		tpbh = (String) in.readObject();
		wzlb = (String) in.readObject();
		zlzt = (String) in.readObject();
		zyl = in.readFloat();
		kwlx = (String) in.readObject();
		kcxx = (List) in.readObject();
		cntPallets = in.readByte();
		byte version = in.readByte();
		// Version 2 adds the cached parts and version 3 adds the message. Older streams re-derive
		// the parts from the code.
		if (version > 1) {
			pai = (String) in.readObject();
			lie = (String) in.readObject();
			ceng = (String) in.readObject();
			layer = in.readShort();
			if (version > 2) {
				this.message = (String) in.readObject();
			}
		} else {
			String[] store = new String[3];
			fetchLineColumnLayer(kwbh, store);
			pai = store[0];
			lie = store[1];
			ceng = store[2];
			layer = Short.parseShort(ceng);
		}
	}

	public List getKcxx() {
		return kcxx;
	}

	public void setKcxx(List kcxx) {
		this.kcxx = kcxx;
	}

	/**
	 * Only the cached column changes. The code, equality and toString stay as before.
	 */
	public void setColumn(String no) {
		lie = no;
	}

	public void setLayer(short no) {
		// Keeps the numeric layer and its string form in step.
		this.layer = no;
		ceng = Integer.toString(no);
	}

	public short getLayerNo() {
		return layer;
	}

	public String getKwlx() {
		return kwlx;
	}

	public void setKwlx(String kwlx) {
		this.kwlx = kwlx;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String msg) {
		this.message = msg;
	}
}
