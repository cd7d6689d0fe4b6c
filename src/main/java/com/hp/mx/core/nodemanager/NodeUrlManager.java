/*
 * Reads and writes device links in device_urls, one row per device key and URL type id. Every
 * lookup goes through query, which reads each row's type id and link text for the device and then
 * resolves the type id through NodeUrlTypeManager. Every write goes through update, which binds
 * the device key and type id, and binds the link text as well only for the merge statement. SQL
 * errors are logged and swallowed, so a failed read yields an empty vector and a failed write does
 * nothing.
 */
package com.hp.mx.core.nodemanager;

import com.hp.mx.database.DatabaseManager;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

/**
 * The links of the devices, stored in the table device_urls: at most one
 * per device and URL type.
 */
public class NodeUrlManager
{
    /**
     * Created by the first getDefaultManager call; the synchronized getter keeps it to one
     * instance even when callers race.
     */
    private static NodeUrlManager myDefaultManager;
    private static DebugSubsystem myDebug = DebugOutput.getDebugSubsystem("nodeUrls");

    public static synchronized NodeUrlManager getDefaultManager()
    {
        if (myDefaultManager == null) {
            myDefaultManager = new NodeUrlManager();
        }
        return myDefaultManager;
    }

    /** The device's link of exactly this type, or null. */
    public DeviceUrl getDeviceUrl(int deviceKey, DeviceUrlType urlType)
    {
        if (urlType == null) {
            return null;
        }
        Vector urls = query("select urltypeid, urlinfo from device_urls where devicekey = ? and urltypeid = ?",
                            deviceKey, urlType.getId());
        // Only the first row is used; addDeviceUrl's merge on (devicekey, urltypeid) leaves at
        // most one row per device and type.
        return urls.isEmpty() ? null : (DeviceUrl) urls.elementAt(0);
    }

    /** The device's first link whose type has the root name of the given type, or null. */
    public DeviceUrl getDeviceUrlByBase(int deviceKey, DeviceUrlType baseType)
    {
        if (baseType == null) {
            return null;
        }
        Vector urls = getDeviceUrls(deviceKey);
        for (int i = 0; i < urls.size(); i++) {
            DeviceUrl url = (DeviceUrl) urls.elementAt(i);
            // getDeviceUrls sorts by urltypeid, so when several links share the root name, the one
            // with the lowest type id is returned.
            if (baseType.getRootName().equals(url.getUrlType().getRootName())) {
                return url;
            }
        }
        return null;
    }

    /** All the device's links, in URL type order. */
    public Vector getDeviceUrls(int deviceKey)
    {
        // The bound 0 fills query's second int parameter, and it matches every type id of zero or
        // more.
        return query("select urltypeid, urlinfo from device_urls where devicekey = ? and urltypeid >= ? order by urltypeid",
                     deviceKey, 0);
    }

    /** Stores the link, replacing the device's link of the same type. */
    public void addDeviceUrl(DeviceUrl url)
    {
        // The merge key makes a second link of the same device and type replace the stored row
        // instead of adding one.
        update("merge into device_urls (devicekey, urltypeid, urlinfo) key (devicekey, urltypeid) values (?, ?, ?)", url);
    }

    public void removeDeviceUrl(DeviceUrl url)
    {
        update("delete from device_urls where devicekey = ? and urltypeid = ?", url);
    }

    /** Removes every link of the device. */
    public void removeDeviceUrls(int deviceKey)
    {
        // Reads the links first and then deletes them one at a time, each delete on its own
        // connection.
        Vector urls = getDeviceUrls(deviceKey);
        for (int i = 0; i < urls.size(); i++) {
            removeDeviceUrl((DeviceUrl) urls.elementAt(i));
        }
    }

    private void update(String sql, DeviceUrl url)
    {
        Connection connection = null;
        try {
            connection = DatabaseManager.getDefaultDatabase().getConnection("NodeUrlManager.update");
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setInt(1, url.getDeviceKey());
            ps.setInt(2, url.getUrlType().getId());
            // The delete statement has only two parameters, so the link text is bound only for the
            // merge.
            if (sql.startsWith("merge")) {
                ps.setString(3, url.getUrlInfo());
            }
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            myDebug.exception(e);
        } finally {
            DatabaseManager.getDefaultDatabase().releaseConnectionQuietly(connection);
        }
    }

    private Vector query(String sql, int deviceKey, int typeId)
    {
        // Rows are buffered here and turned into DeviceUrl objects only after the finally block
        // releases the connection, so the type lookups below, which open their own connections,
        // never overlap this one.
        Vector rows = new Vector();
        Connection connection = null;
        try {
            connection = DatabaseManager.getDefaultDatabase().getConnection("NodeUrlManager.query");
            PreparedStatement ps = connection.prepareStatement(sql);
            ps.setInt(1, deviceKey);
            ps.setInt(2, typeId);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                rows.addElement(new Object[] { new Integer(rs.getInt(1)), rs.getString(2) });
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            myDebug.exception(e);
        } finally {
            DatabaseManager.getDefaultDatabase().releaseConnectionQuietly(connection);
        }
        Vector urls = new Vector();
        for (int i = 0; i < rows.size(); i++) {
            Object[] row = (Object[]) rows.elementAt(i);
            // A type id with no row in device_url_types gives a DeviceUrl whose type is null.
            DeviceUrlType type = NodeUrlTypeManager.getDefaultManager().getUrlTypeById(((Integer) row[0]).intValue());
            urls.addElement(new DeviceUrl(deviceKey, type, (String) row[1]));
        }
        return urls;
    }
}
