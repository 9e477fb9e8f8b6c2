/*
 * Builds FileLogUnity loggers for WCS calls, all under file_root_path and the wcsCallLogFile
 * subdirectory, with an optional further subdirectory and file name.
 */
package com.ralvolor.wcs.platform_sdk.v3.wcs_call;

import com.foeris.y.common.log.FileLogUnity;

/**
 * 	WCS调用日志工厂
 *
 */
public class WcsHttpClientLogFactory {
      /**
       * 默认日志
       *
       * @return
       */
      public static FileLogUnity getFileLogUnity() {
            // Writes to the base wcsCallLogFile directory with an empty file name.
            return new FileLogUnity( WcsHttpClientConfig.file_log_content_target,   WcsHttpClientConfig.file_root_path, "/"+WcsHttpClientConfig.wcsCallLogFile, "");
      }

      /**
       * @param dirName
       *            日志目录
       * @param fileName
       *            日志文件
       * @return
       */
      public static FileLogUnity getFileLogUnity(String dirName, String fileName) {
          // A null directory adds no path segment and a null file name becomes empty. For example,
          // ("createTask", null) gives subdirectory /wcsCallHttp/createTask and file name "".
          if(dirName!=null){
              dirName = "/"+dirName;
          }else{
              dirName="";
          }
          if(fileName == null){
              fileName="";
          }
            return new FileLogUnity( WcsHttpClientConfig.file_log_content_target,  WcsHttpClientConfig.file_root_path, "/"+WcsHttpClientConfig.wcsCallLogFile+dirName, fileName);
      }
}
