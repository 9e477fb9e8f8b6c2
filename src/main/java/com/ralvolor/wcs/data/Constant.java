/*
 * Defines shared integer codes, each naming an operation a caller can request, plus two category
 * codes and a few string keys, all as compile-time constants of one interface so every implementer
 * and referrer sees the same values.
 */
package com.ralvolor.wcs.data;

/**
 * Fields of an interface are implicitly public static final, so the written modifiers change
 * nothing; compiled callers inline these values, so changing a number means recompiling every
 * class that uses it.
 */
public interface Constant {
	// catalog of view
	public final static int INITIALIZE = 0;
	// 操作
	public final static int OPR_GET_DEVICES_INFO = 1; // 查询设备信息
	/**
	 * The operation codes run without gaps or repeats from 1 to 65, with INITIALIZE taking 0; a
	 * new operation should take the next free number so that no two codes collide.
	 */
	public final static int OPR_GET_INST_ON_DEVICE = 2; // 查询设备上的指令
	public final static int OPR_RESET_DEVICE = 3;// 重置设备
	public final static int OPR_GET_INSTRUCTIONS = 4; // 获取指令信息
	public final static int OPR_EXEC_INSTRUCTION = 5; // 执行指令
	public final static int OPR_STOP_DEVICE = 6;
	public final static int OPR_CHANGE_DEBUG_LEVEL = 7; // 更改调试级别
	public final static int OPR_GET_DEBUG_OUTPUT = 8; // 获取调试输出
	public final static int OPR_FINISH_INSTRUCTION = 9;
	public final static int OPR_DELETE_INSTRUCTION = 10;
	public final static int OPR_MT_INST_LOG = 11; // 执行指令日志
	public final static int OPR_MT_MACHINE_LOG = 12; // 设备故障报警日志

	public final static int OPR_READ_RUNNTIME_OF_MOTOR = 13; // 读取电机信息
	public final static int OPR_CONFIG_PORT = 14; // 配置串口
	public final static int OPR_SWITCH_ONLINE = 15; // 切换联机状态
	public final static int OPR_REXECUTE_INSTRUTION = 16;// 强制执行指令
	public final static int OPR_REDIRECT_SYSTEM_OUT = 17;// 重定向调试输出
	/**
	 * These two are string keys, not operation codes, even though they sit among the codes; they
	 * take no part in the numbering.
	 */
	public final static String LINK_DEVICES = "linkDevices";
	public final static String AVAILABLE_PORTS = "availablePorts";

	public final static int OPR_CHECK_PASSWORD = 18;
	public final static int OPR_CHANGE_PASSWORD = 19;
	public final static int OPR_CLEAR_WARNING = 20;
	/**
	 * This code, FETCH_DEVICE_DETAIL_MESSAGE and OPEN_OR_CLOSE_CONNECTION_TO_DEVICE lack the OPR_
	 * prefix, but they still belong to the same numbering as the OPR_ codes.
	 */
	public final static int INSERT_INSTRUCTION_BEFORE_QUEUE = 21;
	public final static int FETCH_DEVICE_DETAIL_MESSAGE = 22;
	public final static int OPR_GET_STOCK_CONTENT = 23;
	public final static int OPR_GET_CELLS = 24;
	public final static int OPR_GET_CELL_CONTENT = 25;
	public final static int OPR_UPDATE_CELL_CONTENT = 26;
	public final static int OPR_QUERY_INVENTORY = 27;
	public final static int OPR_PAUSE_DEVICE = 28;
	public final static int OPR_CHK_SSJ_HDTPTZ = 29;
	public final static int OPR_CHK_AUTOPAUSED = 30;
	public final static int OPR_GET_SIGNAL_VALUE = 31; // 获取设备信号量
	public final static int OPR_托盘寻位 = 32;
	public final static int OPEN_OR_CLOSE_CONNECTION_TO_DEVICE = 33;
	public final static int OPR_REMOVE_LOG_OF_INST_LOG = 34;
	public final static int OPR_REMOVE_LOG_OF_MACHINE_ERROR = 35;
	public final static int OPR_REMOVE_RUNNTIME_LOG_OF_MOTOR = 36;

	public final static int OPR_READ_DEVICE_JOB_TYPE = 37;
	public final static int OPR_READ_DEVICE_INSTRUCTION = 38;
	public final static int OPR_DELETE_INSTRUCTION_BY_NO = 39;
	public final static int OPR_FINISH_INSTRUCTION_BY_NO = 40;

	public final static int OPR_SET_PREPARED_EMPTY_SALVERS = 41;
	public final static int OPR_STORE_EMPTY_SALVERS = 42;
	public final static int OPR_出库堵塞预防 = 43;
	public final static int OPR_Finished_DEVICE = 44;
	public final static int OPR_SHOW_MESSAGE_ON_SCREEN = 45;
	public final static int OPR_监控和管理库位比对 = 46;
	public final static int OPR_批量更改库位状态 = 47;
	public final static int OPR_手工设定重量 = 48;
	public final static int OPR_手工设定托盘号 = 49;
	public final static int OPR_JKGL_FETCH_FIELDS_MAP = 50;
	public final static int OPR_JKGL_FETCH_INSTRUCTIONS = 51;
	public final static int OPR_JKGL_SEND_INSTRUCTION = 52;
	public final static int OPR_JKGL_NOTIFY_INSTRUCITON_STATUS = 53;
	public final static int OPR_JKGL_DEL_INSTRUCTION = 54;
	public final static int OPR_JKGL_FINISH_INSTRUCTION = 55;
	public final static int OPR_JKGL_MT_ROUTE_INFO = 56;

	public final static int OPR_READ_ENTRANCE_STATUS = 57; // 读取入库口状态
	public final static int OPR_FIRE_ALARM_PROCESS = 58; // 消防报警处理
	public final static int OPR_发送托盘数据 = 59; // 发送托盘数据
	public final static int OPR_CHANGE_ENTRANCE = 60; // 更改出入口
	public final static int OPR_读取待通知指令信息 = 61; // 获取待通知的指令信息
	public final static int OPR_重启通知线程 = 62; // 重启通知线程
	public final static int OPR_获取设备库位详细状态 = 63;
	public final static int OPR_READ_RUN_LOG = 64;
	public final static int OPR_VIEW_THREADS_STATUS = 65; // 观察线程

	// 类别
	public final static int CATALOG_CONTROL = 99;
	/**
	 * The category codes are 99 and 100, above the highest operation code of 65, so a category and
	 * an operation never share a value; operation codes must stay below 99 to keep it that way.
	 */
	public final static int CATALOG_INTERFACE = 100;

	/**
	 * This is a material name for an empty pallet, not a number; as a String it should be compared
	 * with equals rather than ==.
	 */
	public final static String MATERIAL_EMPTY_SALVER = "空托盘";
}
