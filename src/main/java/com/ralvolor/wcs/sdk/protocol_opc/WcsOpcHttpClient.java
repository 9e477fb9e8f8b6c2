/*
 * Static client that posts OPC read and write requests as JSON to WcsOpcHttpConfig.base_url and
 * maps each reply into a typed response. Each public method passes log a lambda that does the
 * POST. log opens a file log named for the operation, records the request, runs the call, records
 * the raw reply and parses it into the given class. A ConnectionException is logged as a warning
 * and rethrown, and the log is ended either way.
 */
package com.ralvolor.wcs.sdk.protocol_opc;

import com.foeris.y.common.exception.ConnectionException;
import com.foeris.y.common.json.JsonUtl;
import com.foeris.y.common.log.FileLogUnity;
import com.ralvolor.wcs.sdk.http.WcsDealResult;
import com.ralvolor.wcs.sdk.http.WcsHttpLogFactory;
import com.ralvolor.wcs.sdk.protocol.BaseRequest;
import com.ralvolor.wcs.sdk.utils.HttpClient;

public class WcsOpcHttpClient {


    /**
     * 读取OPC点位
     */
    public static OpcReadResponse readOpc(OpcReadRequest request) throws ConnectionException {
        // The URL is built again on each call, so a change to base_url applies to the next
        // request.
        return log(() -> HttpClient.postJson(WcsOpcHttpConfig.base_url + "/restful/opc/readOpc", JsonUtl.parse(request)), "readOpc", request, OpcReadResponse.class);
    }

    /**
     * 写入OPC点位
     */
    public static OpcWriteResponse writeOpc(OpcWriteRequest request) throws ConnectionException {
        return log(() -> HttpClient.postJson(WcsOpcHttpConfig.base_url + "/restful/opc/writeOpc", JsonUtl.parse(request)), "writeOpc", request, OpcWriteResponse.class);
    }


    /**
     * The lambda is deferred, so the request is logged by begin before deal performs the HTTP
     * call.
     */
    @SuppressWarnings("unchecked")
    private static <T> T log(WcsDealResult wcsDealResult, String medhod, BaseRequest request, Class<T> clazz) throws ConnectionException {
        FileLogUnity log = WcsHttpLogFactory.getFileLogUnity(medhod, null);
        try {
            log.begin(JsonUtl.parseLog(request));
            String response = wcsDealResult.deal();
            log.info(response);
            // Parsing happens inside the try, so a bad reply still reaches the finally block and
            // the log is ended.
            return JsonUtl.format(response, clazz);
        } catch (ConnectionException e) {
            log.warn(e.getMessage());
            throw e;
        } finally {
            // Runs after success, after the rethrow and after any other exception, so each begin
            // is matched by an end.
            log.end("");
        }
    }

}
