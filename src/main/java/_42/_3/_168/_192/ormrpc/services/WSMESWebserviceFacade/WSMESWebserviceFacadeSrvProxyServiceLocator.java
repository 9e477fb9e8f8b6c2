/*
 * Builds SOAP stubs for this service's single port on top of the Axis client Service. The address
 * and the port name live in two instance fields that start with built-in defaults and can be
 * changed through setters or setEndpointAddress. Every stub created afterwards picks up their
 * current values. The two getWSMESWebserviceFacade methods and the two getPort overloads are the
 * routes to a stub. getServiceName and getPorts describe the service using the same namespace
 * string.
 */
package _42._3._168._192.ormrpc.services.WSMESWebserviceFacade;

public class WSMESWebserviceFacadeSrvProxyServiceLocator extends org.apache.axis.client.Service implements WSMESWebserviceFacadeSrvProxyService {

    public WSMESWebserviceFacadeSrvProxyServiceLocator() {
    }


    /**
     * Hands an Axis engine configuration to the base Service in place of its default one.
     */
    public WSMESWebserviceFacadeSrvProxyServiceLocator(org.apache.axis.EngineConfiguration config) {
        super(config);
    }

    /**
     * Lets the base Service take a WSDL location and a service QName, while the address field here
     * keeps its default.
     */
    public WSMESWebserviceFacadeSrvProxyServiceLocator(java.lang.String wsdlLoc, javax.xml.namespace.QName sName) throws javax.xml.rpc.ServiceException {
        super(wsdlLoc, sName);
    }

    // Use to get a proxy class for WSMESWebserviceFacade
    private java.lang.String WSMESWebserviceFacade_address = "http://192.168.3.42:56898/ormrpc/services/WSMESWebserviceFacade";

    /**
     * Reports the current address, including any change made through
     * setWSMESWebserviceFacadeEndpointAddress or setEndpointAddress.
     */
    public java.lang.String getWSMESWebserviceFacadeAddress() {
        return WSMESWebserviceFacade_address;
    }

    // The WSDD service name defaults to the port name.
    private java.lang.String WSMESWebserviceFacadeWSDDServiceName = "WSMESWebserviceFacade";

    public java.lang.String getWSMESWebserviceFacadeWSDDServiceName() {
        return WSMESWebserviceFacadeWSDDServiceName;
    }

    public void setWSMESWebserviceFacadeWSDDServiceName(java.lang.String name) {
        WSMESWebserviceFacadeWSDDServiceName = name;
    }

    /**
     * The stored address is parsed into a URL first, so a malformed value set through a setter
     * surfaces here as a ServiceException instead of at call time.
     */
    public WSMESWebserviceFacadeSrvProxy getWSMESWebserviceFacade() throws javax.xml.rpc.ServiceException {
       java.net.URL endpoint;
        try {
            endpoint = new java.net.URL(WSMESWebserviceFacade_address);
        }
        catch (java.net.MalformedURLException e) {
            throw new javax.xml.rpc.ServiceException(e);
        }
        return getWSMESWebserviceFacade(endpoint);
    }

    /**
     * Binds a new stub to this locator and the given URL and names its port after the WSDD service
     * name. An AxisFault during construction yields null instead of an exception, which is why
     * callers such as the proxy class check for null.
     */
    public WSMESWebserviceFacadeSrvProxy getWSMESWebserviceFacade(java.net.URL portAddress) throws javax.xml.rpc.ServiceException {
        try {
            WSMESWebserviceFacadeSoapBindingStub _stub = new WSMESWebserviceFacadeSoapBindingStub(portAddress, this);
            _stub.setPortName(getWSMESWebserviceFacadeWSDDServiceName());
            return _stub;
        }
        catch (org.apache.axis.AxisFault e) {
            return null;
        }
    }

    /**
     * Affects only stubs created after this call, because each stub is built from its own URL
     * object.
     */
    public void setWSMESWebserviceFacadeEndpointAddress(java.lang.String address) {
        WSMESWebserviceFacade_address = address;
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        try {
            // isAssignableFrom accepts the interface itself or any subtype of it; a null argument
            // throws, and the catch below wraps that, like any construction failure, in a
            // ServiceException.
            if (WSMESWebserviceFacadeSrvProxy.class.isAssignableFrom(serviceEndpointInterface)) {
                WSMESWebserviceFacadeSoapBindingStub _stub = new WSMESWebserviceFacadeSoapBindingStub(new java.net.URL(WSMESWebserviceFacade_address), this);
                _stub.setPortName(getWSMESWebserviceFacadeWSDDServiceName());
                return _stub;
            }
        }
        catch (java.lang.Throwable t) {
            throw new javax.xml.rpc.ServiceException(t);
        }
        // Reached when the requested interface is not compatible with the service interface.
        throw new javax.xml.rpc.ServiceException("There is no stub implementation for the interface:  " + (serviceEndpointInterface == null ? "null" : serviceEndpointInterface.getName()));
    }

    /**
     * For the given interface, get the stub implementation.
     * If this service has no port for the given interface,
     * then ServiceException is thrown.
     */
    public java.rmi.Remote getPort(javax.xml.namespace.QName portName, Class serviceEndpointInterface) throws javax.xml.rpc.ServiceException {
        // A null port name falls back to lookup by interface alone.
        if (portName == null) {
            return getPort(serviceEndpointInterface);
        }
        java.lang.String inputPortName = portName.getLocalPart();
        // The known port name goes through the address-based lookup, which returns null on an
        // AxisFault. Any other name gets a stub by interface, whose port name is then set to the
        // caller's QName.
        if ("WSMESWebserviceFacade".equals(inputPortName)) {
            return getWSMESWebserviceFacade();
        }
        else  {
            java.rmi.Remote _stub = getPort(serviceEndpointInterface);
            ((org.apache.axis.client.Stub) _stub).setPortName(portName);
            return _stub;
        }
    }

    /**
     * A new QName is built on each call, with the service address string as its namespace.
     */
    public javax.xml.namespace.QName getServiceName() {
        return new javax.xml.namespace.QName("http://192.168.3.42:56898/ormrpc/services/WSMESWebserviceFacade", "WSMESWebserviceFacadeSrvProxyService");
    }

    /**
     * Created on the first getPorts call and reused after that; it holds the single port QName.
     */
    private java.util.HashSet ports = null;

    public java.util.Iterator getPorts() {
        if (ports == null) {
            ports = new java.util.HashSet();
            ports.add(new javax.xml.namespace.QName("http://192.168.3.42:56898/ormrpc/services/WSMESWebserviceFacade", "WSMESWebserviceFacade"));
        }
        return ports.iterator();
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(java.lang.String portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        
// Port names are matched exactly and case-sensitively, and a null name goes to the error branch.
if ("WSMESWebserviceFacade".equals(portName)) {
            setWSMESWebserviceFacadeEndpointAddress(address);
        }
        else 
{ // Unknown Port Name
            throw new javax.xml.rpc.ServiceException(" Cannot set Endpoint Address for Unknown Port" + portName);
        }
    }

    /**
    * Set the endpoint address for the specified port name.
    */
    public void setEndpointAddress(javax.xml.namespace.QName portName, java.lang.String address) throws javax.xml.rpc.ServiceException {
        // Only the local part of the QName is compared, so its namespace is ignored.
        setEndpointAddress(portName.getLocalPart(), address);
    }

}
