/*
 * Sample entry point that points the SDK at a local WCS, fills one TaskPublishRequest, sends it
 * through WcsHttpClient.publichTask and prints the response.
 */
package com.ralvolor.wcs.sdk;

import com.foeris.y.common.json.JsonUtl;
import com.ralvolor.wcs.sdk.http.WcsHttpClient;
import com.ralvolor.wcs.sdk.http.WcsHttpConfig;
import com.ralvolor.wcs.sdk.protocol.TaskPublishRequest;
import com.ralvolor.wcs.sdk.protocol.TaskPublishResponse;

public class MainApp {
	public static void main(String[] args) {
		System.out.println("...");
		
		try {
			// These are static settings read when each call starts, so they must be assigned
			// before the request is sent.
			WcsHttpConfig.base_url = "http://localhost:8080/wcs";
			WcsHttpConfig.file_root_path = "D:\\demo_wcs";
			
			TaskPublishRequest req = new TaskPublishRequest();
			req.setTask_code("176904");
			req.setTask_type("cprkzl.zt.入库");
			req.setContainer_code("PT000001");
			req.setContainer_type(0);
			req.setFrom_location_no("ssj01");
			req.setTo_location_no("hj02-51-1");
			req.setPriority(101);
			TaskPublishResponse response = WcsHttpClient.publichTask(req);
			System.out.println(JsonUtl.parse(response));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
