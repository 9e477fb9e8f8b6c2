/*
 * Runs one PLC-driven loading station (a conveyor chain) for the engraving line, where an AGV
 * delivers material. adviseData turns PLC tag changes into flags and values on this object.
 * checkState and 定期请求管理系统处理数据 read those flags to send telegrams, start the AGV's next action and
 * ask MES for an empty crate. 下发MES指令 sends one 刻字上料 instruction to the PLC. 任务完成 closes the
 * finished batch and dispatches the next ready instruction. The flags live only in memory; only
 * palletNo is saved to file.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.HttpClientUtil;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class u523bu5b57u4e0au6599u70b9 extends TransDevice<Chain>
{
	boolean 入库口 = false;
	boolean 称重校验 = false;
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm = false;
	
	boolean 未扫码自动退出;

	Position p_full;
	Position p_empty;
	Position p_pull;
	boolean 任务完成 = false;
	protected volatile long 上料完成时间;

	

	boolean 有货 = false;
	boolean 空框请求 = false;
	boolean 允许放货 = false;
	boolean 阀门开 = false;
	boolean 阀门关 = false;
	boolean 是否有料 = false;
	boolean requestwms = false;
	int 开机准备时间;
	int 设备运转时间;
	int 待机时间;
	double 刻字上料重量 = 0;
	double 剩余实时重量 = 0;
	double 上料总重量实际值 = 0;
	int 上料批次号;
	JSONArray jarr = new JSONArray();
	Instruction agv正在执行的指令;
	boolean 放货完成 = false;
	int agv_phase = 0;
	/**
	 * Threshold for the second stage of checkState: 剩余实时重量 must be strictly greater than this
	 * before the AGV is released; at the default 0, any positive remaining weight passes.
	 */
	int checkweight = 0;
	/**
	 * Set by checkState after the AGV is released and cleared after a successful MES request, so
	 * each delivery allows at most one successful empty-crate request.
	 */
	boolean 允许空框请求 = false;
	boolean 打开气缸 = false;

	@SuppressWarnings("unchecked")
	public u523bu5b57u4e0au6599u70b9(String id)
	{
		super(new Chain(id));
		instQueue = new Queue<Instruction>();
	}

	/**
	 * Indexed by bit position of the "error" tag value and passed to getError; bits 0 and 19 have
	 * no text.
	 */
	final static String[] ERROR = { null, //bit0
			"水平运行超时", //bit1
			"升降超时", //bit2
			"水平运行变频器报警", //bit3
			"升降变频器报警", //bit4
			"左超限", //bit5
			"右超限", //bit6
			"超高", //bit7
			"超高2", //bit8
			"超高3", //bit9
			"未停准", //bit10
			"前超限", //bit11
			"后超限", //bit12
			"光电开关异常", //bit13
			"超重", //bit14
			"方向错误", //bit15
			"拔塞钉失败", //bit16
			"上升极限",//bit17
			"下降极限",//bit18
			null,//bit19
			"急停",//bit20
			"未知"//bit21
			};

	@Override
	public void checkState()
	{
		Chain chain = this.device;
		// 没有联机
		if (!chain.isOnline())
		{
			未自动执行原因 = "未联机";
			return;
		}
		
		// First stage after the AGV has put down its load: tell the PLC once. 打开气缸 stops this from
		// being resent on every poll until the second stage resets it.
		if (放货完成  && agv正在执行的指令 != null &&  !允许放货 && !空框请求 && !打开气缸)
		{
			发送命令电报(1, -1, "AGV放货完成");
			打开气缸 = true;
		}

		// Second stage, once the PLC raises 空框请求 with enough weight left: report the instruction
		// weight, start the AGV's next action, then clear the delivery state. parseInt throws if
		// agvJobNO is not numeric.
		if (放货完成 && agv正在执行的指令 != null && !允许放货 && 空框请求 && 剩余实时重量 > checkweight)
		{
			发送命令电报(agv正在执行的指令.weight.intValue(), -1, "上料总重量");
			((JkManager) instLsnr).下发AGV单工动作指令(agv_phase, Integer.parseInt(agv正在执行的指令.agvJobNO));
			放货完成 = false;
			agv正在执行的指令 = null;
			允许空框请求 = true;
			打开气缸 = false;
		}
	}

	@Override
	public void 定期请求管理系统处理数据()
	{
		未自动生成任务原因 = null;
		Chain chain = this.device;
		// 距离上次请求任务时间不到60秒，不请求
		long periodMs = System.currentTimeMillis() - 最近向MES请求任务时间;
		// The periodMs >= 0 check means a last-request time in the future (clock moved back) does
		// not block requests. Example: last request at 100000 and now 130000 gives 30000, so the
		// call is skipped.
		if (periodMs < 60000 && periodMs >=0)
		{
			未自动生成任务原因 = "离最近向MES请求任务间隔不足60秒";
			return;
		}

		// 空框请求
		if (空框请求 && chain.isAvailAhead() && 允许空框请求)
		{
			System.out.println(chain.getID() + "刻字上料点空框请求，后续不再请求");
			debug(chain.getID() + "刻字上料点空框请求，后续不再请求");
			String devID = getID();
			// MES service 7 with this device's ID and fixed arguments 5, 7, 0, 0.
			String mesJailReq = HttpClientUtil.callMesService(7, new Object[] { devID, 5 + "", 7 + "", 0, 0 });
			// 解析返回值，只要是请求成功了，则不用再请求
			if (recvMesMessage(mesJailReq, "刻字上料点空框请求", ""))
			{
				// Flags and the throttle timestamp change only on success, so a failed request is
				// retried on the next cycle without the 60-second wait.
				空框请求 = false;
				允许空框请求 = false;
				最近向MES请求任务时间 = System.currentTimeMillis();
				未自动生成任务原因 = "";
			}
		}
	}

	/**
	 * 上报库存
	 */
	@Override
	public void 定期上报Mes库存()
	{
	}

	@Override
	protected void adviseData(String from, String tag, Variant oldValue, Variant newValue)
	{
		Chain chain = this.device;
		// 整型数据一般都是用位传递的，因此用位实现
		int cv = newValue.iValue;
		int cvof = oldValue.iValue;
		if (debug >= 3)
		{
			debug("信号 " + tag + " 当前值＝" + cv);
		}
		// 线体状态
		if ("线体状态" == tag)
		{
			boolean aStarted = chain.isXtstarted();
			boolean bStarted = (cv & 1) == 1;
			if (aStarted != bStarted)
				chain.setXtstarted((cv & 1) == 1);
			// 自动切换到手动
			if (aStarted && !bStarted)
			{
				debug(".自动切换到手动处理");
			}
		}
		// 线体开机状态
		else if ("线体开机状态" == tag)
		{
			boolean aOnline = chain.isOnline();
			boolean bOnline = (cv & 1) == 1;
			if (aOnline != bOnline)
				chain.setOnline((cv & 1) == 1);
			if (aOnline && !bOnline)
			{
				debug(".线体开机启动切换到未启动");
			}
		}
		// 线体就绪、所有设备就绪：不处理
		else if ("线体就绪" == tag || "所有设备就绪" == tag)
		{
		}
		// 任务完成
		else if ("任务完成" == tag)
		{
			if ((cv & 1) == 1)
			{
				任务完成 = true;
			}
			else
			{
				任务完成 = false;
			}
			// Acts only on a change to exactly 1, so a repeated 1 does not finish the batch twice.
			// The acknowledge telegram follows the bookkeeping.
			if (oldValue.iValue != newValue.iValue && newValue.iValue == 1)
			{
				任务完成();
				发送命令电报(1, -1, "确认任务完成");
				上料完成时间 = System.currentTimeMillis();
			}
		}
		// 有货
		else if ("有货" == tag)
		{
			有货 = (cv & 1) == 1;
			if ((cv & 1) == 1)
			{
				chain.setAvailAhead(true);
			}
			else
			{
				chain.setAvailAhead(false);
			}
		}
		else if ("阀门开" == tag)
		{
			阀门开 = (cv & 1) == 1;
		}
		else if ("阀门关" == tag)
		{
			阀门关 = (cv & 1) == 1;
		}
		//是否有料 1|0
		else if ("是否有料" == tag)
		{
			是否有料 = (cv & 1) == 1;
		}
		
		
		// 空框请求
		if ("空框请求" == tag)
		{
			// Set only on a rising edge to 1; any other update of this tag, including an unchanged
			// 1, clears the request and requestwms.
			if (oldValue.iValue != newValue.iValue && newValue.iValue == 1)
			{
				空框请求 = true;
			}
			else
			{
				空框请求 = false;
				requestwms = false;
			}
		}
		else if ("允许放货" == tag)
		{
			允许放货 = (cv & 1) == 1;
		}
		else if ("jobNo" == tag)
		{
			lastJobNo = jobNo;
			jobNo = cv;
			// 上料批次号 is the key 任务完成 uses to look up the MES instruction for the finished batch.
			上料批次号 = cv;
		}
		else if ("开机准备时间" == tag)
		{
			开机准备时间 = cv;
		}
		else if ("设备运转时间" == tag)
		{
			设备运转时间 = cv;
		}
		else if ("待机时间" == tag)
		{
			待机时间 = cv;
		}
		else if ("刻字上料重量" == tag)
		{
			刻字上料重量 = cv;
		}
		else if ("剩余实时重量" == tag)
		{
			剩余实时重量 = cv;
		}
		else if ("上料总重量实际值" == tag)
		{
			上料总重量实际值 = cv;
		}
		// 故障
		else if ("error" == tag)
		{
			String err = getError(ERROR, cv);
			chain.setErrorMsg(err);
			if (err != null)
			{
				dso.emitError(chain.getID(), err);
			}
		}
		else
		{
			super.adviseData(tag, oldValue, newValue);
		}

	}

	@Override
	public String 获取详细状态信息()
	{
		Chain cv = this.device;
		// Builds an HTML table row by row without closing tags. The reason row appears only when
		// 未自动执行原因 is non-null.
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>").append(getID());
		sb.append("<tr><th>监视项<th>当前值");
		sb.append("<tr><td>线体开机状态<td>").append(cv.isOnline());
		sb.append("<tr><td>任务完成<td>").append(任务完成);
		sb.append("<tr><td>有货<td>").append(有货);
		sb.append("<tr><td>阀门开<td>").append(阀门开);
		sb.append("<tr><td>阀门关<td>").append(阀门关);
		sb.append("<tr><td>是否有料<td>").append(是否有料);

		sb.append("<tr><td>空框请求<td>").append(空框请求);
		sb.append("<tr><td>开机准备时间<td>").append(开机准备时间);
		sb.append("<tr><td>设备运转时间<td>").append(设备运转时间);
		sb.append("<tr><td>待机时间<td>").append(待机时间);
		sb.append("<tr><td>允许放货<td>").append(允许放货);
		sb.append("<tr><td>上料批次号<td>").append(上料批次号);
		sb.append("<tr><td>刻字上料重量<td>").append(刻字上料重量);
		sb.append("<tr><td>剩余实时重量<td>").append(剩余实时重量);
		sb.append("<tr><td>上料总重量实际值<td>").append(上料总重量实际值);
		sb.append("<tr><td>agv正在执行的指令<td>").append(agv正在执行的指令);
		sb.append("<tr><td>放货完成<td>").append(放货完成);
		sb.append("<tr><td>agv_phase<td>").append(agv_phase);
		sb.append("<tr><td>允许空框请求<td>").append(允许空框请求);
		sb.append("<tr><td>打开气缸<td>").append(打开气缸);
		
		if (未自动执行原因 != null)
		{
			sb.append("<tr><td>未自动执行任务原因<td>").append(未自动执行原因);
		}
		return sb.toString();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream oos) throws IOException
	{
		// Only palletNo is persisted. The write order must match the read in 从文件中恢复状态.
		oos.writeObject(palletNo);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		palletNo = (String) ois.readObject();
	}

	@Override
	public boolean isOnline()
	{
		return device.isOnline();
	}

	@Override
	public boolean isEmpty()
	{
		return device.isEmpty();
	}

	@Override
	public boolean isRunning()
	{
		// Also counts as running while the chain reports any direction, even if the superclass
		// says idle.
		if (super.isRunning())
		{
			return true;
		}
		if (device.getDirection() != null)
		{
			return true;
		}
		return false;
	}

	@Override
	public void 下发开机动作(String status)
	{
		// status must be a decimal integer string, or parseInt throws NumberFormatException.
		发送命令电报(Integer.parseInt(status), -1, "设备开关");

	}

	@Override
	public void 下发MES工单任务(Instruction inst)
	{

	}

	@Override
	public void 下发MES指令(Instruction inst)
	{
		Chain d = this.device;

		@SuppressWarnings("unchecked")
		List<Instruction> insts = analyzer.getInstsContainer(getID());
		// Only one 刻字上料 instruction may be BUSY at this device at a time. If one exists, the new
		// one is left unsent and unchanged.
		for (int i = 0; i < insts.size(); i++)
		{
			Instruction inst1 = insts.get(i);
			// 已有执行中的刻字上料指令则不再下发
			if ("刻字上料".equals(inst1.getType()) && Instruction.BUSY.equals(inst1.getStatus()))
			{
				debug(d.getID() + "存在执行中的指令");
				return;
			}
		}
		DeviceFacade group = analyzer.findDeviceByID(inst.getPutDevice());
		if (group instanceof u523bu5b57u673a)
		{
			// Both target types get machine address, task number and weight in that order. The
			// weight is truncated to int, so 12.9 is sent as 12.
			发送命令电报(((u523bu5b57u673a) group).plcaddress, -1, "刻字机编号");
			发送命令电报(Integer.parseInt(inst.getMesNO()), -1, "任务号");
			发送命令电报(inst.weight.intValue(), -1, "上料重量");
		} 
		else if(group instanceof u523bu5b57u56deu6d41u70b9)
		{
			发送命令电报(((u523bu5b57u56deu6d41u70b9) group).plcaddress, -1, "刻字机编号");
			发送命令电报(Integer.parseInt(inst.getMesNO()), -1, "任务号");
			发送命令电报(inst.weight.intValue(), -1, "上料重量");
			发送命令电报(Integer.parseInt(inst.getIsDownAgv()), -1, "是否禁用条码");
		}
		else
		{
			// The exception is thrown before the status changes, so the instruction is neither
			// marked BUSY nor reported.
			throw new IllegalArgumentException("指令下发设备地址错误");
		}
		inst.setStatus(Instruction.BUSY);
		反馈mes任务状态(inst);

	}

	@Override
	public void 任务完成()
	{

		@SuppressWarnings("unchecked")
		// 一次只取一条指令
		List<Instruction> dtInsts = analyzer.getInstsContainer(getID());
		Instruction CurrInst = null;
		// If no MES instruction matches the batch number from the jobNo tag, nothing is finished
		// or dispatched.
		Instruction mesInst = analyzer.findInstructionByMesNoOne("" + 上料批次号);
		if (mesInst == null)
		{
			debug(getID() + " 刻字上料任务完成，批次任务号不存在 " + 上料批次号);
			return;
		}
		for (int i = 0; i < dtInsts.size(); i++)
		{
			Instruction up = dtInsts.get(i);
			// 取第一条就绪的刻字上料指令
			if ("刻字上料".equals(up.getType()) && Instruction.READY.equals(up.getStatus()))
			{
				// Keeps the first READY 刻字上料 in container order; later matches are ignored.
				if (CurrInst == null)
				{
					CurrInst = up;
				}
			}
		}
		if(mesInst != null)
		{
			// The batch is finished and its quantity written to the target before the next
			// instruction is sent.
			instLsnr.finish(mesInst);
			DeviceFacade group = analyzer.findDeviceByID(mesInst.getPutDevice());
			if (group instanceof u523bu5b57u673a)
			{
				((u523bu5b57u673a) group).writeMessageWithOpc(new int[] { mesInst.getQty() }, new String[] { "倒料数量" });
			}
		}
		if (CurrInst != null)
		{
			下发MES指令(CurrInst);
		}

	}
	
	/**
	 * Records one status entry per call with the current time as changetime.
	 */
	public void deviceStatus(String producter,String code,String value,String remark)
	{
		Date date = new Date(System.currentTimeMillis());
		String changetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
		// Entries with the same producer and code are removed as the loop finds them; the new
		// entry is always appended at the end.
		if(jarr.size()>0)
		{
			for(int i=0; i< jarr.size(); i++) 
			{
				JSONObject job = (JSONObject) jarr.get(i);
				if(producter.equals(job.getString("producer")))
				{
					if(code.equals(job.getString("code")))
					{
						jarr.remove(i);
					}
				}
			}
		}
		JSONObject jobj = new JSONObject();
		jobj.put("producer", producter);
		jobj.put("code", code);
		jobj.put("value", value);
		jobj.put("changetime", changetime);
		jobj.put("remark", remark);
		jarr.add(jobj);

	}


}
