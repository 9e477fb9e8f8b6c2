package com.zaldeza.frame.data;

/**
 * <p>Title: 标识应用前端与后端交互标识</p>
 * <p>Description: 包括交互码以及后端操作的模块</p>
 */

public interface Constant {
  //表不特别标识，针对所有用户权限
  int CATALOG_PUBLIC = 0xFFFFFE;

  //向后台取表数据
  public static final int OPR_GET_DATA = 0x0001;
  //更改用户密码
  public static final int OPR_CHANGE_PASSWORD = 0x0002;

  //根据SQL取单行数据内容(返回Vector)
  public static final int OPR_GET_SINGLE_ROW = 0x0003;

  //根据SQL取单列数据内容(返回Vector)
  public static final int OPR_GET_SINGLE_COLUMN = 0x0004;

  //根据SQL取表任意行字段数据内容(返回String)<不推荐使用，建议使用OPR_FETCH_MAPPED_ROWS_DATA>
  public static final int OPR_GET_SINGLE_FIELD = 0x0005;

  //根据SQL存在判断(返回boolean)
  public static final int OPR_CHECK_EXISTS_ROW = 0x0006;

  //根据SQL取表任意行字段数据内容+映射关系(返回String)
  public static final int OPR_FETCH_MAPPED_ROWS_DATA = 0x0007;

  //case with BaseMaintainTable
  //简单操作--策略完整执行器(simple)
  public static final int OPR_MT_SIMPLE_TABLE = 0x000A;
  //复杂操作--策略完整执行器
  public static final int OPR_MT_TABLE_WITH_MAP = 0x000B;
}
