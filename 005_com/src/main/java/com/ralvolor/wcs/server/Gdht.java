/*
 * Tracks one pallet station backed by an Elevator. adviseData turns incoming signals (有货, 有物料,
 * 入库确认) into the shared state: device availability, 物料 and 请求入库. The periodic 定期请求管理系统处理数据 asks
 * the server for inbound jobs while no instruction is current. 接收任务 stores received instructions
 * in currInst and boundFor, and checkState hands the current one to a Ddj next device once the
 * pallet, confirmation, pallet-number and load checks pass. reset takes manual string commands,
 * and currInst is read and cleared under the object lock by getCurrentInst and fetchNext.
 */
package com.ralvolor.wcs.server;

import com.solrinix.client.ObjectFromServlet;
import com.solrinix.client.RemoteAccesser;
import com.solrinix.opc.Variant;
import com.solrinix.stock.Elevator;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;

public class Gdht extends TransDevice<Elevator>  {
	/** 指明设备是否空闲？ */
	private volatile boolean forkMove = true;
	/** 表明是否安装有探货开关 */
	volatile boolean 安装有探货开关;
	/** 表示所带托盘上是否有材料；初始null，表示尚未探测到物料信息，到达either true/false之一时，才反映实际物料状态 */
	transient Boolean 物料 = null;
	/** 最近一次请求生成入库任务时失败的原因 */
	private volatile String lastErrMsg;

	public Gdht(String name) {
		super(new Elevator(name));
		jobType = -1; // 升降机用途不明确的
	}

	@Override
	public void 设备上报信号发生变化(byte[] messageBytes, int offset, int size,
			String address) {
	}

	@Override
	protected void adviseData(String alias, Variant oldData, Variant data) {
		Elevator d = device;
		int nwVal = data.iValue;
		if (debug >= 4)
			if (debug >= 10) debug("信号 " + alias + " 当前值＝" + nwVal );

		// Any arriving value clears the warning, so a stale warning lasts only until the next
		// signal.
		d.setWarningMsg(null); // 有读取值到达，就先认为警告异常情况消除

		if ("有货" == alias) {
			boolean old = d.isAvailable();
			// Only bit 0 counts: a value of 3 gives true, 2 gives false.
			boolean nw = (nwVal & 1) == 1;
			if (old != nw) {
				d.setAvailable(nw);
				// A presence change drops a pending confirmation, so the next pallet must be
				// confirmed again.
				if (Boolean.TRUE.equals(请求入库)) 请求入库 = Boolean.FALSE;
				if (!nw && palletNo != null) { // 有货到无货切换时，清空托盘号
					if ( debug > 1 ) debug("有货到无货切换时，清空托盘号 " + palletNo);
					palletNo = null;
				}
			}
			if (!安装有探货开关) 安装有探货开关 = true;
			// The timestamp is read by 定期请求管理系统处理数据, which reports the new state to the server 30
			// seconds later.
			if (getNext() instanceof Ddj) super.有无货信号最近切换时间 = System
					.currentTimeMillis();

		} else if ("有物料" == alias) {
			物料 = (nwVal & 1) == 1 ? Boolean.TRUE : Boolean.FALSE;
		} else if ("入库确认" == alias) {
			请求入库 = (nwVal & 1) == 1 ? Boolean.TRUE : Boolean.FALSE;
			if (debug > 1) debug("回库确认按下？" + 请求入库);
		} else {
			super.adviseData(alias, oldData, data);
		}
	}

	@Override
	public boolean 检测是否允许取走托盘(Instruction forTarget) {
		// A null 请求入库 (no confirmation signal seen yet) does not block removal; only an explicit
		// FALSE does.
		if (安装有探货开关 && isEmpty()) return false;
		if (Boolean.FALSE.equals(请求入库)) return false;
		return true;
	}

	@Override
	public boolean 检测是否可以承接出库托盘(boolean hasStoreJob, Instruction x) { //TODO 判断升降机上是否已绑定指令？
		if (device.isAvailable()) { // 已有货
			// 判断水平输送装置是否是相当于分层式托盘升降机的同一个设备？若同一个，则转发
			TransDevice sible = linkedDevices != null ? (TransDevice) linkedDevices[0] : null;
			// When loaded, the instruction may be redirected to linkedDevices[0] if it is empty,
			// shares this device's next and has no live instruction. An outward instruction gets
			// its entrance changed; otherwise a target equal to this preAddr becomes the sibling's
			// preAddr. The result is false either way.
			if (sible != null && sible.isEmpty() && sible.getNext() == getNext() && isCanceled(sible.getCurrentInst())) {
				// 将指令转派到该水平输送机处理
				if (analyzer.isOutward(x)) analyzer.changeEntrance(x, sible.getID());
				else if (preAddr.equals(x.getTo())) x.setTo(sible.preAddr);
			}
			return false;
		} else {
			Instruction inst = getCurrentInst();
			// Empty and without a live instruction is the only case that accepts an outbound
			// pallet.
			if (inst == null) return true;
		}
		return false;
	}
	
	@Override
	public boolean 检测是否闲置(Instruction forTarget) {
		if (!device.isAvailable() && forkMove && isCanceled(currInst)) return true;
		return false;
	}

	/**
	 * 接收外部服务、远程控制程序触发的命令：手动入库、手动请求出空盘、手动入库确认；
	 * 其他命令时清除有货状态
	 * 
	 * @param arg 命令名称
	 */
	@Override
	public void reset(Object arg) {
		//TODO 若指定了组盘扫码器时，手持扫码枪扫码入库时，生成 从无货位置到收货位置的指令
		//TODO 保存手持扫码枪扫码的托盘号，等于指令要求取货点的托盘号、或无托盘号时，将指令交给堆垛机执行
		device.setWarningMsg(null);

		// 判断是来自各个设备的信号
		if (arg instanceof String) {
			String strArg = (String) arg;

			// Every "rkp" command first requires a pallet, no current instruction and no live
			// binding; each failure throws with its reason.
			if (strArg.startsWith("rkp")) {
				if (isEmpty()) throw new IllegalStateException("上面未检测到托盘");
				if (getCurrentInst() != null) throw new IllegalStateException("等上面指令执行完成后操作");
				if (!isCanceled(boundFor)) throw new IllegalStateException("已经绑定指令"); // 已有绑定指令
				// Length over 7 means at least four characters follow "rkp#", and they are taken
				// as a stock cell code.
				if (strArg.length() > 7 && strArg.charAt(3) == '#') {//指定单元格标记号
					String rkkw = strArg.substring(4);//切除前面的"rkp#"
					Instruction nw = new Instruction();
					nw.setType("入库");
					// An explicitly empty pallet marks the instruction as carrying one empty
					// salver.
					if (Boolean.FALSE.equals(物料)) nw.emptySalvers = 1;
					nw.setTo(new StockCell(rkkw));
					nw.setProducer(getID());
					nw.setRemark("直接送盘到" + rkkw ); 
					try {
						JkManager jm = (JkManager) instLsnr;
						jm.putInstruction(nw);
						// boundFor is set only after putInstruction succeeds, so a failed send
						// leaves the station unbound.
						boundFor = nw;
						if (debug > 1) debug(nw.getRemark());
						return;
					} catch (Exception e) {
						String msg = "下发指令出错";
						error(e, msg + nw);
						// With a screen, the failure is shown there and the method returns instead
						// of throwing.
						if (screenID != null) {
							Screen.writeMessage(screenID, msg); // 在显示屏上显示
							return;
						}
						throw new IllegalStateException(msg + nw);
					}
				}else if (strArg.length() > 4 && strArg.charAt(3) == '#') {//指定排号
					// Only the single character after '#' is read as a row digit: "rkp#2" gives 2.
					int temp = strArg.charAt(4) - '0';
					super.尝试请求入空盘(temp);
					if (未自动生成任务原因 != null) throw new RuntimeException(未自动生成任务原因); //抛出异常；注意：不可改写成封装的特定方法
					if (debug > 1) debug("手动请求入空盘"); 
				}
				// "rkp" with no '#' does nothing beyond the precondition checks.
				return;
			} else if (strArg.startsWith("ckp#")) {
				// The text after "ckp#" goes to the parent with a count of 1; a non-null reply is
				// treated as an error.
				String msg = getParent().请求出空盘(this, strArg.substring(4), 1);
				if (msg != null) throw new IllegalStateException(msg);
				if (debug > 1) debug("手动请求出空盘");
				return;
			} else if (strArg.equals("rkqr")) {
				//手工按下"入库确认"按钮
				请求入库 = Boolean.TRUE;
				if (debug > 1) debug("手动请求入库");
				return;
			}
		}

		// Every other argument, including non-String ones, clears the loaded state.
		if (device.isAvailable()) device.setAvailable(false);
	}

	@Override
	public boolean isRunning() {
		return !forkMove;
	}

	@Override
	public boolean isEmpty() {
		return !device.isAvailable();
	}

	@Override
	public String 获取详细状态信息() {
		StringBuffer sb = createHeader();
		appendShare(sb);
		if (!isEmpty()) {
			if (物料 != null) 
				sb.append("<tr><td>带料托盘<td>").append(物料.booleanValue() ? "是" : "否");
		}
		return sb.toString();
	}

	/**
	 * 获取当前正在执行的指令
	 */
	@Override
	public synchronized Instruction getCurrentInst() {
		// A canceled instruction is reported as none, so callers treat the station as free.
		if (isCanceled(currInst)) return null;
		return currInst;
	}

	@Override
	protected synchronized Instruction fetchNext(Instruction curr) {
		// The instruction is cleared only if it is the one passed in, so a newer instruction is
		// kept.
		if (currInst == curr) currInst = null;
		return currInst;
	}

	/**
	 * 检查当前状态，条件满足时将当前指令递交给堆垛机执行
	 */
	@Override
	public void checkState() {
		Elevator d = device;
		// The checks run in a fixed order: presence, confirmation, current instruction, pallet
		// number, load type, destination. Each failure records its reason in 未自动执行原因 and stops.
		if (!d.isAvailable()) {
			未自动执行原因 = "未检测到托盘";
			return;
		}
		
		if (Boolean.FALSE.equals(请求入库)) { // 等待入库确认信号
			未自动执行原因 = "等待入库确认信号";
			// The warning is shown only for a non-outward current instruction; outward ones do not
			// wait for confirmation.
			if (getCurrentInst() != null && !analyzer.isOutward(currInst)) {
				d.setWarningMsg(未自动执行原因);
				if (screenID != null)
					Screen.writeMessage(screenID, getInstructionInfo(currInst) + "," + 未自动执行原因);
			} else {
				d.setWarningMsg(null);
			}
			return;
		}

		Instruction curr = getCurrentInst();
		// Clears the warning that 确认入有货托盘 sets when no job was found, once an instruction exists.
		if (curr != null && " 未找到组盘任务" == d.getWarningMsg()) d.setWarningMsg(null);
		if (curr == null) { // 当前没有运行指令
			未自动执行原因 = "没有需要执行的任务";
			if (Boolean.TRUE.equals(请求入库) && getNext() instanceof Ddj ) { // 入库信号已触发
				if (Boolean.TRUE.equals(物料)) { // 有物料托盘
					// With its own scanner and a scanned number, the station waits for
					// 定期请求管理系统处理数据 to fetch the job. Otherwise a scanner on the next device is
					// asked to scan the pallet.
					if (安装有托盘扫码器 && palletNo != null)  未自动执行原因 = "等待生成组盘任务";
					else if (getNext().安装有托盘扫码器) {
						未自动执行原因 = null;
						尝试让堆垛机取托盘扫码(); // 由堆垛机取托盘扫码
					}
				} else 
					未自动执行原因 = "等待生成空盘入库任务";
			}
			return;
		}

		// 如果有定义组盘扫码器，则对比本次扫描到的托盘号，与绑定指令中托盘号是否相符
		String 条码阅读器扫描到的托盘号 = palletNo;
		String 指令传递的托盘号 = curr.getCarrier();
		// A mismatch between the scanned number and a non-empty carrier blocks dispatch while
		// loaded. An instruction without a carrier takes the scanned number.
		if(条码阅读器扫描到的托盘号 != null){
			if(指令传递的托盘号 != null && 指令传递的托盘号.length() > 0) {
				// 如果运输指令和扫码的托盘号不一致，不执行指令
				if (!条码阅读器扫描到的托盘号.equals(指令传递的托盘号) && !isEmpty()) { 
					if (debug > 0) 
						debug("记录的托盘号 " + 条码阅读器扫描到的托盘号 + " 不同于当前指令记录的托盘号 " + 指令传递的托盘号);
					String msg = "托盘号不匹配";
					if (screenID != null) Screen.writeMessage(screenID, msg);
					未自动执行原因 = msg;
					d.setWarningMsg(msg);
					return;
				}
			} else if (!条码阅读器扫描到的托盘号.equals(指令传递的托盘号))
				curr.setCarrier(条码阅读器扫描到的托盘号); // 为当前指令补充携带托盘号
		}

		DeviceFacade next = getNext(); // next 肯定等于上面 getNext
		if (next instanceof Ddj) {
			// 物料检测开关可用，判断是否与指令类型（空托／实托）相符合
			if (物料 != null) {
				// emptySalvers above 0 marks an empty-pallet instruction, and it must agree with
				// the 物料 switch.
				boolean 空托盘指令 = curr.emptySalvers > 0 ;
				if (空托盘指令 && Boolean.TRUE.equals(物料)) { 
					未自动执行原因 = "空托指令，但开关检测到托盘上有料";
					return;
				} else if (!空托盘指令 && Boolean.FALSE.equals(物料)) {
					未自动执行原因 = "非空托指令，但开关检测到托盘上无料";
					return;
				}
			}
			
			// Only a destination other than this station's preAddr is handed on; arrivals at
			// preAddr are finished in 接收任务.
			if (curr.getTo() != null && !curr.getTo().equals(preAddr)) {
				尝试递交指令给堆垛机((Ddj) next, curr);
			} else if(debug > 6 ) {
				 StringBuffer sb = new StringBuffer("#checkState()：本设备");
				 if (请求入库 != null) sb.append("\n\t.请求入库?").append(请求入库);
				 sb.append("\n\t(").append(curr).append(").getTo():");
				 sb.append("=?this.preAddr:").append(preAddr);
				 debug(sb.toString());
			}
		}
	}

	/**
	 * 有无货信号切换30秒后上报系统；无当前指令时，按需自动补空盘、请求生成组盘入库或空盘入库指令
	 */
	@Override
	public void 定期请求管理系统处理数据() {
		
		// Example: a switch at time t is reported once t+30000 ms has passed. The timestamp
		// returns to 0 only on success, so failed reports are retried each period.
		if (有无货信号最近切换时间 > 0 
			&& System.currentTimeMillis() - 有无货信号最近切换时间 > 30 * 1000) { //有无货信号刚发生切换后30秒钟后，再发出请求
			ObjectFromServlet ofs = RemoteAccesser.commitRequest(
					100, 43, new Object[] { isEmpty(), getID() });
			if (ofs.isSuccess()) 有无货信号最近切换时间 = 0;
		}
		Elevator d = device;
		
		// 当前有指令在执行
		if (getCurrentInst() != null) {
			未自动生成任务原因 = "已有当前指令"; 
			// A current instruction whose pallet disappeared gets a null status and is returned to
			// the listener as an error.
			if (!d.isAvailable() && 安装有探货开关) {
				//TODO 无货时作废当前指令？
				debug("无货时作废当前指令 " + currInst);
				currInst.setStatus(null); //设置指令状态
				instLsnr.error(currInst); //回传指令给服务器
			}
			return;
		}

		final boolean 有货 = d.isAvailable();
		if (!有货 && screenID != null) super.显示对接堆垛机作业任务信息(); 

		// Automatic empty-pallet replenishment takes precedence when empty, and nothing else is
		// attempted in that pass.
		if (空盘自动补给 && !有货) { // 无货时，尝试生成空托自动补给
			if (!isCanceled(boundFor)) {// 已有绑定指令
				未自动生成任务原因 = "已有绑定指令"; 
				return;
			} else {
				未自动生成任务原因 = null;
				尝试自动补空盘();
			}
			return; 
		}
		
		// The remaining inbound requests need a Ddj next and a known load state.
		if (getNext() instanceof Ddj && 物料 != null ) {
			if (!isCanceled(boundFor)) {// 已有绑定指令
				未自动生成任务原因 = "已有绑定指令"; 
				return;
			} else if (!有货) {// 未检测到托盘
				未自动生成任务原因 = "未检测到托盘"; 
				return;
			}

			if (Boolean.FALSE.equals(请求入库)) { // 等待入库确认信号
				未自动生成任务原因 = "等待入库确认信号"; 
				return;
			} else  if(Boolean.TRUE.equals(物料)) { // 有物料托盘
				String 托盘号 = palletNo;
				// A loaded pallet needs a scanned number before the server can be asked for its
				// job.
				if (托盘号 != null)	确认入有货托盘(托盘号); // 尝试请求系统生成组盘入库指令
				else 未自动生成任务原因 = "不是空盘"; 
			} else {
				super.尝试请求入空盘(); //请求系统生成空盘入库指令
				//TODO 等待 入空盘回库请求指令被放置前端线程池后，复位“入库确认”信号
			}
		}
	}

	/**
	 * 连接系统服务器获取该托盘的入库指令，获取到后下发给本设备
	 */
	protected boolean 确认入有货托盘(String 托盘号) {
		String 要排除的巷道号列表 = "";
		DeviceFacade[] devices = linkedDevices;
		if (devices != null) {
			// Excluded lanes are joined with commas in descending index order, e.g. lanes at
			// indices 1 and 0 give "laneOf1,laneOf0".
			for(int i= devices.length - 1; i >=0 ;i--) {//降序遍历
				DeviceFacade x = devices[i];
				TransDevice sx = (TransDevice)x; 
				// 多个关联设备时，不闲置且其前一设备也不可用的，排除其巷道
				if (devices.length != 1
					&& !x.检测是否闲置(null)
					&& (sx.previous == null || x.jobType < 50
						|| x.device.getWarningMsg() != null
						|| x.device.getErrorMsg() != null
						|| !sx.previous[0].检测是否闲置(null))) {
					 String 巷道号 = null;
					 if (x instanceof Ssj) 
						  巷道号 = ((Ssj)x).巷道号;
					 else if (x instanceof Sjt) 
						 巷道号 = ((Sjt)x).巷道号;

					 if (巷道号 != null) {
						// 记入要排除的巷道号
						if (要排除的巷道号列表.length() > 0) 
							要排除的巷道号列表 += "," + 巷道号;
						else
							要排除的巷道号列表 = 巷道号;
					 }
					 if ( debug > 2) {
						 debug(x + ".检测是否闲置(null)=" + x.检测是否闲置(null));	 
					 }
				 }
			}
		}

		//TODO 服务端到库位的路径选择逻辑，改成相当于升降机的分析器选择算法？
		Elevator d = device;
		String deviceID = d.getID(); 
		Object param = new Object[] { deviceID, 托盘号, 0, 0, 要排除的巷道号列表};
		ObjectFromServlet ofs = RemoteAccesser.commitRequest(
				100, 16, param);
		if (ofs.isSuccess()) {
			try {
				Instruction inst = (Instruction) ofs.getReturnedValue();
				// With no job, the warning, screen text and error are emitted only when the
				// warning is not already set, and true is still returned.
				if (inst == null) {
					if (d.getWarningMsg() != " 未找到组盘任务") {
						if (screenID != null)
							Screen.writeMessage(screenID, "未找到托盘号 " + 托盘号 + " 对应的入库作业指令"); 
						d.setWarningMsg(" 未找到组盘任务");
						dso.emitError(deviceID, "未找到托盘号 " + 托盘号 + " 对应的入库作业指令"); 
					}
					return true;
				}

				//确认有可入库库位，设置下一站
				if (inst.getTo() != null) {// 有入库指令 //
					// A job with a destination is bound, given priority 4 and this device as
					// producer, then queued through JkManager.
					Bindtplx(getID());
					d.setWarningMsg(null);
					inst.priority = 4;
					inst.setProducer(deviceID); // 设定指令制作者信息
					((JkManager)instLsnr).putInstruction(inst);
					return true;
				} else if (托盘号 != lastPalletNo) {//只出现一次日志
					if (screenID != null)
						Screen.writeMessage(screenID, 托盘号 + "入库出错, 未分配可入空库位"); 
					dso.emitError(deviceID, 
							"处理托盘条码("+ 托盘号 +")对应的指令时出错：" + " 未分配可入空库位"); 
					lastPalletNo = 托盘号;
				}
				d.setWarningMsg(" 未分配可入空库位");
				return false;
			} catch (Exception ex) {
				String msg = ex.getMessage();
				if (msg == null) msg = ex.toString();
				if (screenID != null)
					Screen.writeMessage(screenID, "入库扫码处理出错,"	+ msg); 
				// An error matching the current warning is not logged again.
				if (d.getWarningMsg() != null && d.getWarningMsg().equals(msg)) return true; //相同的错误不重复记录
				error(ex, "处理托盘条码(" + 托盘号 + ")的入库确认请求");
				d.setWarningMsg(msg);
				dso.emitError(deviceID, "处理托盘条码(" + 托盘号 + ")对应的指令时出现错误：" + ex.getMessage());
			}

			return true;
		}// end if

		// On failure the returned value is the error text, and it becomes the warning.
		String errMsg = (String) ofs.getReturnedValue();
		d.setWarningMsg(errMsg); //设置警告属性
		if (托盘号 != lastPalletNo || !errMsg.equals(lastErrMsg)) { //只出现一次日志
			lastErrMsg = errMsg;
			lastPalletNo = 托盘号;
			if (screenID != null)
				Screen.writeMessage(screenID, "自动入库出错,"	+ errMsg ); 
			else 
				dso.emitError(deviceID, "处理托盘(" + 托盘号 + ")入库确认请求时出错：" + errMsg); 
			if (debug > 1) debug("处理托盘(" + 托盘号 + ")入库确认请求时出错：" + errMsg);
		}
		return true;
	}
	
	/**
	 * 检查能否再次执行指定指令，不满足条件时抛出异常说明原因
	 */
	@Override
	public synchronized void 再次执行任务(Instruction inst) {
		Elevator d = device;
		// Rejects a retry when a detector reports no pallet or confirmation is explicitly FALSE.
		if (安装有探货开关 && !d.isAvailable())
			throw new IllegalStateException(this + " 未探测到有货"); 
		if (Boolean.FALSE.equals(请求入库))
			throw new IllegalStateException(this + " 未接收到入库确认信号");
		
		Instruction curr = getCurrentInst();
		// A retry is accepted for the current instruction's number. With nothing current, it is
		// accepted only for the exact instance the analyzer finds by producer and job number, and
		// that instance then becomes currInst.
		if (curr != null && curr.getNo() == inst.getNo()) { // 可执行的指令
		} else if (curr != null
				|| inst != analyzer.findBy(inst.getProducer(), inst.getJobNo())) {
			// 如果当前没有执行的指令，根据producer和jobNo号检索当前指令
			// 如果有当前执行指令，则返回出错信息
			throw new IllegalStateException("只允许执行 " + this + " 的当前执行指令，指令号为："
					+ (curr != null ? curr.getNo() : 0));
		} else { // 接受即将执行的指令
			currInst = curr = inst; //临时性安排执行本指令
		}

		DeviceFacade next = getNext(); // next 肯定等于上面 getNext
		if (next instanceof Ddj) { // 避免由于指令执行顺序错乱，干涉到另外一个重要作业的冲突检测
			Ddj ddj = (Ddj) next;
			// Refuses while the Ddj is unloading onto this station.
			if (ddj.offloadingTarget == this && ddj.beOffloading)
				throw new IllegalStateException("堆垛机正在往此设备卸货，不能接收出库库位为前端位置的指令"); 
		}

		if (palletNo != null && curr.getCarrier() != null
				&& curr.getCarrier().length() > 0 && !palletNo.equals(curr.getCarrier()))
			throw new IllegalStateException("条码阅读器扫描的托盘号和指令记录的托盘号不相同"); 

		// Even after every check passes the method throws, so the caller gets the wait message;
		// the lasting effect is a possibly adopted currInst.
		throw new IllegalStateException("等待 " + getNext() + " 处于合适状态");
	}

	@Override
	public synchronized void 接收任务(Instruction inst) {
		// The station holds at most one live instruction.
		if (getCurrentInst() != null) {
			throw new IllegalStateException("库台不能接收多条任务");
		}
		
		if( inst.getTo() != null) { //入库指令
			// A destination equal to preAddr means the pallet has arrived: the instruction is
			// finished at once and, without a detector, the station is marked loaded.
			if (inst.getTo().equals(preAddr)) { //约定入库时指令的to为本设备的preAddr
				recordLocation(inst);
				lastFinishedInstruction = inst;
				instLsnr.finish(inst);
				if (!安装有探货开关) device.setAvailable(true);
				return;
			} else if (inst.getCarrierLoc() == null) { //入库任务，不能是移动已有托盘出库请求
				if (安装有探货开关 && !device.isAvailable())
					throw new IllegalStateException("请在托盘放到库台上后再下发任务");
				else if( inst.getTo().equals(preAddr) ) 
					throw new IllegalStateException("入库库位不能是库台对应库位");
			}
			// An inbound instruction stays in both currInst and boundFor until checkState
			// dispatches it.
			recordLocation(inst);
			currInst = inst;
			boundFor = inst;
		} else { // inst.getTo() == null，即为出库指令或直接移动指令
			// An instruction without a destination is finished immediately but stays bound unless
			// canceled.
			recordLocation(inst);
			currInst = inst;
			instLsnr.finish(inst); //反馈给服务器
			if (!安装有探货开关) device.setAvailable(true); //无探货开关时，直接视为有货
			if (!isCanceled(inst)) // 若非人为作废掉
				boundFor = inst; // 使指令继续保留在该设备上
			else
				lastFinishedInstruction = inst;
		}
		if (screenID != null) Screen.writeMessage(screenID, getInstructionInfo( inst)); 
	}

}
