/*
 * Stores WMI proxies as rows of address and port in the wmiproxy table and reads them back by id.
 * The single shared controller is created lazily by getDefaultController. Each method takes its
 * own connection from the default database, runs one prepared statement and releases the
 * connection in finally, so a failed call does not keep it. SQL errors become
 * MxObjectPersistenceException with the driver message, and getWMIProxy reports an unknown id with
 * its own exception.
 */
package com.hp.mx.core.controllers;

import com.hp.mx.core.objectmodel.MxObjectPersistenceException;
import com.hp.mx.core.wmiproxymanager.MxUndefinedWMIProxyException;
import com.hp.mx.core.wmiproxymanager.MxWMIProxy;
import com.hp.mx.database.DatabaseManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Keeps the WMI proxies in the database (table wmiproxy).
 */
public class MxWMIProxyController
{
  /**
   * Created on the first getDefaultController call and then shared by every caller.
   */
  private static MxWMIProxyController myDefaultController;

  private MxWMIProxyController()
  {
  }

  /**
   * Synchronized so that two threads making the first call at once cannot each create an instance.
   */
  public static synchronized MxWMIProxyController getDefaultController()
  {
    if (myDefaultController == null)
      myDefaultController = new MxWMIProxyController();
    return myDefaultController;
  }

  /** Stores a new proxy and returns it with the id it was given. */
  public MxWMIProxy addWMIProxy(String address, int port) throws MxObjectPersistenceException
  {
    Connection connection = null;
    try
    {
      connection = DatabaseManager.getDefaultDatabase().getConnection("MxWMIProxyController.addWMIProxy");
      // RETURN_GENERATED_KEYS lets the id the database assigns to the new row be read back below,
      // since the insert does not supply one.
      PreparedStatement ps = connection.prepareStatement("insert into wmiproxy (address, port) values (?, ?)",
                                                         Statement.RETURN_GENERATED_KEYS);
      ps.setString(1, address);
      ps.setInt(2, port);
      ps.executeUpdate();
      ResultSet keys = ps.getGeneratedKeys();
      keys.next();
      // The first column of the generated keys is the new row's id (for example 17), which the
      // returned proxy carries.
      long id = keys.getLong(1);
      ps.close();
      return new MxWMIProxy(id, address, port);
    }
    catch (SQLException e)
    {
      // An SQL error from the insert or from reading the key ends up here, with the address in the
      // message.
      throw new MxObjectPersistenceException("Cannot store the WMI proxy " + address + ": " + e.getMessage());
    }
    finally
    {
      // Runs on success and on failure; connection is still null here when getConnection itself
      // threw.
      DatabaseManager.getDefaultDatabase().releaseConnectionQuietly(connection);
    }
  }

  public MxWMIProxy getWMIProxy(long id) throws MxObjectPersistenceException, MxUndefinedWMIProxyException
  {
    Connection connection = null;
    try
    {
      connection = DatabaseManager.getDefaultDatabase().getConnection("MxWMIProxyController.getWMIProxy");
      PreparedStatement ps = connection.prepareStatement("select address, port from wmiproxy where id = ?");
      ps.setLong(1, id);
      ResultSet rs = ps.executeQuery();
      // Stays null when no row has this id.
      MxWMIProxy proxy = null;
      if (rs.next())
        proxy = new MxWMIProxy(id, rs.getString(1), rs.getInt(2));
      ps.close();
      // Thrown inside the try, but it is not an SQLException, so it reaches the caller unwrapped
      // and distinct from a persistence failure.
      if (proxy == null)
        throw new MxUndefinedWMIProxyException("No WMI proxy with id " + id);
      return proxy;
    }
    catch (SQLException e)
    {
      throw new MxObjectPersistenceException("Cannot read the WMI proxy " + id + ": " + e.getMessage());
    }
    finally
    {
      DatabaseManager.getDefaultDatabase().releaseConnectionQuietly(connection);
    }
  }
}
