/*
 * Drives the SDK's HTTP clients against one RestApiStub server started for the whole class and
 * checks the msg, success and code fields of the replies. The clients are the legacy
 * WcsHttpClient, WcsOpcHttpClient and the v3 platform WcsHttpClient. Each client reads its target
 * address from a static config field, so every test first sets the field it needs and never relies
 * on a value an earlier test left behind. One test runs two example main methods against a second
 * stub on port 8080 and reads what they print. The last test points the client at a bare server
 * that answers with no body.
 */
package com.ralvolor.wcs.sdk;

import com.foeris.y.common.exception.BusinessException;
import com.ralvolor.wcs.platform_sdk.v3.wcs.task.FireTaskCreateRequest;
import com.ralvolor.wcs.platform_sdk.v3.wcs.task.TaskCreateRequest;
import com.ralvolor.wcs.platform_sdk.v3.wcs.task.TaskDeprecateRequest;
import com.ralvolor.wcs.platform_sdk.v3.wcs.task.TaskLocationToChangeRequest;
import com.ralvolor.wcs.platform_sdk.v3.wcs_call.WcsHttpClientConfig;
import com.ralvolor.wcs.sdk.http.WcsHttpClient;
import com.ralvolor.wcs.sdk.http.WcsHttpConfig;
import com.ralvolor.wcs.sdk.protocol.*;
import com.ralvolor.wcs.sdk.protocol_opc.*;
import com.ralvolor.wcs.sdk.protocol_wcs.WcsContainerInfoRequest;
import com.ralvolor.wcs.sdk.protocol_wcs.WcsContainerInfoResponse;
import com.ralvolor.wcs.stubs.RestApiStub;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.*;

/** The SDK's clients against the REST API stand-in. */
public class SdkClientsTest {
    private static HttpServer stub;
    private static String url;

    @BeforeClass
    public static void startStub() throws Exception {
        // Port 0 lets the system choose a free port, which the next line reads back to build the
        // base URL ending in /wcs.
        stub = RestApiStub.start(0);
        url = "http://127.0.0.1:" + stub.getAddress().getPort() + "/wcs";
        String logs = Files.createTempDirectory("sdk-log").toString();
        // Both config classes take their log directory from file_root_path, so one temporary
        // directory per run serves both.
        WcsHttpConfig.file_root_path = logs;
        WcsHttpClientConfig.file_root_path = logs;
    }

    @AfterClass
    public static void stopStub() {
        stub.stop(0);
    }

    /**
     * The container code is "PT" plus the task code and the source is always ssj01, so task("T2",
     * "hj02") yields the message part "容器 PTT2 ssj01 -> hj02" asserted below.
     */
    private static TaskPublishRequest task(String code, String to) {
        TaskPublishRequest t = new TaskPublishRequest();
        t.setTask_code(code);
        t.setContainer_code("PT" + code);
        t.setFrom_location_no("ssj01");
        t.setTo_location_no(to);
        return t;
    }

    @Test
    public void examplesPublishATaskAndPrintTheReply() throws Exception {
        // The example mains need a stub on the fixed port 8080, so this test cannot start if that
        // port is already in use.
        HttpServer on8080 = RestApiStub.start(8080);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush and UTF-8 let the captured bytes be decoded back below with the Chinese text
        // intact.
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            MainApp.main(new String[0]);
            WcsHttpClient.main(new String[0]);
        } finally {
            // System.out is restored in finally, so a failing main does not leave it redirected
            // for the other tests.
            System.setOut(out);
            on8080.stop(0);
            // Resets the legacy log path from the v3 config, which startStub set to the same
            // temporary directory, so later tests log there whatever the mains did.
            WcsHttpConfig.file_root_path = WcsHttpClientConfig.file_root_path;
        }
        String text = printed.toString("UTF-8");
        // The whole captured output is the failure message, so a mismatch shows everything the
        // mains printed.
        assertTrue(text, text.contains("\"msg\":\"任务 176904 已接收: 容器 PT000001 ssj01 -> hj02-51-1\",\"success\":true"));
        assertTrue(text, text.contains("\"msg\":\"任务 -1 已接收: 容器 -1 03-67-08 -> 4011\",\"success\":true"));
    }

    @Test
    public void taskCallsChangeAndCancelWhatWasPublished() throws Exception {
        // This is set in every test that uses the legacy client, because
        // emptyReplyIsABusinessException repoints the same static field.
        WcsHttpConfig.base_url = url;
        assertTrue(WcsHttpClient.publichTask(task("T1", "hj01")).isSuccess());
        TaskPublish2Request two = new TaskPublish2Request();
        two.setTask1(task("T2", "hj02"));
        two.setTask2(task("T3", "hj03"));
        // publichTask2 carries two tasks, and the reply joins the two per-task messages with "; ".
        assertEquals("任务 T2 已接收: 容器 PTT2 ssj01 -> hj02; 任务 T3 已接收: 容器 PTT3 ssj01 -> hj03",
                WcsHttpClient.publichTask2(two).getMsg());

        TargetLocationChangeRequest change = new TargetLocationChangeRequest();
        change.setTaskCode("T1");
        change.setLocationNew("hj09");
        assertEquals("任务 T1 目标改为 hj09", WcsHttpClient.changeTaskTarget(change).getMsg());

        TaskCancelRequest cancel = new TaskCancelRequest();
        cancel.setTask_code("T1");
        cancel.setReason("人工");
        // The first cancel of T1 succeeds, and the same request sent again must fail with code
        // "404".
        assertTrue(WcsHttpClient.cancelTask(cancel).isSuccess());
        TaskCancelResponse again = WcsHttpClient.cancelTask(cancel);
        assertFalse(again.isSuccess());
        assertEquals("404", again.getCode());
    }

    @Test
    public void deviceCallsReachTheStandIn() throws Exception {
        WcsHttpConfig.base_url = url;
        UpdateDeviceContainerCodeRequest report = new UpdateDeviceContainerCodeRequest();
        report.setDeviceCode("ssj01");
        report.setContainerCode("PT000009");
        assertTrue(WcsHttpClient.receiveDeviceContainerCode(report).isSuccess());
        WcsContainerInfoRequest query = new WcsContainerInfoRequest();
        query.setDeviceCode("ssj01");
        // The reply depends on the report just above: the container PT000009 reported for ssj01 is
        // what the query must return.
        WcsContainerInfoResponse container = WcsHttpClient.queryDeviceContainer(query);
        assertEquals("PT000009", container.getContainerCode());

        StockFireRequest fire = new StockFireRequest();
        fire.setLocation_no("03-67-08");
        fire.setContainer_code("PT000009");
        assertEquals("库位 03-67-08 火警，容器 PT000009 出库，优先级 99", WcsHttpClient.stockFire(fire).getMsg());

        ScreenShowRequest screen = new ScreenShowRequest();
        screen.setDeviceCode("led01");
        screen.setStartLine(2);
        screen.setShowMessage("入库");
        assertEquals("屏幕 led01 第2行显示: 入库", WcsHttpClient.screenShow(screen).getMsg());
        DeviceLinkedScreenShowRequest linked = new DeviceLinkedScreenShowRequest();
        linked.setDeviceCode("ssj01");
        linked.setShowMessage("出库");
        linked.setTask_code("T7");
        assertEquals("设备 ssj01 的屏幕显示: 出库 (任务 T7)", WcsHttpClient.showDeviceLinkedScreen(linked).getMsg());
    }

    @Test
    public void opcReadGivesTheValuesWritten() throws Exception {
        // The OPC client has its own static base_url in WcsOpcHttpConfig, separate from
        // WcsHttpConfig.
        WcsOpcHttpConfig.base_url = url;
        ItemValue v = new ItemValue();
        v.setItemName("ssj01.在席");
        v.setValue("1");
        OpcWriteRequest write = new OpcWriteRequest();
        write.getList().add(v);
        assertTrue(WcsOpcHttpClient.writeOpc(write).isSuccess());
        OpcReadRequest read = new OpcReadRequest();
        read.setItemNames(Arrays.asList("ssj01.在席"));
        OpcReadResponse values = WcsOpcHttpClient.readOpc(read);
        assertEquals("1", values.getList().get(0).getValue());
    }

    @Test
    public void v3TaskCalls() throws Exception {
        // The v3 client reads its address from wcsServiceUrl in WcsHttpClientConfig.
        WcsHttpClientConfig.wcsServiceUrl = url;
        TaskCreateRequest create = new TaskCreateRequest();
        create.setTaskCode("V1");
        create.setLocationFrom("ssj01");
        create.setLocationTo("hj01");
        assertEquals("任务 V1 已接收: ssj01 -> hj01",
                com.ralvolor.wcs.platform_sdk.v3.wcs_call.WcsHttpClient.createTask(create).getMsg());
        assertTrue(com.ralvolor.wcs.platform_sdk.v3.wcs_call.WcsHttpClient
                .changeTargetLocation(new TaskLocationToChangeRequest("V1", "hj02")).isSuccess());
        TaskDeprecateRequest deprecate = new TaskDeprecateRequest();
        deprecate.setTaskCode("V1");
        assertEquals("任务 V1 已取消", com.ralvolor.wcs.platform_sdk.v3.wcs_call.WcsHttpClient.deprecateTask(deprecate).getMsg());
        FireTaskCreateRequest fire = new FireTaskCreateRequest();
        fire.setTaskCode("F1");
        fire.setLocationFrom("03-67-08");
        fire.setLocationTo("fire01");
        assertTrue(com.ralvolor.wcs.platform_sdk.v3.wcs_call.WcsHttpClient.locationFire(fire).isSuccess());
    }

    /**
     * Passes only if publichTask throws BusinessException; any other exception or a normal return
     * fails the test.
     */
    @Test(expected = BusinessException.class)
    public void emptyReplyIsABusinessException() throws Exception {
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            // A length of -1 sends status 200 with no response body.
            ex.sendResponseHeaders(200, -1);
            ex.close();
        });
        empty.start();
        WcsHttpConfig.base_url = "http://127.0.0.1:" + empty.getAddress().getPort() + "/wcs";
        // The finally stops the server even though the call is expected to throw.
        try {
            WcsHttpClient.publichTask(task("T9", "hj01"));
        } finally {
            empty.stop(0);
        }
    }
}
