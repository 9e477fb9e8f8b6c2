/*
 * Keeps a Properties table that maps each device id to a connection string, and a table of
 * PortComm objects, one per id. The table is loaded lazily from WMCS_port.fig in the working
 * directory when the constructor calls configurePort(null). portInstanceLinkTo creates or reuses
 * the PortComm for an id, built from the stored string or from a default. A later configurePort
 * call with new Properties rewrites the file and pushes changed strings to existing instances. The
 * bulk open, close, debug and log-writer methods walk the instance table, and releaseResource
 * nulls both fields, which ends the object's use.
 */
package com.ralvolor.mcs.server;

import com.solrinix.comm.PortComm;
import com.solrinix.log.LogWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;

public class PortConfigure
{
  /**
   * Device id to connection string; portInstanceLinkTo can add defaults here in memory without
   * writing the file.
   */
  private Properties config;
  /**
   * Filled only by portInstanceLinkTo, keyed by the same ids as config.
   */
  private Map<String, PortComm> portCommInstances = new Hashtable();
  
  public PortConfigure()
  {
    // A null argument only loads the file, and only when config is still unset.
    configurePort(null);
  }
  
  public Vector getAvailablePorts()
  {
    Vector portIds = new Vector(0);
    return portIds;
  }
  
  /**
   * A null argument returns the current table, loading it on first use. A non-null argument is
   * written to the file, sent to affected instances and made current, and null is returned.
   */
  public Properties configurePort(Properties newConfig)
  {
    try
    {
      File configFile = new File(System.getProperty("user.dir"), "WMCS_port.fig");
      if (newConfig == null)
      {
        if (this.config == null)
        {
          this.config = new Properties();
          if (configFile.exists())
          {
            try (InputStream inputStream = new FileInputStream(configFile)) {
              this.config.load(inputStream);
            }
          }
        }
        return this.config;
      }
      // Properties equality compares entries, so identical content skips both the file write and
      // the instance updates.
      if (newConfig.equals(this.config)) {
        return null;
      }
      if (!configFile.exists()) {
        configFile.createNewFile();
      }
      // The false flag truncates, so the file holds exactly the new entries.
      try (FileOutputStream out = new FileOutputStream(configFile.getPath(), false)) {
        newConfig.store(out, null);
      }
      
      Enumeration names = newConfig.propertyNames();
      while (names.hasMoreElements())
      {
        String id = (String)names.nextElement();
        
        String oldPort = this.config.getProperty(id);
        String newPort = newConfig.getProperty(id);
        // Only ids present in the old table with a different value reach their instance. For
        // example, old {A=COM1} and new {A=COM2, B=COM3} change A's instance to COM2 and leave B
        // untouched.
        if ((oldPort != null) && (!oldPort.equals(newPort)))
        {
          PortComm comm = this.portCommInstances.get(id);
          if (comm != null) {
            comm.changeConnectionString(newPort);
          }
        }
      }
      // Replaced after the loop because the loop still reads old values from this.config.
      this.config = newConfig;
      return null;
    }
    catch (Exception ex)
    {
      // Checked I/O and reflection failures become unchecked, keeping only the message text.
      throw new RuntimeException(ex.toString());
    }
  }
  
  /**
   * Appends one [id, debug level] row per instance to the given vector, or to a new one sized to
   * the instance count. Row order follows Hashtable iteration.
   */
  public Vector getDebugStatus(Vector store)
  {
    Map<String, PortComm> instances = this.portCommInstances;
    if (store == null) {
      store = new Vector(instances.size());
    }
    Iterator<Map.Entry<String, PortComm>> entries = instances.entrySet().iterator();
    while (entries.hasNext())
    {
      Map.Entry<String, PortComm> entry = entries.next();
      Vector row = new Vector(2);
      row.add(entry.getKey());
      row.add(Integer.valueOf(entry.getValue().getDebug()));
      store.add(row);
    }
    return store;
  }
  
  public void setDebugStatus(String id, int newDebugLevel)
  {
    // An unknown id is ignored, and setDebug is called only when the level actually changes.
    PortComm comm = this.portCommInstances.get(id);
    if ((comm != null) && 
      (comm.getDebug() != newDebugLevel)) {
      comm.setDebug(newDebugLevel);
    }
  }
  
  public String[] getDevices()
  {
    // Includes ids added in memory by portInstanceLinkTo, not only those from the file.
    Set keys = this.config.keySet();
    String[] ids = new String[keys.size()];
    keys.toArray(ids);
    Arrays.sort(ids);
    return ids;
  }
  
  private String portLinkTo(String id)
  {
    return this.config.getProperty(id);
  }
  
  public PortComm portInstanceLinkTo(String id, String defaultConnectionString)
  {
    return portInstanceLinkTo(id, defaultConnectionString, null);
  }
  
  /**
   * A stored connection string wins over constructorArgument. An existing instance is returned as
   * is, whatever implementClass says. The reflected class needs a public constructor taking one
   * String.
   */
  public PortComm portInstanceLinkTo(String id, String constructorArgument, String implementClass)
  {
    String argument = portLinkTo(id);
    if (argument == null)
    {
      argument = constructorArgument;
      // Properties rejects null values, so a null default for an unknown id throws
      // NullPointerException here.
      this.config.put(id, argument);
    }
    PortComm ret;
    if ((ret = this.portCommInstances.get(id)) == null)
    {
      if (implementClass != null) {
        try
        {
          Class clazz = Class.forName(implementClass);
          Constructor ct = clazz.getConstructor(new Class[] { String.class });
          ret = (PortComm)ct.newInstance(new Object[] { argument });
        }
        catch (Exception e)
        {
          throw new RuntimeException(e.toString());
        }
      } else {
        // Without an implementation class name, a SocketComm is built.
        ret = new SocketComm(argument);
      }
      this.portCommInstances.put(id, ret);
    }
    return ret;
  }
  
  public void closeOpenedPorts()
  {
    Iterator iterator = this.portCommInstances.values().iterator();PortComm comm;
    while (iterator.hasNext())
    {
      comm = (PortComm)iterator.next();
      if (comm.isOpened()) {
        comm.close();
      }
    }
  }
  
  public void openPorts()
  {
    // Calls open on every instance; each failure is only printed, so one bad port does not stop
    // the rest.
    Iterator iterator = this.portCommInstances.values().iterator();PortComm comm;
    while (iterator.hasNext())
    {
      comm = (PortComm)iterator.next();
      try
      {
        comm.open();
      }
      catch (Exception e)
      {
        System.err.println(e.getMessage());
      }
    }
  }
  
  /**
   * Counts down once for each opened instance. With 3 instances and 2 open, cnt ends at 1 and the
   * result is false. With no instances it is true.
   */
  public boolean isPortOpend()
  {
    int cnt = this.portCommInstances.size();
    Iterator iterator = this.portCommInstances.values().iterator();PortComm comm;
    while (iterator.hasNext())
    {
      comm = (PortComm)iterator.next();
      if (comm.isOpened()) {
        cnt--;
      }
    }
    if (cnt == 0) {
      return true;
    }
    return false;
  }
  
  public void releaseResource()
  {
    // Ports are closed before the table is cleared, while the instances can still be reached.
    closeOpenedPorts();
    this.portCommInstances.clear();
    this.portCommInstances = null;
    this.config.clear();
    this.config = null;
  }
  
  /**
   * Only instances that already exist get the writer; ones created later do not.
   */
  public void setLogWriter(LogWriter lw)
  {
    Iterator iterator = this.portCommInstances.values().iterator();PortComm comm;
    while (iterator.hasNext())
    {
      comm = (PortComm)iterator.next();
      comm.setLogWriter(lw);
    }
  }
}
