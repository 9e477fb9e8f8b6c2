/*
 * Holds one warehouse instruction: its number, type, source and target cells, status, and many
 * optional fields for devices, pallets, AGV jobs and orders. Identity rests only on no, through
 * equals and hashCode, while internalEquals also compares the from and to cells. setStatus stamps
 * the start time when the status moves from READY to BUSY. Externalizable gives the object its own
 * stream format: a fixed prefix, a version byte, then fields that readExternal reads only when the
 * stored version is high enough. writeExternal and readExternal must keep the same field order.
 */
package com.solrinix.stock;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * 指令。
 */
public final class Instruction implements Externalizable, Cloneable {
	/**
	 * With Externalizable, writeExternal and readExternal define the stream layout, but a changed
	 * serialVersionUID still makes older streams fail to load with InvalidClassException.
	 */
	private static final long serialVersionUID = -8605105615032016001L;
	/**
	 * The status codes are Strings typed as Object, and every check compares them with equals, so
	 * a status read back by readExternal still matches even when it is not the same instance.
	 */
	public static final Object READY="0", BUSY="1", FINISHED="2", FULL_IN="3", EMPTY_OUT="4";
	// AGV卸货完成、AGV任务被撤销或失败
	public static final Object PUT_FINISHED="5", AGVERR="6";
	/**
	 * These type labels are plain strings; appendString compares type with TRANSFER to choose how
	 * the cells are printed.
	 */
	public static final String IN = "入库", OUT = "整盘出库";
	public static final String PICK_OUT = "拣选出库";
	public static final String SEND_BACK = "拣选回库";
	public static final String TRANSFER = "转库";
	public static final String FIRE = "火情探测";
	protected int no;
	protected String type;
	// 起始单元和目标单元
	protected StockCell from, to;
	/**
	 * Because status starts at READY, the first setStatus(BUSY) records the start time.
	 */
	private Object status = READY;
	private String remark;
	private String producer;
	// 指令的足迹
	private Object footprint;
	// 托盘
	private String carrier;
	// 载具的位置！
	private Object carrierLoc;
	// 本指令开始执行的时间
	private transient long startToExecuteTime;
	// 给调度的任务号
	private int jobNo;
	// 安全检查，默认要！
	private boolean secureCheck = true;
	//任务完成回调url
	public String feedbackURL ;
	//空托盘数
	public short emptySalvers = 0;
	//指定使用的库叉编号1，2，3...
	public byte forkToUse = 1;
	//指定执行任务的优先级
	public int priority = 255;
	//指令分步执行的步骤
	public byte step ;
	//托盘类型
	public byte palletType ;
	//指定的目标设备
	public String gotoDevice ;
	//MES指令号
	public String mesNO;
	//物料重量
	public Double weight = 0d;
	//取货地址和放货设备
	private String startAddr, putDevice;
	//物料数量
	private int qty;
	//每箱接料数量（满料框数量）
	public int mlkqty;
	//AGV任务的优先级
	private int agvPriority;
	//执行任务的AGV和给AGV的任务号
	public String agvDevice, agvJobNO;
	//工单号
	public String workorder;
	//是否下层AGV（"0"上层，"1"下层）
	public String isDownAgv;
	//正转装、反转装的入口和出口地址
	private String zzInAddr, zzOutAddr, fzzInAddr, fzzOutAddr;
	//AGV类型
	private String agvtype;
	//码盘信息
	private String temno;
	//出入料箱条码
	private String outboxtxm, inboxtxm;
	//优先层
	private String txmdiv;
	//料盘信息
	private String lpxx;
	//是否暂停
	private String isstop;
	//是否换单（"1"换单）
	public String ischangeorder;
	
	public String getFeedbackURL() {
		return feedbackURL;
	}

	public void setFeedbackURL(String feedbackURL) {
		this.feedbackURL = feedbackURL;
	}

	
	public short getEmptySalvers() {
		return emptySalvers;
	}

	public void setEmptySalvers(short emptySalvers) {
		this.emptySalvers = emptySalvers;
	}

	public byte getForkToUse() {
		return forkToUse;
	}

	public void setForkToUse(byte forkToUse) {
		this.forkToUse = forkToUse;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public byte getStep() {
		return step;
	}

	public void setStep(byte step) {
		this.step = step;
	}

	public byte getPalletType() {
		return palletType;
	}

	public void setPalletType(byte palletType) {
		this.palletType = palletType;
	}

	public String getGotoDevice() {
		return gotoDevice;
	}

	public void setGotoDevice(String gotoDevice) {
		this.gotoDevice = gotoDevice;
	}

	public String getMesNO() {
		return mesNO;
	}

	public void setMesNO(String mesNO) {
		this.mesNO = mesNO;
	}

	public String getStartAddr() {
		return startAddr;
	}

	public void setStartAddr(String startAddr) {
		this.startAddr = startAddr;
	}

	public String getPutDevice() {
		return putDevice;
	}

	public void setPutDevice(String putDevice) {
		this.putDevice = putDevice;
	}

	public int getQty() {
		return qty;
	}

	public void setQty(int qty) {
		this.qty = qty;
	}

	public int getAgvPriority() {
		return agvPriority;
	}

	public void setAgvPriority(int agvPriority) {
		this.agvPriority = agvPriority;
	}

	public String getAgvDevice() {
		return agvDevice;
	}

	public void setAgvDevice(String agvDevice) {
		this.agvDevice = agvDevice;
	}

	public String getAgvJobNO() {
		return agvJobNO;
	}

	public void setAgvJobNO(String agvJobNO) {
		this.agvJobNO = agvJobNO;
	}

	public String getIsDownAgv() {
		return isDownAgv;
	}

	public void setIsDownAgv(String isDownAgv) {
		this.isDownAgv = isDownAgv;
	}

	public String getZzInAddr() {
		return zzInAddr;
	}

	public void setZzInAddr(String zzInAddr) {
		this.zzInAddr = zzInAddr;
	}

	public String getZzOutAddr() {
		return zzOutAddr;
	}

	public void setZzOutAddr(String zzOutAddr) {
		this.zzOutAddr = zzOutAddr;
	}

	public String getFzzInAddr() {
		return fzzInAddr;
	}

	public void setFzzInAddr(String fzzInAddr) {
		this.fzzInAddr = fzzInAddr;
	}

	public String getFzzOutAddr() {
		return fzzOutAddr;
	}

	public void setFzzOutAddr(String fzzOutAddr) {
		this.fzzOutAddr = fzzOutAddr;
	}

	public String getAgvtype() {
		return agvtype;
	}

	public void setAgvtype(String agvtype) {
		this.agvtype = agvtype;
	}

	public String getTemno() {
		return temno;
	}

	public void setTemno(String temno) {
		this.temno = temno;
	}

	public Double getWeight() {
		return weight;
	}

	/**
	 * Takes a primitive, so this setter never stores null. The field is public, though, and
	 * readExternal reads it as an object, so it can still be null.
	 */
	public void setWeight(double weight) {
		this.weight = weight;
	}

	public String getWorkorder() {
		return workorder;
	}

	public void setWorkorder(String workorder) {
		this.workorder = workorder;
	}

	public void setMlkqty(int mlkqty) {
		this.mlkqty = mlkqty;
	}

	public void setOutboxtxm(String outboxtxm) {
		this.outboxtxm = outboxtxm;
	}

	public void setInboxtxm(String inboxtxm) {
		this.inboxtxm = inboxtxm;
	}

	/**
	 * Within this class, txmdiv is assigned only by readExternal.
	 */
	public String getTxmdiv() {
		return txmdiv;
	}

	/**
	 * Within this class, lpxx is likewise assigned only by readExternal.
	 */
	public String getLpxx() {
		return lpxx;
	}

	public String getIsstop() {
		return isstop;
	}

	public void setIsstop(String isstop) {
		this.isstop = isstop;
	}

	/**
	 * 空构造函数。
	 */
	public Instruction() {}
	
	/**
	 * 使用指令号构造。<br/>
	 * @param no 指令号。
	 */
	public Instruction(int no) {
		this.no = no;
	}

	/**
	 * Equality and hashCode depend only on no, so changing no while the instruction is in a hash
	 * collection loses it.
	 */
	public boolean equals(Object other) {
		// instanceof is false for null, so equals(null) returns false. The class is final, so no
		// subclass can break symmetry.
		return other instanceof Instruction && ((Instruction) other).no == this.no;
	}
	
	/**
	 * 判断指令号、源、目标都相同。<br/>
	 * @param other 要比较的指令
	 * @return 指令号、源、目标是否都相同
	 */
	public boolean internalEquals(Instruction other) {
		// Two null cells count as equal. If only this.from or this.to is null while the other
		// side's is not, the result is false.
		if (other.no == this.no
				&& (other.getFrom() == this.from || this.from != null
						&& this.from.equals(other.getFrom()))
				&& (other.getTo() == this.to || this.to != null
						&& this.to.equals(other.getTo())))
			return true;
		return false;
	}

	public int hashCode() {
		// The hash is the number itself, so instructions -1 and -2 hash to -1 and -2.
		return no;
	}

	public StockCell getFrom() {
		return from;
	}

	public void setFrom(StockCell newFrom) {
		from = newFrom;
	}

	public StockCell getTo() {
		return to;
	}

	public void setTo(StockCell newTo) {
		to = newTo;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String newRemark) {
		remark = newRemark;
	}

	public String getProducer() {
		return producer;
	}

	public void setProducer(String newProducer) {
		producer = newProducer;
	}

	public int getNo() {
		return no;
	}

	public String getType() {
		return type;
	}

	public void setType(String newType) {
		type = newType;
	}

	/**
	 * 向指定buffer中追加自身字符串。<br/>
	 * 
	 * @param buffer
	 *            缓冲。
	 */
	public void appendString(StringBuffer buffer) {
		// The output starts with the producer, then a dot and the number. For example, producer
		// "P", no 5, type TRANSFER, from A and to B gives "P.5, 类型:转库 从 A 到 B".
		if (producer != null)
			buffer.append(producer);
		buffer.append('.').append(no).append(", 类型:").append(type);
		// A null type is treated as not a transfer.
		if (TRANSFER.equals(type))
			buffer.append(" 从 ").append(from).append(" 到 ").append(to);
		else
			buffer.append(", 库位:").append(from != null ? from : to);
		// An empty carrier string is left out, just like a null one.
		if (carrier != null && carrier.length() > 0)
			buffer.append(", 托盘:").append(carrier);
		if (carrierLoc != null)
			buffer.append(", 托盘位置:").append(carrierLoc);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer();
		appendString(sb);
		return sb.toString();
	}

	public Object getFootprint() {
		return footprint;
	}

	public void setFootprint(Object foot) {
		footprint = foot;
	}

	public Object getStatus() {
		return this.status;
	}

	public void setStatus(Object status) {
		// The previous status is kept so the READY to BUSY check can look at it after the field is
		// overwritten.
		Object old = this.status;
		this.status = status;
		// The start time is stamped only on a READY to BUSY change, not when BUSY is set again.
		if(BUSY.equals(status) && READY.equals(old))
			setStartToExecuteTime(System.currentTimeMillis());
	}

	public String getCarrier() {
		return carrier;
	}

	public void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	public Object getCarrierLoc() {
		return carrierLoc;
	}

	public void setCarrierLoc(Object carrierLoc) {
		this.carrierLoc = carrierLoc;
	}

	/**
	 * Shallow copy: the from and to cells, footprint and carrierLoc objects are shared with the
	 * original.
	 */
	public Object clone() {
		try {
			// The class implements Cloneable, so Object.clone does not throw here and the null
			// return is not reached.
			return super.clone();
		} catch (CloneNotSupportedException ex) {}
		return null;
	}

	/**
	 * 设置指令号。<br/>
	 * 
	 * @param no
	 *            指令号。
	 */
	public void setNo(int no) {
		this.no = no;
	}

	/**
	 * 设置本指令开始执行的时间。<br/>
	 * 
	 * @param t
	 *            本指令开始执行的时间。
	 */
	public void setStartToExecuteTime(long t) {
		// Also set by setStatus. A value set here is kept in the stream by writeExternal even
		// though the field is transient.
		this.startToExecuteTime = t;
	}

	/**
	 * 本指令开始执行的时间。<br/>
	 * 
	 * @return 本指令开始执行的时间。
	 */
	public long getStartToExecuteTime() {
		return startToExecuteTime;
	}

	/**
	* 给调度的任务号。<br/>
	* 
	* @return 给调度的任务号。
	*/
	public int getJobNo() {
		return jobNo;
	}

	/**
	* 設置给调度的任务号。<br/>
	* 
	* @param jobNo
	*            要設置給調度的任務號。
	*/
	public void setJobNo(int jobNo) {
		this.jobNo = jobNo;
	}

	/**
	* 是否开启安全模式检查。<br/>
	* 
	* @return 是否开启安全模式检查。
	*/
	public boolean isSecureCheck() {
		return secureCheck;
	}

	/**
	* 设置为要不要進行安全檢查！<br/>
	* 
	* @param secureCheck
	*            设置为要不要進行安全檢查！
	*/
	public void setSecureCheck(boolean secureCheck) {
		this.secureCheck = secureCheck;
	}
	
	public void writeExternal(ObjectOutput out) throws IOException {
		// The fields up to priority are written with no version guard, and readExternal reads them
		// unconditionally. Changing this prefix breaks reading of every stream already written.
		out.writeInt(no);
		out.writeInt(jobNo);
		out.writeBoolean(secureCheck);
		out.writeShort(emptySalvers);
		// writeUTF throws NullPointerException if type is null, so type must be set before
		// serializing.
		out.writeUTF(type);
		out.writeObject(producer);
		// writeObject needs the referenced StockCell, carrierLoc and footprint objects to be
		// serializable when non-null, or it throws NotSerializableException.
		out.writeObject(from);
		out.writeObject(to);
		out.writeObject(status);
		out.writeObject(remark);
		out.writeObject(carrier);
		out.writeObject(carrierLoc);
		out.writeObject(footprint);
		out.writeObject(feedbackURL);
		out.writeByte(forkToUse);
		out.writeInt(priority);
		// Format version 21 is always written. Every field after it must be added at the end and
		// guarded by a higher version in readExternal.
		out.writeByte(21);// 版本号
		// step comes after the version byte but is read for every version, so it belongs to the
		// fixed layout, not to a versioned block.
		out.writeByte(step);
		out.writeByte(palletType);
		out.writeLong(startToExecuteTime);
		out.writeObject(gotoDevice);
		// 版本21加的字段
		out.writeObject(mesNO);
		// weight is written as a Double object, not a primitive, so a null weight survives the
		// round trip and readExternal casts it back.
		out.writeObject(weight);
		out.writeObject(startAddr);
		out.writeObject(putDevice);
		// The three int fields are written with writeInt and must be read with readInt in the same
		// place. Swapping them with the object fields around them would misalign the stream.
		out.writeInt(qty);
		out.writeInt(mlkqty);
		out.writeInt(agvPriority);
		out.writeObject(agvDevice);
		out.writeObject(agvJobNO);
		out.writeObject(workorder);
		out.writeObject(isDownAgv);
		out.writeObject(zzInAddr);
		out.writeObject(zzOutAddr);
		out.writeObject(fzzInAddr);
		out.writeObject(fzzOutAddr);
		out.writeObject(agvtype);
		out.writeObject(temno);
		out.writeObject(outboxtxm);
		out.writeObject(inboxtxm);
		out.writeObject(txmdiv);
		out.writeObject(lpxx);
		out.writeObject(isstop);
		out.writeObject(ischangeorder);
	}
	
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Reads exactly the order writeExternal writes. A single extra or missing read shifts
		// every later field and usually ends in a ClassCastException or a stream error.
		no = in.readInt();
		jobNo = in.readInt();
		secureCheck = in.readBoolean();
		emptySalvers = in.readShort();
		// readUTF pairs with writeUTF, so this field is never null after reading.
		type = in.readUTF();
		producer = (String) in.readObject();
		// These casts throw ClassCastException if the stream holds a different type at this
		// position.
		from = (StockCell) in.readObject();
		to = (StockCell) in.readObject();
		status = in.readObject();
		remark = (String) in.readObject();
		carrier = (String) in.readObject();
		carrierLoc = in.readObject();
		footprint = in.readObject();
		feedbackURL = (String) in.readObject();
		forkToUse = in.readByte();
		priority = in.readInt();
		// Streams older than 18 stop after step, leaving palletType, startToExecuteTime and
		// gotoDevice at their defaults. Streams at 18 or 19 read only the fields they contain.
		byte version = in.readByte();
		step = in.readByte();
		// 按版本号读取后加的字段
		if(version >= 18){
			palletType = in.readByte();
			if(version >= 19){
				// startToExecuteTime is transient but is still written and read by hand from
				// version 19 on.
				startToExecuteTime = in.readLong();
				if(version >= 20){
					gotoDevice = (String)in.readObject();
					if(version >= 21){
						// This block mirrors writeExternal field for field, from mesNO to
						// ischangeorder. A field added later needs a new version number written
						// and a new guard inside this one.
						mesNO = (String)in.readObject();
						weight = (Double)in.readObject();
						startAddr = (String)in.readObject();
						putDevice = (String)in.readObject();
						qty = in.readInt();
						mlkqty = in.readInt();
						agvPriority = in.readInt();
						agvDevice = (String)in.readObject();
						agvJobNO = (String)in.readObject();
						workorder = (String)in.readObject();
						isDownAgv = (String)in.readObject();
						zzInAddr = (String)in.readObject();
						zzOutAddr = (String)in.readObject();
						fzzInAddr = (String)in.readObject();
						fzzOutAddr = (String)in.readObject();
						agvtype = (String)in.readObject();
						temno = (String)in.readObject();
						outboxtxm = (String)in.readObject();
						inboxtxm = (String)in.readObject();
						txmdiv = (String)in.readObject();
						lpxx = (String)in.readObject();
						isstop = (String)in.readObject();
						ischangeorder = (String)in.readObject();
					}
				}
			}
		}
	}
}
