/*
 * Exposes a JAX-WS endpoint with three test operations: a fixed greeting, a call that echoes its
 * argument along with a fixed number, and classTest, which wraps its argument in a WebCallResult
 * marked ok.
 */
package com.ralvolor.wcs.server;

import javax.jws.WebMethod;
import javax.jws.WebService;

@WebService(name = "WebServicePortType", serviceName = "WebServiceInterface", targetNamespace = "http://www.vendor.example/", portName = "WebServicePortName")
public class WebServiceInterface {
	
	@WebMethod
	public String hello() {
		return "Hello！";
	}
	
	/**
	 * Published under the operation name Test1 instead of the Java method name.
	 */
	@WebMethod(operationName = "Test1")
	public String testStringParameter(String a) {
		int b = 100;
		System.out.println("return test(" + a + "," + b +")");
		return "Called test(" + a + "," + b +")";
	}
	
	@WebMethod
	public WebCallResult classTest(String message) {
		WebCallResult t = new WebCallResult();
		t.message=message;
		t.ok = true;
		return t;
	}
	
}
