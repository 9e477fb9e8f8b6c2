/*
 * Declares how to get the service's default address and a stub, either at that address or at a
 * given URL.
 */
package _42._3._168._192.ormrpc.services.WSMESWebserviceFacade;

public interface WSMESWebserviceFacadeSrvProxyService extends javax.xml.rpc.Service {
    public String getWSMESWebserviceFacadeAddress();

    public WSMESWebserviceFacadeSrvProxy getWSMESWebserviceFacade() throws javax.xml.rpc.ServiceException;

    public WSMESWebserviceFacadeSrvProxy getWSMESWebserviceFacade(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
