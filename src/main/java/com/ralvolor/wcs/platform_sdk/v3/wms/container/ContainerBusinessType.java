/*
 * String constants for the businessType field, separating empty and non-empty container storage.
 */
package com.ralvolor.wcs.platform_sdk.v3.wms.container;

public interface ContainerBusinessType {
	/**空容器入库*/
	public static final String empty = "empty";
	/**非空容器入库*/
	public static final String unEmpty = "unEmpty";
}
