/*
 * Declares the integer method codes for messages exchanged with the WMS as interface constants,
 * which Java makes implicitly public, static and final.
 */
package com.ralvolor.wcs.sdk.protocol.constant;

public interface WMSMethod {

	/**
	 * Every value in this interface is distinct: 1 through 37 run without gaps, then 101 to 105
	 * and 109 to 111, leaving 106 to 108 unassigned.
	 */
	int TASK_APPLY = 1;
	int TASK_FEEDBACK = 2;
	int TASK_REALLOCATION = 3;
	int TARGET_LOCATION_CHANGE = 4;
	int LOCATION_FULL = 5;
	int LOCATION_EMPTY = 6;
	int LOCATION_PUT_NONTARGET = 7;
	int LOCATION_TAKE_NONTARGET = 8;
	int LOCATION_CHECK = 9;
	int EMPTY_TRAY_APPLY = 10;
	int BATTERY_CHECK = 11;
	int PALLET_CHECK = 12;
	int PALLETINFO_QUERY = 13;
	int BATTERY_GRAB = 14;
	int BATTERY_GRAB_FINISHED = 15;
	int BATCH_CHECK = 16;
	int EMPTY_TRAY_OUT = 17;
	int STOCK_FIRE = 18;
	int PALLET_ASSEMBLE_ACTION = 19; //拼托协议指令
	int PALLET_DISASSEMBLE_ACTION = 20; //拆托协议指令
	int PALLET_ASSEMBLE_CHECK = 21; //拼托盘校验
	int TASK2_APPLY = 22;
	int Query_Container_Info = 23;
	int Assemble_Info = 24;
	int Grab = 25; //视觉-分拣类型指令
	int Grab_Action = 26; //视觉-分拣类型动作指令
	int Material_Online = 27;
	int Material_Offline = 28;
	int STATION_INFO = 29;
	int TASK_INFO = 30;
	
	/**
	 * 查询分拣工作站的预取货点
	 */
	int QUERY_SHUNT_PORT = 31;
	int EMPTY_TRAY_APPLY2 = 32;
	int PILE_CHECK = 33;
	int DEVICE_UPDATE_STATUS = 34;
	int STACKER_ACTION = 35;
	int EXIT_CHECK = 36;
	/**
	 * Last code of the consecutive low range; the documented codes below start at 101.
	 */
	int QUERY_STOCK_MSG = 37;
	/**
	 * 预取货查询
	 */
	int QUERY_PRE_TASK = 101;
	/**
	 * 设备状态上传
	 */
	int DEVICE_STATUS_UPLOAD = 102;
	/**
	 * 查询库存数量
	 */
	int QUERY_STORAGE_SIZE = 103;
	/**
	 * 通知WMS货位任务信息
	 */
	int NOTICE_CONTAINER_POSITION = 104;
	/**
	 * 上报容器信息
	 */
	int REPORT_CONTAINER_INFO = 105;
	/**
	 * 通知WMS任务归档
	 */
	int TASK_ARCHIVE = 109;
	/**
	 * Led信息回传wms
	 */
	int CALL_WMS_GET_LED_MESSAGE = 110;
	/**
	 * 空托扫码后通知wms
	 */
	int NOTIFY_SCAN_CODE = 111;
}
