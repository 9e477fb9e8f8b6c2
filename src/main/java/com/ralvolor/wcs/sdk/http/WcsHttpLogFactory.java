/*
 * Builds FileLogUnity instances from WcsHttpConfig. The two-argument form appends "/"+dir to the
 * file_name segment and turns a null dir or file into "". For example, dir "stockFire" gives
 * "/wcsHttp/stockFire".
 */
package com.ralvolor.wcs.sdk.http;

import com.foeris.y.common.log.FileLogUnity;

public class WcsHttpLogFactory {
	public static FileLogUnity getFileLogUnity() {
		return new FileLogUnity(
				WcsHttpConfig.file_content_target, 
				WcsHttpConfig.file_root_path, 
				"/" + WcsHttpConfig.file_name, 
				"");
	}
	
	public static FileLogUnity getFileLogUnity(String dir, String file) {
		dir = dir != null ? "/" + dir : "";
		file = file != null ? file : "";
		
		return new FileLogUnity(
				WcsHttpConfig.file_content_target, 
				WcsHttpConfig.file_root_path, 
				"/" + WcsHttpConfig.file_name + dir, 
				file);
	}
}
