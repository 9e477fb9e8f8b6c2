package com.ralvolor.wcs.server;

import com.ralvolor.mcs.server.MessageResender;
import com.ralvolor.mcs.server.MotorStatusChangeObserver;
import com.solrinix.comm.MessageHandler;
import com.solrinix.stock.Agv;
import com.solrinix.stock.Instruction;
import com.solrinix.stock.StockCell;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class AgvCar2 extends DeviceFacade<Agv> implements MessageHandler, MotorStatusChangeObserver, MessageResender {
  volatile boolean beOffloading;
  CellStatusChecker 库位状态检测接口;
  private volatile byte pause = 0;
  private volatile DeviceFacade targetToOffload;
  private volatile byte[] lastSentCommandBytes;
  private volatile Instruction autoBackRetrievalInstruction;
  private final List<Instruction> 就快要执行的入库任务 = new ArrayList<Instruction>();
  boolean 双伸货叉 = false;
  private Instruction 最近执行的取货准备任务;

  /**
   * 再次执行
   */
  @Override
  public synchronized void 再次执行任务(Instruction instruction) {
    Agv agv = device;
    // 首先判断是否处于联机状态
    if (!agv.isOnline() && jobNo >= 0) {
      throw new IllegalStateException(this + " 未联机");
    }
    // 再次执行时按出库检测暂停标志
    final boolean 出库任务 = true;
    if (出库任务) {
      if ((pause & 2) != 0) {
        throw new IllegalStateException(this + " 已暂停出库");
      }
    }
    else if ((pause & 1) != 0) {
      throw new IllegalStateException(this + " 已暂停入库");
    }
    // 须在货叉在原位的状态下，才能进行可执行程序的检测
    if (agv.getForkPos() != 132 && jobNo >= 0) {
      throw new IllegalStateException(this + " 货叉不在原位");
    }
    // 在 匹配是否允许执行下一流程的车辆状态 之前，先做错误的解除
    String 错误消息 = agv.getErrorMsg();
    if (错误消息 != null) {
      // Command 53 is sent whenever an error message exists, before the alarm is classified, so
      // clearing is attempted even when this call then throws.
      sendSimpleCommand((byte) 53, null);
      // 部分报警允许下发任务，其余的须等待解警
      if (!可下发任务的报警(错误消息)) {
        throw new IllegalStateException(this + " 等待解警");
      }
    }
    short 顶层状态 = agv.getStatus();
    // Only status 48 or 50 continues. Status 52 only tries offloading and returns. Other statuses
    // throw unless jobNo is negative.
    if (顶层状态 != 48 && 顶层状态 != 50) {
      if (顶层状态 == 52) {
        if (!尝试卸货()) {
          throw new IllegalStateException(targetToOffload + " 未待机");
        }
        return;
      }
      if (jobNo >= 0) {
        throw new IllegalStateException(this + " 未待机");
      }
    }
    if (agv.getWarningMsg() != null) {
      throw new IllegalStateException("请在确认警告信息后点击清警按钮解除");
    }
    final StockCell 放货地址 = 获取放货地址(instruction);
    // 检测放货地址对接的输送设备是否允许承接托盘
    final DeviceFacade<?> 当前对接输送设备 = 找到对接输送设备(放货地址);
    if (当前对接输送设备 != null) {
      if (!当前对接输送设备.检测是否可以承接出库托盘(hasReadyToExecuteStoreJob(), instruction)) {
        throw new IllegalStateException(当前对接输送设备 + " 不允许承接托盘或者最终要抵达的出库口未闲置");
      }
    }
    Instruction 当前执行指令 = getCurrentInst();
    // 设备当前指令与再次执行的指令不一致
    if (当前执行指令 == null || 当前执行指令.getNo() != instruction.getNo()) {
      // With no current instruction, the given one is adopted only if it is still the instruction
      // registered for its entrance and job number.
      if (当前执行指令 == null && instruction == analyzer.findBy(analyzer.getEntrance(instruction), instruction.getJobNo())) {
        当前执行指令 = instruction;
        this.currInst = instruction;
      }
      else {
        // 设备的当前指令已不在任务列表中时，丢掉该指令；
        // 否则将再次执行的指令放回队列
        String error;
        if (当前执行指令 != null) {
          if (analyzer.findBy(analyzer.getEntrance(当前执行指令), 当前执行指令.getJobNo()) == null) {
            debug("再次执行" + instruction + "(任务号 " + instruction.getJobNo()
                + ", 状态为 " + instruction.getStatus() + ", step值 " + instruction.step
                + ")时，设备当前指令 " + 当前执行指令 + "(任务号 " + 当前执行指令.getJobNo()
                + ", 状态为 " + 当前执行指令.getStatus() + ", step值 " + 当前执行指令.step
                + ")在任务列表中不存在。当时设备任务号是" + jobNo);
            // The stale current instruction is dropped, but this call still throws, so the
            // operator must re-execute.
            fetchNext(当前执行指令);
          }
          else if (!instQueue.exists(instruction)) {
            instQueue.put(instruction);
          }
          error = "只允许执行 " + this + " 的当前执行指令。指令号为：" + 当前执行指令.getNo()
              + ", 任务号 " + 当前执行指令.getJobNo();
          if (!Instruction.READY.equals(当前执行指令.getStatus())) {
            error += ", 状态为 " + 当前执行指令.getStatus();
          }
        }
        else {
          error = "指令不存在了";
        }
        throw new IllegalStateException(error);
      }
    }
    // 此时车载上的任务，必须是对应再次下发的指令
    final Instruction curr = 当前执行指令;
    if (Instruction.FULL_IN.equals(curr.getStatus())) {
      // A null cell makes changeDestination skip the shallow-cell transfer step.
      changeDestination(curr, null);
      return;
    }
    String errorMsg = null;
    if (agv.isEmpty()) {
      // 取货位置
      if (instruction.step >= 3) {
        errorMsg = "之前已经做了卸货操作，不可以再次执行取货。";
      }
      else {
        final StockCell 取货地址 = 获取取货地址(instruction);
        final TransDevice 取货设备 = 找到对接输送设备(取货地址);
        if (取货设备 != null) {
          // 在取货位置，检测托盘传感器；未安装探货开关的岛钛机不做此判断
          if (取货设备.isEmpty() && (!(取货设备 instanceof Gdht) || ((Gdht) 取货设备).安装有探货开关)
              && jobNo >= 0) {
            errorMsg = 取货设备 + "上未检测有托盘";
          }
          // 所选指令分配小车的任务未执行
          else if (取货设备.jobNo != instruction.getJobNo() && 取货设备.jobNo > 0) {
            // 托盘的任务号不一致，则可以去判断托盘号，一致则可以执行
            if (取货设备.安装有托盘扫码器) {
              // A null carrier on the instruction passes this check.
              if (instruction.getCarrier() != null
                  && !instruction.getCarrier().equals(取货设备.palletNo)) {
                errorMsg = 取货设备 + "的托盘号" + 取货设备.palletNo
                    + "不同于待执行指令的记录的托盘号" + instruction.getCarrier();
              }
            }
            // 对于转库，允许任务号不一致
            else if (!analyzer.isTransfer(instruction)) {
              errorMsg = 取货设备 + "的任务号不同于待执行指令的任务号";
            }
          }
          else if (!取货设备.检测是否允许取走托盘(instruction)) {
            errorMsg = 取货设备 + "未被允许取走上面的托盘";
          }
        }
      }
    }
    else {
      final StockCell 取货地址 = 获取取货地址(instruction);
      final DeviceFacade<?> 取货设备 = 找到对接输送设备(取货地址);
      if (取货设备 != null && !取货设备.isEmpty() && 取货设备.jobNo == instruction.getJobNo()) {
        errorMsg = 取货设备 + "上有选定指令对应的托盘";
      }
      else if (instruction.step <= 1) {
        // This only reports the error and does not block execution.
        dso.emitError(getID(), "再次执行放货请求前并未做取货操作");
      }
    }
    if (errorMsg != null) {
      throw new IllegalStateException(errorMsg);
    }
    if (lastSentCommandBytes != null) {
      lastSentCommandBytes = null;
    }
    if (!尝试执行任务(instruction, false)) {
      // The recorded reason is preferred over the generic message.
      if (未自动执行原因 != null) {
        throw new IllegalStateException(未自动执行原因);
      }
      throw new RuntimeException(this + " 不满足执行任务的强制条件");
    }
  }

  /**
   * 取货地址。自动转移回库的指令从其预放库位取货。
   *
   * @param instruction 当前的指令
   * @return 取货地址
   */
  StockCell 获取取货地址(Instruction instruction) {
    // Identity comparison, so an equal but different instruction object uses the normal source
    // address.
    if (autoBackRetrievalInstruction == instruction) {
      return analyzer.getSsjFrom(instruction).preAddr;
    }
    return instruction.getFrom();
  }

  /**
   * 放货地址。自动转移回库的指令放回其源地址。
   *
   * @param instruction 当前的指令
   * @return 放货地址
   */
  StockCell 获取放货地址(Instruction instruction) {
    if (autoBackRetrievalInstruction == instruction) {
      return instruction.getFrom();
    }
    return instruction.getTo();
  }


  private short[] convertCellNo(StockCell cell) {
    short line = Short.parseShort(cell.getLineNo());
    short column = Short.parseShort(cell.getColumn());
    short layer = Short.parseShort(cell.getLayer());
    return new short[]{(short) (0x30 + line), (short) (0x30 + column), (short) (0x30 + layer)};
  }

  /**
   * 更改目的地址
   *
   * @param instruction 入库指令
   * @param cell        变更的货位
   */
  public void changeDestination(Instruction instruction, StockCell cell) {
    // 首先判断是否处于联机状态
    if (!isOnline()) {
      if (debug > 0) {
        debug("准备执行双重入库指令时，设备未联机");
      }
      return;
    }
    if ((pause & 1) != 0) {
      if (debug > 4) {
        debug("暂停状态下，双重入库指令执行请求被挂起。");
      }
      return;
    }
    final Agv agv = device;
    if (agv.getStatus() == 48) {
      if (debug > 2) {
        debug("双重入库" + instruction);
      }
      // A new job number is assigned even when the unloading device is busy and command 50 is not
      // sent.
      instruction.setJobNo(instLsnr.generateNextJobNo());
      final TransDevice 装卸设备 = 获取卸货设备(instruction);
      if (装卸设备 == null || 装卸设备.检测是否闲置(instruction)) {
        sendSimpleCommand((byte) 50, instruction);
      }
      else if (debug > 1) {
        debug("双重入库" + instruction + " 时，承接托盘设备 " + 装卸设备 + " 未闲置");
      }
    }
    // The screen is updated whether or not the command was sent.
    if (screenID != null) {
      Screen.writeMessage(screenID, getInstructionInfo(instruction));
    }
    // 在双伸货叉的场景中，找到对应的浅层任务，转移至当前的主指令的库位中
    if (cell != null && 双伸货叉 && "转库".equals(instruction.getType())) {
      final Enumeration keys = instQueue.elements();
      while (keys.hasMoreElements()) {
        final Instruction 指令 = (Instruction) keys.nextElement();
        // 转库
        if (!"转库".equals(指令.getType()) || !cell.equals(指令.getFrom())) {
          continue;
        }
        // 源地址与目的地址不同时，改为从当前指令的目的地址取货
        if (!指令.getFrom().equals(指令.getTo())) {
          指令.setFrom(instruction.getTo());
        }
        else {
          // A transfer whose source equals its destination gets a null status and is reported as
          // an error.
          指令.setStatus(null);
          instLsnr.error(指令);
        }
        break;
      }
    }
  }

  /**
   * 设备上报转入待机时的处理。
   *
   * @param 初始状态 转入待机前的设备状态
   */
  private void 设备上报转入待机(int 初始状态) {
    if (debug > 1) {
      debug("从“" + Integer.toHexString(初始状态) + "”->“待机”");
    }
    // This early return leaves beOffloading and targetToOffload unchanged.
    if (device.getForkPos() != 132) {
      debug("出现严重错误：转入待机时，货叉不在原位");
      return;
    }
    if (初始状态 != 54 && 初始状态 < 55) {
      switch (初始状态) {
        case 53:
        case 52:
        case 51:
        case 63:
          执行任务转待机处理(false);
          break;
        default:
          debug("待机前状态：" + Integer.toHexString(初始状态));
          break;
      }
    }
    this.beOffloading = false;
    targetToOffload = null;
  }

  /**
   * Callers must keep the list non-empty, because get(0) throws IndexOutOfBoundsException on an
   * empty list. Cancelled instructions at the head are removed and the next one is tried
   * recursively.
   */
  private void 尝试执行取货准备() {
    final List 待执行列表 = 就快要执行的入库任务;
    final Instruction 将要执行的入库指令 = (Instruction) 待执行列表.get(0);
    if (isCanceled(将要执行的入库指令)) {
      if (待执行列表.size() > 0) {
        待执行列表.remove(0);
        if (待执行列表.size() > 0) {
          尝试执行取货准备();
        }
      }
      return;
    }
    final Agv agv = device;
    if (agv.getStatus() == 48 && agv.isEmpty()
        && (pause & 1) == 0) {
      final StockCell 原始取货地址 = 将要执行的入库指令.getTo();
      StockCell 实际取货地址;
      // 双伸货叉时，浅货位非空则以浅货位为准，否则取指令的取货地址
      if (!双伸货叉 || (实际取货地址 = 获取浅货位地址(原始取货地址)) == 原始取货地址 ||
          库位状态检测接口.检测是否空库位(实际取货地址)) {
        实际取货地址 = 获取取货地址(将要执行的入库指令);
      }
      // An instruction numbered 0 leaves the list at once. If its docking device is empty and not
      // running, nothing is sent.
      if (将要执行的入库指令.getNo() == 0) {
        待执行列表.remove(将要执行的入库指令);
        final DeviceFacade<?> 放货地址对接设备 = 找到对接输送设备(实际取货地址);
        if (放货地址对接设备 != null && 放货地址对接设备.isEmpty() && !放货地址对接设备.isRunning()) {
          return;
        }
      }
      // 小车已处在要执行取货准备的位置时，不再下发任务
      if (agv.getColumn() == 转换后的列(实际取货地址) && agv.getLayer() == Integer.parseInt(实际取货地址.getLayer())) {
        return;
      }
      // 卸货设备不能承接托盘时，不下发取货准备
      if (将要执行的入库指令.getTo() != null) {
        final TransDevice 托盘运输设备 = 获取卸货设备(将要执行的入库指令);
        if (托盘运输设备 != null && !托盘运输设备.检测是否可以承接出库托盘(true, 将要执行的入库指令)) {
          return;
        }
      }
      // Recorded before sending. Removal happens only after sending, so the early returns at 336
      // and 342 leave the instruction queued for a later attempt.
      最近执行的取货准备任务 = 将要执行的入库指令;
      sendSimpleCommand((byte) 54, 将要执行的入库指令);
      待执行列表.remove(将要执行的入库指令);
      if (debug > 1) {
        debug("下发了入库指令 " + 将要执行的入库指令 + " 的取货准备请求");
      }
    }
    else if (debug > 4) {
      debug("入库准备请求被挂起，指令号＝" + 将要执行的入库指令.getNo());
    }
  }
}
