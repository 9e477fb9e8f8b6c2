/*
 * Models a chain conveyor at a weighing station. It mirrors PLC signals into boolean fields, sends
 * requests to the warehouse system, and saves part of its state to a file. adviseData receives
 * item changes and either sets flags such as 有货, 允许取货 and 称重完成 or switches the device online.
 * checkState then acts on the 取货完成 and 放货完成 flags by sending command telegrams and clearing them.
 * 定期请求管理系统处理数据 sends its remote request only when the device is online, alarm-free, at least five
 * seconds past the last telegram, and 上料请求 is set. The save and restore methods must write and
 * read fields in the same order.
 */
package com.ralvolor.wcs.server;

import com.ralvolor.wcs.data.Position;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * 链条机
 */
public class WeightCheck extends TransDevice<Chain>
{

	int agv_phase = 0;

	/**
	 * Message table used with the 故障信息 value. Entry 0 is null, and adviseData raises an alarm only
	 * when the looked-up message is non-null.
	 */
	static final String[] ERROR = { null, "在席感应异常"};

	boolean 入库口 = false;
	
	/**
	 * Set back to -1 after each pickup or drop-off completion is handled in checkState.
	 */
	int removestatus = -1;
	
	boolean 未找到任务时自动托盘退回;

	boolean autoConfirm = false;
	boolean 未扫码自动退出;

	/****************************** 链板输送线请求 ******************************/

	boolean requestwmsIn = false;
	boolean requestwmsOut = false;
	Instruction last_agv正在执行的指令;
	Instruction agv正在执行的指令;
	Position p_full;
	Position p_empty;
	Position p_pull;
	boolean 有货;
	int cpbh;
	int lpxx;
	int sl;

	/**
	 * 构建链板运输机
	 * 
	 * @param deviceId
	 *              链板id
	 */
	public WeightCheck(String deviceId)
	{
		super(new Chain(deviceId));
		instQueue = new Queue<Instruction>(); // 设置指令队列
	}
	
	/********************************************************************************************************
	 *************************************************************************************************
	 */
	boolean 上料请求=false;
	boolean 开始称重=false;
	boolean 贴码完成=false;
	boolean 允许进入=false;
	boolean 空盘称重完成=false;
	boolean 进入区域=false;
	boolean 离开区域=false;
	
	boolean 取货完成 = false;
	boolean 放货完成 = false;
	boolean 允许取货 = false;
	boolean 允许放货 = false;
	boolean 称重完成 = false;
	boolean 取消任务 = false;
	boolean 强制允许取货 = false;
	boolean 强制允许放货 = false;
	
	//以下是AGV取货
	int 任务号;
	int last_上次任务号;
	String lastDevice;
	
	
	
	/*********************************************************************************************************
	 ********************************************************************************************************/
	
	@Override
	public void checkState() // 加入指令对应口的状态
	{
		// Each completion flag is handled once: its telegrams are sent and then the flag is
		// cleared, so a later call does not resend them.
		if (取货完成)
		{
			发送命令电报(1, -1, "取货完成");
			removestatus = -1;
			取货完成 = false;
		}
		if (放货完成)
		{
			发送命令电报(1, -1, "放货完成");
			// A finished drop-off is followed straight away by the 开始称重 telegram, in this order.
			发送命令电报(1, -1, "开始称重");
			removestatus = -1;
			放货完成 = false;
		}

	}
	
	
	/**
	 * 定期请求管理系统处理数据
	 */
	public void 定期请求管理系统处理数据() // 定时上报申请和设备状态
	{
		未自动生成任务原因 = null; // 本次执行不需要人工介入
		Chain device = this.device;
		if (!device.isOnline())
		{ // 没有联机不起作用
			未自动生成任务原因 = "未联机启动";
			return;
		}
		if (device.getErrorMsg() != null)
		{ // 设备故障时，下发指令不理它
			未自动生成任务原因 = "有报警";
			return;
		}
		// Time since the last telegram. For example, 3000 ms returns early, while 6000 ms
		// continues. A negative gap, which happens if the clock moved back, fails the l >= 0 test
		// and is not treated as too recent.
		long l = System.currentTimeMillis() - 最近发送电报时间;
		if (l < 5000L && l >= 0L)
		{ // 离最近发送电报时间太近
			未自动生成任务原因 = "离最近发送电报时间间隔不足5秒";
			return;
		}
		
		if (上料请求)
		{
			// Request 100/44 carries the device id, the literal "3", cpbh, lpxx and 0.
			// requestwmsIn records only a success. The timestamp below is updated either way, so a
			// failed request also waits five seconds before the next one.
			if (RemoteAccesser.commitRequest(100, 44, new Object[] { device.getID(), "3", cpbh, lpxx, 0 }).isSuccess())
			{
				requestwmsIn = true;
			}
			else
			{
				debug("入库申请任务失败");
			}
			最近发送电报时间 = System.currentTimeMillis();
		}
	}
	
	
	
	public void 检测设备有无货(int kgh)
	{
		Chain device = this.device;
		// Reports kgh with request 100/43 without the online, alarm and timing checks. The outcome
		// text is kept in 未自动生成任务原因, which 获取详细状态信息 displays.
		if (RemoteAccesser.commitRequest(100, 43, new Object[] { device.getID(), kgh }).isSuccess())
		{
			未自动生成任务原因 = "设备状态上报成功";
		}
		else
		{
			debug(device.getID() + "," + "设备状态上报失败");
			未自动生成任务原因 = "设备状态上报失败";
		}
	}
	
	public void 清除设备上指令任务信息()
	{
	}
	
	/**
	 * 接收输送机上报数据
	 * 
	 * @param groupName
	 *            报文所在组名
	 * @param itemName
	 *            报文名
	 * @param oldValue
	 *            包含旧值
	 * @param newValue
	 *            包含现值
	 *            
	 */
	protected void adviseData(String groupName, String itemName, Variant oldValue, Variant newValue)
	{

		Chain device = this.device;
		// Every item is read as an integer. The flag items below test only bit 0, so a value of 3
		// sets a flag and 2 clears it.
		int newStatus = newValue.iValue;
		int oldStatus = oldValue.iValue;

		if (debug >= 3)
			debug("信号 " + itemName + " 当前值＝" + newStatus);
		// A 模式 value of 0 takes the device offline. Any other value, including negative ones, puts
		// it online.
		if ("模式" == itemName)
		{
			if (newStatus == 0)
			{
				device.setOnline(false);
				debug(".切换到手动," + device.isOnline());
			}
			else
			{
				device.setOnline(true);
				debug(".切换到自动," + device.isOnline());
			}
		}
		else if ("光电信号" == itemName)
		{
			if ((newStatus & 1) == 1)
			{
				有货=true;
			}
			else
			{
				有货=false;
			}
		}
		else if ( "允许AGV取货" == itemName)
		{
			if ((newStatus & 1) == 1)
			{
				允许取货=true;
			}else
			{
				允许取货=false;
			}
		}
		else if ("允许AGV放货" == itemName)
		{
			if ((newStatus & 1) == 1)
			{
				允许放货 = true;
			}
			else
			{
				允许放货 = false;
			}
		}
		else if ("强制允许取货" == itemName)
		{
			if ((newStatus & 1) == 1)
			{
				强制允许取货 = true;
			}
			else
			{
				强制允许取货 = false;
			}
		}
		else if ("强制允许放货" == itemName)
		{
			if ((newStatus & 1) == 1)
			{
				强制允许放货 = true;
			}
			else
			{
				强制允许放货 = false;
			}
		}
		else if ("称重完成" == itemName)
		{
			if ((newStatus & 1) == 1)
			{
				称重完成 = true;
			}
			else
			{
				称重完成 = false;
			}
		}
		//AGV信号
		else if ( "任务号" == itemName)
		{
			// Keeps the previous job number before storing the new one.
			last_上次任务号=任务号;
			任务号=newStatus;
		}
		else if ("故障信息" == itemName)
		{
			String m = getError(ERROR, newStatus);
			device.setErrorMsg(m);
			if (m != null)
			{
				dso.emitError(device.getID(), m); // 报警声音
			}
		}
		else
			super.adviseData(itemName, oldValue, newValue);
	}
	
	
	public String 获取详细状态信息()
	{
		// Builds an HTML table fragment for a status view. The two data rows are added only when
		// their values are non-null.
		StringBuffer buf = new StringBuffer("<table border=1>");
		buf.append("<caption>").append(getID());
		buf.append("<tr bgcolor=gray><th>监视项<th>当前值");
		if (最近下发给PLC的电报 != null)
			buf.append("<tr><td>未执行电报<td>").append(new String(最近下发给PLC的电报));

		if (未自动生成任务原因 != null)
			buf.append("<tr><td>上报设备有无货<td>").append(未自动生成任务原因);
		return buf.toString();
	}
	
	
	public void 保存状态到文件(ObjectOutputStream os) throws IOException
	{
		super.保存状态到文件(os);
		// Writes height, then the count 3, then materialType. On restore, materialType is read
		// only when that count is positive, so both sides must keep this order.
		os.writeInt(height);
		os.writeInt(3);
		os.writeObject(materialType);

	}
	
	
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException
	{
		super.从文件中恢复状态(is);
		height = is.readInt();
		int n = is.readInt();
		// A count of zero or less means no materialType object follows in the stream.
		if (n > 0)
			materialType = (String) is.readObject();
	}
	
	/**
	 * 运输线有在线和离线两种状态。
	 * 
	 * @return 设备是否联机
	 */
	public boolean isOnline()
	{
		return device.isOnline();
	}

	public boolean isEmpty()
	{
		return device.isEmpty();
	}
	
	/**
	 * 是否运行，本函数用于调度规划，防止使用正在运行的设备。
	 * 
	 * @return 设备是否在运行
	 */
	public boolean isRunning()
	{

		if (super.isRunning())
			return true;
		// A set direction counts as running even when the base class reports idle, so planning
		// skips a moving conveyor.
		if (device.getDirection() != null)
			return true;
		return false;
	}
	
	
	/**
	 * 用OPC方式向PLC写命令
	 * 
	 * @param message
	 * @param addrs
	 */
	private void writeMessageWithOpc(int[] message, String[] addrs)
	{
		ItemGroup group = getItemGroup();
		try
		{
			// Maps the addresses to item indices and writes message in one synchronous call. Any
			// exception is only logged, so callers get no failure signal.
			int[] indexs = group.getIndex(addrs);
			group.syncWrite(indexs, indexs.length, message);
			if (debug > 1)
				debug("给PLC下发电报  下发MES工单任务");
		}
		catch (Exception e)
		{
			debug(e + " when write command " + "下发MES工单任务");
		}

	}

	// 测试
	public static void main(String[] args)
	{
		String rootUrl = "http://localhost:8080/wms/servlet/server";
		RemoteAccesser.setUser("operator");
		RemoteAccesser.setRootServlet(rootUrl);

		// Manual check that sends request 100/45 and prints a marker if it succeeds.
		if (RemoteAccesser.commitRequest(100, 45, new Object[] { "1001", "1", "", "", "" }).isSuccess())
		{
			System.out.println("zx");
		}

	}
}
