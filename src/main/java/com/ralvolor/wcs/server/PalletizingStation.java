/*
 * Tracks a palletizing station's state from PLC signals and reports it to the MES. adviseData
 * stores the presence flag, the stack-complete flag, the job number, errors and eight parts of the
 * current product's material code. checkState later joins those eight parts and reports the code
 * when it changes. The production count does not go to the MES at once: it is queued through
 * deviceStatus into the shared JSON buffer, which the periodic report sends and clears under the
 * same lock. The periodic MES request does nothing for this station.
 */
package com.ralvolor.wcs.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvolor.wcs.data.Position;
import com.solrinix.comm.Queue;
import com.solrinix.opc.ItemGroup;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Chain;
import com.solrinix.stock.Instruction;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PalletizingStation extends TransDevice<Chain> {

	/**
	 * Error texts indexed by the PLC error code; code 0 maps to null, so no error is emitted.
	 */
	static final String[] ERROR = {
		null,
		"未知",
	};
	
	boolean 入库口;  
	boolean 未找到任务时自动托盘退回;
	boolean autoConfirm;
	boolean 未扫码自动退出;
	Position p_full;
	Position p_empty;
	Position p_pull;

	boolean 是否有货 = false;
	/**
	 * Each part holds the text stringToascii gives for one PLC word; all start empty, so the
	 * joined code is "" until the parts arrive.
	 */
	private String 当前生产物料第一位 = "";
	private String 当前生产物料第二位 = "";
	private String 当前生产物料第三位 = "";
	private String 当前生产物料第四位 = "";
	private String 当前生产物料第五位 = "";
	private String 当前生产物料第六位 = "";
	private String 当前生产物料第七位 = "";
	private String 当前生产物料第八位 = "";
	int removestatus = -1;
	boolean 取货完成 = false;
	boolean 放货完成 = false;
	String 当前生产物料;
	String last_当前生产物料;

	/**
	 * OPC area of the first material part, used as the data key when a material change is
	 * reported.
	 */
	private String nowcpxxdb;
	private int 当前生产数量;

	boolean 是否码垛完成 = false;

	JSONArray jarr = new JSONArray();
	
	public PalletizingStation(String chainName) {
		super(new Chain(chainName));
		autoConfirm = false;
		入库口 = false;
		未扫码自动退出 = false;
		instQueue = new Queue<Instruction>();
	}
	
	public void checkState() {
		Chain chain = device;
		// The previous code is null only before the first call, so the first joined value sets a
		// baseline without a report.
		last_当前生产物料 = 当前生产物料;
        // Built from whatever parts have arrived so far, so a change seen while the parts are
        // still updating can be reported as an in-between value.
        当前生产物料 = 当前生产物料第一位 + 当前生产物料第二位 + 当前生产物料第三位 + 当前生产物料第四位 + 当前生产物料第五位 + 当前生产物料第六位 + 当前生产物料第七位 + 当前生产物料第八位;
		if (last_当前生产物料 != null && !last_当前生产物料.equals( 当前生产物料 ) ) {
			debug(chain.getID()+"当前生产物料："+当前生产物料);
			dataChangedToMes(chain.getID(), nowcpxxdb, 当前生产物料,"");
		}
	}

	@Override
	public void 定期请求管理系统处理数据(){
		return;
	}

	public void deviceStatus(String producer, String code, String value, String remark) {

		Date now = new Date(System.currentTimeMillis()) ;
		String changetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now);

		synchronized (jarr) {
		// Drops the older entry for the same producer and code, so each pair keeps only its newest
		// value until the next report.
		if(jarr.size() > 0){
			for(int i=0; i<jarr.size(); i++) {
				JSONObject obj = (JSONObject)jarr.get(i);
				if (producer.equals(obj.getString("producer")) && code.equals(obj.getString("code"))) {
					jarr.remove(i);
				}
			}
		}
		JSONObject json = new JSONObject();
		json.put("producer",producer);
		json.put("code",code);
		json.put("value",value);
		json.put("changetime",changetime);
		json.put("remark",remark);
		jarr.add(json);
		}
	}

	/**
	 * 定期上报Mes库存
	 */
	@Override
	public void 定期上报Mes库存() {
		Chain chain = device;
		synchronized (jarr) {
			if(jarr.size() > 0){
				// Cleared only after the MES accepts the batch; on failure the entries are kept
				// and sent again next period.
				if(deviceStatusToMes(chain.getID(), jarr.toJSONString())){
					jarr.clear();
				}
			}
		}
	}


	@Override
	protected void adviseData(String area, String addr, Variant oldValue, Variant newValue) {
		Chain chain = device;
		// 信号判定区域
		int cuValue = newValue.iValue;
		int leValue = oldValue.iValue;
		if (debug >= 3)
			debug("信号 " + addr + " 当前值＝" + cuValue);
		if ("是否有货" == addr){ //对应PLC传递过来字段
			// Only bit 0 is tested, so a raw value of 1 or 3 means loaded.
			是否有货 = (cuValue & 0x0001) == 1;
			if (leValue != cuValue) {
				dataChangedToMes(chain.getID(), area, String.valueOf(cuValue), "");
			}
			return;
		} else if ("当前生产物料第一位" == addr) {
			当前生产物料第一位 = stringToascii(cuValue);
			// Only the first part records the area, so every material report uses the area of that
			// part.
			nowcpxxdb = area;
			return;
		} else if ("当前生产物料第二位" == addr) {
			当前生产物料第二位 = stringToascii(cuValue);
			return;
		} else if ("当前生产物料第三位" == addr) {
			当前生产物料第三位 = stringToascii(cuValue);
			return;
		} else if ("当前生产物料第四位" == addr) {
			当前生产物料第四位 = stringToascii(cuValue);
			return;
		} else if ("当前生产物料第五位" == addr) {
			当前生产物料第五位 = stringToascii(cuValue);
			return;
		} else if ("当前生产物料第六位" == addr) {
			当前生产物料第六位 = stringToascii(cuValue);
			return;
		} else if ("当前生产物料第七位" == addr) {
			当前生产物料第七位 = stringToascii(cuValue);
			return;
		} else if ("当前生产物料第八位" == addr) {
			当前生产物料第八位 = stringToascii(cuValue);
			return;
		}else if ("当前生产数量" == addr) {
			// Count changes are buffered for the periodic report instead of being sent as a single
			// data change.
			当前生产数量 = cuValue;
			if (leValue != cuValue) {
				deviceStatus(chain.getID(), area, String.valueOf(cuValue), "");
			}
			return;
		}  else if ("是否码垛完成" == addr){ //对应PLC传递过来字段
			是否码垛完成 = (cuValue & 0x0001) == 1;
			if (leValue != cuValue) {
				dataChangedToMes(chain.getID(), area, String.valueOf(cuValue), "");
			}
			return;
		}  else if ("jobNo" == addr){
			lastJobNo = jobNo;
			jobNo = cuValue;
			if (leValue != cuValue) {
				dataChangedToMes(chain.getID(), area, String.valueOf(cuValue), "");
			}
			return;
		} else if ("error" == addr) {
			String errorMsg = getError(ERROR, cuValue);
			chain.setErrorMsg(errorMsg);
			if(errorMsg != null) {
				dso.emitError(chain.getID(), errorMsg);
			}
			if (leValue != cuValue) {
				dataChangedToMes(chain.getID(), area, String.valueOf(cuValue), "");
			}
			return;
		}
		// Addresses not matched above are handled by the base class.
		super.adviseData(addr, oldValue, newValue);
	}

	@Override
	public void 订单完成() {
		Instruction sBusy = null;		
		Instruction dReady = null;
		List<Instruction> instsTemp = analyzer.getInstsContainer(getID());
		// Records the last busy palletizing instruction and the first ready one, and stops at a
		// ready entry once a busy one has been seen. For [BUSY x, READY y], x and y are chosen.
		for (int i = 0; i < instsTemp.size(); i++) {
			Instruction inst = instsTemp.get(i);

			if (!"码盘".equals(inst.getType()))
				continue;
			else if (Instruction.BUSY.equals(inst.getStatus())){
				sBusy = inst;
			}else if (Instruction.READY.equals(inst.getStatus())) {
				if (dReady  == null)
					dReady = inst;
				if(sBusy != null)
					break;
			}
		}

		// 有进行中的码盘任务时，提前下发第一个准备中的码盘任务
		if (sBusy != null && dReady != null) {
			下发MES工单任务(dReady);
		}
	}
	
	@Override
	public String 获取详细状态信息() {
		Chain chain = device;
		StringBuffer sb = new StringBuffer("<table border=1>");
		sb.append("<caption>");
		sb.append(getID());
		sb.append("<tr><th>监视项<th>当前值");
		// The robot-state row shows the chain's online flag.
		sb.append("<tr><td>机械手运行状态<td>");sb.append(chain.isOnline());
		return sb.toString();
	}

	@Override
	public void 保存状态到文件(ObjectOutputStream os) throws IOException {
		// Writes only palletNo; restore reads the same single object, so both must change
		// together.
		os.writeObject(palletNo);
	}

	@Override
	public void 从文件中恢复状态(ObjectInputStream is) throws IOException, ClassNotFoundException {
		palletNo = (String)is.readObject();
	}

	@Override
	public boolean isOnline() {
		return device.isOnline();
	}
	
	@Override
	public boolean isEmpty() {
		return device.isEmpty();
	}
	
	@Override
	public boolean isRunning() {
		if (super.isRunning())
			return true;
		// A set chain direction counts as running even when the base class reports idle.
		if (device.getDirection() != null)
			return true;
		return false;
	}
	
	@Override
	public void 下发开机动作(String action) {
		发送命令电报(Integer.parseInt(action), -1, "设备开关");
	}

	@Override
	public void 下发MES工单任务(Instruction inst){
	}

	@Override
	public void 反馈mes任务状态(Instruction inst){
		if (inst.getFootprint() != null) {
			List<Instruction> insts = new ArrayList<>();
			insts.add(inst);
			instLsnr.notifyInstuctionsStatus(insts);
		}
	}

	public void 下发开机动作1(String value, String itemType) {
		int job = Integer.parseInt(value);
		ItemGroup ig = itemGroup;
		if (ig != null) {
			String item = "";
			// Type "4" selects the device-switch OPC item; other types look up an item aliased 未知.
			if ("4".equals(itemType)) {
				item = "设备开关";
			}else{
				item = "未知";
			}
			int off = ig.indexOfItemByAlias(this, item);
			if (off >= 0) {
				// jobNo below zero skips the task-number lookup and leaves jobOff at -1, so the
				// value is written; a found task-number item blocks the write.
				int jobOff = jobNo >= 0 ? ig.indexOfItemByAlias(this, "任务号") : -1;
				if(jobOff < 0) {
					try {
						ig.syncWrite(off, job);
						if (debug > 1) {
							debug(this+"执行单一任务"+job+" 的请求");
						}
					} catch (Exception e) {
						error(e, this+"下发单一任务"+job+" 报文失败");
					}
				}
			} else {
				debug("组"+ig.getName()+"未给设备 "+this+" 定义Opc Item："+item);
			}
		}
	}
}
