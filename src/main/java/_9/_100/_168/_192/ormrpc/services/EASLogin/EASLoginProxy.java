/*
 * Remote interface for a login service. Three login overloads take five strings and an int,
 * optionally followed by an extra string and a second int, and each returns a WSContext. logout
 * takes four strings and returns a boolean, and every call may throw RemoteException.
 */
package _9._100._168._192.ormrpc.services.EASLogin;

import client.WSContext;

public interface EASLoginProxy extends java.rmi.Remote {
    public WSContext login(java.lang.String first, java.lang.String second, java.lang.String third, java.lang.String fourth, java.lang.String fifth, int number, java.lang.String extra) throws java.rmi.RemoteException;
    public WSContext login(java.lang.String first, java.lang.String second, java.lang.String third, java.lang.String fourth, java.lang.String fifth, int number) throws java.rmi.RemoteException;
    public WSContext login(java.lang.String first, java.lang.String second, java.lang.String third, java.lang.String fourth, java.lang.String fifth, int number, java.lang.String extra, int option) throws java.rmi.RemoteException;
    public boolean logout(java.lang.String first, java.lang.String second, java.lang.String third, java.lang.String fourth) throws java.rmi.RemoteException;
}
