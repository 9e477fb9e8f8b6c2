/*
 * Declares the remote contract for thirteen service operations, each taking one String and
 * returning one String, and each able to fail with RemoteException or WSInvokeException. The proxy
 * class implements it by forwarding to a stub, and the service locator hands out that stub typed
 * as this interface.
 */
package _42._3._168._192.ormrpc.services.WSMESWebserviceFacade;

import java.rmi.Remote;
import java.rmi.RemoteException;

import meswebservicefacade.client.WSInvokeException;

/**
 * Extending Remote is what lets the locator return its SOAP stub as this type and lets getPort
 * hand the same object back as a java.rmi.Remote.
 */
public interface WSMESWebserviceFacadeSrvProxy extends Remote {
    /**
     * Every operation carries its whole payload in arg0 and its whole answer in the returned
     * String, so any structure inside them is for the two ends to agree on.
     */
    public String updateStatus(String arg0) throws RemoteException, WSInvokeException;
    public String queryMaterialQuantity(String arg0) throws RemoteException, WSInvokeException;
    public String scrapOrder(String arg0) throws RemoteException, WSInvokeException;
    public String wmsRespScmInbound(String arg0) throws RemoteException, WSInvokeException;
    public String respScmOutbound(String arg0) throws RemoteException, WSInvokeException;
    public String mesFinishProduction(String arg0) throws RemoteException, WSInvokeException;
    public String wmsMaterialReq(String arg0) throws RemoteException, WSInvokeException;
    public String mesVehicleType(String arg0) throws RemoteException, WSInvokeException;
    public String manufactureBusiness(String arg0) throws RemoteException, WSInvokeException;
    public String mesPurInwarehs(String arg0) throws RemoteException, WSInvokeException;
    public String mesSaleOrder(String arg0) throws RemoteException, WSInvokeException;
    public String mesStartProduction(String arg0) throws RemoteException, WSInvokeException;
    public String wmsMaterialReqRed(String arg0) throws RemoteException, WSInvokeException;
}
