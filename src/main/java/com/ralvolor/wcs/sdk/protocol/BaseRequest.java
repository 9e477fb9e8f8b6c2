/*
 * Serializable root with no fields; subclasses such as OpcReadRequest add their own.
 */
package com.ralvolor.wcs.sdk.protocol;

import java.io.Serializable;

/**
 * 请求对象的基类：各请求只带自己的字段
 */
public class BaseRequest implements Serializable {
	private static final long serialVersionUID = 1L;
}
