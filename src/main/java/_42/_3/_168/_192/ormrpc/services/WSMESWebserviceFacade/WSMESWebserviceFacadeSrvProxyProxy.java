/*
 * Wraps the remote stub behind the same interface so callers can use a plain object and choose the
 * endpoint. Construction asks a new service locator for a stub. It then either pushes a
 * caller-given endpoint onto the stub or copies the stub's own address back into _endpoint, so
 * getEndpoint reports the address actually in use. Each operation repeats that setup if no stub is
 * held, then forwards arg0 unchanged and returns the stub's result. setEndpoint keeps the field
 * and the stub's endpoint property in step.
 */
package _42._3._168._192.ormrpc.services.WSMESWebserviceFacade;

import java.rmi.RemoteException;

import meswebservicefacade.client.WSInvokeException;

public class WSMESWebserviceFacadeSrvProxyProxy implements WSMESWebserviceFacadeSrvProxy {
  /**
   * Null means the caller chose no endpoint; after a successful setup it holds the stub's own
   * address instead.
   */
  private String _endpoint = null;
  /**
   * Delegate that every operation forwards to; it stays null when setup ends in a ServiceException
   * or the locator returns null, so the next call tries setup again.
   */
  private WSMESWebserviceFacadeSrvProxy wSMESWebserviceFacadeSrvProxy = null;
  
  public WSMESWebserviceFacadeSrvProxyProxy() {
    _initWSMESWebserviceFacadeSrvProxyProxy();
  }
  
  /**
   * The endpoint must be stored before setup runs, because setup only overrides the stub's address
   * when _endpoint is already non-null.
   */
  public WSMESWebserviceFacadeSrvProxyProxy(String endpoint) {
    _endpoint = endpoint;
    _initWSMESWebserviceFacadeSrvProxyProxy();
  }
  
  /**
   * A new locator is built on each attempt, so the stub starts from the locator's default address
   * and port name.
   */
  private void _initWSMESWebserviceFacadeSrvProxyProxy() {
    try {
      wSMESWebserviceFacadeSrvProxy = (new WSMESWebserviceFacadeSrvProxyServiceLocator()).getWSMESWebserviceFacade();
      if (wSMESWebserviceFacadeSrvProxy != null) {
        // A caller-given endpoint wins; otherwise the stub's default is read back so the field and
        // the stub agree.
        if (_endpoint != null)
          ((javax.xml.rpc.Stub)wSMESWebserviceFacadeSrvProxy)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
        else
          _endpoint = (String)((javax.xml.rpc.Stub)wSMESWebserviceFacadeSrvProxy)._getProperty("javax.xml.rpc.service.endpoint.address");
      }
      
    }
    catch (javax.xml.rpc.ServiceException serviceException) {}
  }
  
  public String getEndpoint() {
    return _endpoint;
  }
  
  /**
   * The field is updated even when no stub exists yet, and a later setup then applies it, because
   * setup prefers a non-null _endpoint.
   */
  public void setEndpoint(String endpoint) {
    _endpoint = endpoint;
    if (wSMESWebserviceFacadeSrvProxy != null)
      ((javax.xml.rpc.Stub)wSMESWebserviceFacadeSrvProxy)._setProperty("javax.xml.rpc.service.endpoint.address", _endpoint);
    
  }
  
  /**
   * Returns the delegate itself, running setup first if none is held, so callers can work with the
   * stub directly.
   */
  public WSMESWebserviceFacadeSrvProxy getWSMESWebserviceFacadeSrvProxy() {
    if (wSMESWebserviceFacadeSrvProxy == null)
      _initWSMESWebserviceFacadeSrvProxyProxy();
    return wSMESWebserviceFacadeSrvProxy;
  }
  
  /**
   * Each operation below has this shape: rerun setup if the delegate is null, then forward arg0
   * and return the remote result, with the stub's exceptions passed through unchanged.
   */
  public String updateStatus(String arg0) throws RemoteException, WSInvokeException{
    if (wSMESWebserviceFacadeSrvProxy == null)
      _initWSMESWebserviceFacadeSrvProxyProxy();
    return wSMESWebserviceFacadeSrvProxy.updateStatus(arg0);
  }
  
  public String queryMaterialQuantity(String arg0) throws RemoteException, WSInvokeException{
    if (wSMESWebserviceFacadeSrvProxy == null)
      _initWSMESWebserviceFacadeSrvProxyProxy();
    return wSMESWebserviceFacadeSrvProxy.queryMaterialQuantity(arg0);
  }
  
  public String scrapOrder(String arg0) throws RemoteException, WSInvokeException{
    if (wSMESWebserviceFacadeSrvProxy == null)
      _initWSMESWebserviceFacadeSrvProxyProxy();
    return wSMESWebserviceFacadeSrvProxy.scrapOrder(arg0);
  }
  
  public String wmsRespScmInbound(String arg0) throws RemoteException, WSInvokeException{
    if (wSMESWebserviceFacadeSrvProxy == null)
      _initWSMESWebserviceFacadeSrvProxyProxy();
    return wSMESWebserviceFacadeSrvProxy.wmsRespScmInbound(arg0);
  }
  
  public String respScmOutbound(String arg0) throws RemoteException, WSInvokeException{
    if (wSMESWebserviceFacadeSrvProxy == null)
      _initWSMESWebserviceFacadeSrvProxyProxy();
    return wSMESWebserviceFacadeSrvProxy.respScmOutbound(arg0);
  }
  
  public String mesFinishProduction(String arg0) throws RemoteException, WSInvokeException{
    if (wSMESWebserviceFacadeSrvProxy == null)
      _initWSMESWebserviceFacadeSrvProxyProxy();
    return wSMESWebserviceFacadeSrvProxy.mesFinishProduction(arg0);
  }
  
  public String wmsMaterialReq(String arg0) throws RemoteException, WSInvokeException{
    if (wSMESWebserviceFacadeSrvProxy == null)
      _initWSMESWebserviceFacadeSrvProxyProxy();
    return wSMESWebserviceFacadeSrvProxy.wmsMaterialReq(arg0);
  }
  
  public String mesVehicleType(String arg0) throws RemoteException, WSInvokeException{
    if (wSMESWebserviceFacadeSrvProxy == null)
      _initWSMESWebserviceFacadeSrvProxyProxy();
    return wSMESWebserviceFacadeSrvProxy.mesVehicleType(arg0);
  }
  
  public String manufactureBusiness(String arg0) throws RemoteException, WSInvokeException{
    if (wSMESWebserviceFacadeSrvProxy == null)
      _initWSMESWebserviceFacadeSrvProxyProxy();
    return wSMESWebserviceFacadeSrvProxy.manufactureBusiness(arg0);
  }
  
  public String mesPurInwarehs(String arg0) throws RemoteException, WSInvokeException{
    if (wSMESWebserviceFacadeSrvProxy == null)
      _initWSMESWebserviceFacadeSrvProxyProxy();
    return wSMESWebserviceFacadeSrvProxy.mesPurInwarehs(arg0);
  }
  
  public String mesSaleOrder(String arg0) throws RemoteException, WSInvokeException{
    if (wSMESWebserviceFacadeSrvProxy == null)
      _initWSMESWebserviceFacadeSrvProxyProxy();
    return wSMESWebserviceFacadeSrvProxy.mesSaleOrder(arg0);
  }
  
  public String mesStartProduction(String arg0) throws RemoteException, WSInvokeException{
    if (wSMESWebserviceFacadeSrvProxy == null)
      _initWSMESWebserviceFacadeSrvProxyProxy();
    return wSMESWebserviceFacadeSrvProxy.mesStartProduction(arg0);
  }
  
  /**
   * Any operation added to the interface needs a matching method here with the same null check
   * before delegating.
   */
  public String wmsMaterialReqRed(String arg0) throws RemoteException, WSInvokeException{
    if (wSMESWebserviceFacadeSrvProxy == null)
      _initWSMESWebserviceFacadeSrvProxyProxy();
    return wSMESWebserviceFacadeSrvProxy.wmsMaterialReqRed(arg0);
  }
  
  
}
