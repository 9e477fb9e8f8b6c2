package com.solrinix.servlet;

/**
 * 按操作码处理客户端请求的对象
 */
public interface OperationInterface{
	/** 操作码未定义时返回给客户端的值 */
	String OPERATION_NOT_DEFINED = "操作未定义";
	/**
	 * @param op 操作码
	 * @param param 客户端送来的参数
	 * @param extra 附加参数，可为null
	 * @return 返回给客户端的值
	 */
	Object manageOperation(int op,Object param,Object extra)throws Exception;
}
