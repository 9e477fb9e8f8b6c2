/*
 * Login service locator that returns the endpoint address, or an EASLoginProxy for the default
 * address or a given URL.
 */
package _9._100._168._192.ormrpc.services.EASLogin;

public interface EASLoginProxyService extends javax.xml.rpc.Service {
    public java.lang.String getEASLoginAddress();

    public EASLoginProxy getEASLogin() throws javax.xml.rpc.ServiceException;

    public EASLoginProxy getEASLogin(java.net.URL portAddress) throws javax.xml.rpc.ServiceException;
}
