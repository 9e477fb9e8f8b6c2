package com.ralvolor.wcs.sdk.protocol.constant;

/**
 * 接口名称
 */
public interface WMSMethod {

    /**
     * Each method code must stay unique and unchanged, since the numbers identify the interface
     * rather than the names.
     */
    int TASK_APPLY = 1; //申请取空料箱（托盘）
    int TASK_FEEDBACK = 2; //任务反馈
    int TASK_REALLOCATION = 3; //任务重新分配
    int TARGET_LOCATION_CHANGE = 4; //修改任务目标点
    int LOCATION_FULL = 5; //货位满
    int LOCATION_EMPTY = 6; //货位空
    int LOCATION_PUT_NONTARGET = 7; //非目标物品放入货位
    int LOCATION_TAKE_NONTARGET = 8; //非目标物品取出货位
    int LOCATION_CHECK  = 9; //货位校验
    int EMPTY_TRAY_APPLY = 10; //空托盘聚库
    int BATTERY_CHECK = 11; //电池状态检测
    int PALLET_CHECK = 12; //解盘检测
    int PALLETINFO_QUERY = 13; //托盘动态信息查询
    int BATTERY_GRAB = 14; //电池拆盘任务
    int BATTERY_GRAB_FINISHED = 15; //电池拆盘完成
    int BATCH_CHECK = 16; //按批次盘点
    int EMPTY_TRAY_OUT = 17; //空托盘出库
    int STOCK_FIRE = 18; //库存着火/火情风险
    int PALLET_ASSEMBLE_ACTION = 19; // 上报电池装盘结果
    int PALLET_DISASSEMBLE_ACTION = 20; // 上报电池拆盘结果
    int PALLET_ASSEMBLE_CHECK = 21; // 标准托盘装盘情况
    int  TASK2_APPLY = 22; // 申请任务

    /**
     * Codes 23 to 28 use mixed-case names but continue the same numbering after 22.
     */
    int Query_Container_Info = 23;  //查询容器信息
    int Assemble_Info = 24;  //装卸料信息
    int Grab = 25;  //抓取，用于装卸料完成
    int Grab_Action = 26;  //点击抓取动作，用于装卸料完成
    int Material_Online = 27;  //上料，用于物料外形检查
    int Material_Offline = 28;  //下料，用于物料外形检查
}
