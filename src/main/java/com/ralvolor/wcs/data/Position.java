/*
 * Plain holder whose public int fields default to 0 when not set.
 */
package com.ralvolor.wcs.data;

import java.io.Serializable;

/**
* AGV在某工位的目标位姿：坐标x、y及车头角度，配置中写作"x,y,angle"。
* 
*/
public class Position implements Serializable {
	private static final long serialVersionUID = -8605105614032020001L;
	public int x, y, angle;
}
