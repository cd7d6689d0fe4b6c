/*
 * Keeps URL types in device_url_types and their per-language link texts in
 * device_url_type_display. The three lookups share find, which selects the lowest-id row matching
 * one column and then loads all link texts of that type into a DeviceUrlType built fresh on each
 * call. registerUrlType inserts only when the name is unknown, then reads the row back to pick up
 * the id the database assigned. getDefaultManager registers the management processor type when it
 * first creates the manager. SQL errors are logged and swallowed, which leaves null results.
 */
package com.hp.mx.core.nodemanager;

import com.hp.mx.database.DatabaseManager;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The URL types known to the system, stored in the table device_url_types
 * (their link texts in device_url_type_display). One type, the management
 * processor's ("Management Processor", root compaq.hmmd.MANAGEMENTPROCESSOR),
 * is always there: discovery gives it to the iLO processors.
 */
public class NodeUrlTypeManager
{
    public static final String MGMT_PROC_URL_TYPE = "Management Processor";
    public static final String MGMT_PROC_URL_ROOT = "compaq.hmmd.MANAGEMENTPROCESSOR";

    /**
     * Created lazily by the synchronized getDefaultManager and shared by all callers.
     */
    private static NodeUrlTypeManager myDefaultManager;
    private static DebugSubsystem myDebug = DebugOutput.getDebugSubsystem("nodeUrls");

    public static synchronized NodeUrlTypeManager getDefaultManager()
    {
        if (myDefaultManager == null) {
            myDefaultManager = new NodeUrlTypeManager();
            // Runs only when the instance is first created: the type is inserted with kind 1 and
            // with no link text, builder class or description, unless a type with that name is
            // already stored.
            if (myDefaultManager.getUrlTypeByName(MGMT_PROC_URL_TYPE) == null) {
                myDefaultManager.registerUrlType(MGMT_PROC_URL_TYPE, 1, MGMT_PROC_URL_ROOT, null, null, null);
            }
        }
        return myDefaultManager;
    }

    public DeviceUrlType getUrlTypeByName(String name)
    {
        return find("name", name);
    }

    /** The first type (lowest id) with this root name. */
    public DeviceUrlType getUrlTypeByRootName(String rootName)
    {
        return find("rootname", rootName);
    }

    public DeviceUrlType getUrlTypeById(int id)
    {
        return find("urltypeid", new Integer(id));
    }

    /**
     * Registers a new URL type, or returns the one already registered under
     * the name. The root name defaults to the name; the default link text
     * (may be null) is stored for "en".
     */
    public synchronized DeviceUrlType registerUrlType(String name, int kind, String rootName,
                                                      String defaultLinkText, String builderClassName,
                                                      String description)
    {
        // The name is looked up first, so registering a known name returns the stored type and
        // ignores the other arguments.
        DeviceUrlType existing = getUrlTypeByName(name);
        if (existing != null) {
            return existing;
        }
        Connection connection = null;
        try {
            connection = DatabaseManager.getDefaultDatabase().getConnection("NodeUrlTypeManager.registerUrlType");
            PreparedStatement ps = connection.prepareStatement(
                "insert into device_url_types (name, kind, rootname, builderclass, description) values (?, ?, ?, ?, ?)");
            ps.setString(1, name);
            ps.setInt(2, kind);
            ps.setString(3, rootName == null ? name : rootName);
            ps.setString(4, builderClassName);
            ps.setString(5, description);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            myDebug.exception(e);
        } finally {
            DatabaseManager.getDefaultDatabase().releaseConnectionQuietly(connection);
        }
        // The insert does not set urltypeid, so the type is read back by name to get its id; the
        // result is null if the insert failed.
        DeviceUrlType type = getUrlTypeByName(name);
        if (type != null && defaultLinkText != null) {
            type.setUrlLinkDisplay("en", defaultLinkText);
        }
        return type;
    }

    /**
     * The merge keyed by (urltypeid, language) replaces any stored text for that type and
     * language; the type must already carry its database id.
     */
    void storeLinkDisplay(DeviceUrlType type, String language, String text)
    {
        Connection connection = null;
        try {
            connection = DatabaseManager.getDefaultDatabase().getConnection("NodeUrlTypeManager.storeLinkDisplay");
            PreparedStatement ps = connection.prepareStatement(
                "merge into device_url_type_display (urltypeid, language, linktext) key (urltypeid, language) values (?, ?, ?)");
            ps.setInt(1, type.getId());
            ps.setString(2, language);
            ps.setString(3, text);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException e) {
            myDebug.exception(e);
        } finally {
            DatabaseManager.getDefaultDatabase().releaseConnectionQuietly(connection);
        }
    }

    private DeviceUrlType find(String column, Object value)
    {
        // A null value returns null without a query.
        if (value == null) {
            return null;
        }
        Connection connection = null;
        DeviceUrlType type = null;
        try {
            connection = DatabaseManager.getDefaultDatabase().getConnection("NodeUrlTypeManager.find");
            // The column name is spliced into the SQL while the value is bound. Ordering by
            // urltypeid makes the first row the lowest id, which is why getUrlTypeByRootName
            // returns the lowest-id type when several share a root name.
            PreparedStatement ps = connection.prepareStatement(
                "select urltypeid, name, kind, rootname, builderclass from device_url_types where "
                + column + " = ? order by urltypeid");
            ps.setObject(1, value);
            ResultSet rs = ps.executeQuery();
            // Only the first matching row is used; any further rows are ignored.
            if (rs.next()) {
                type = new DeviceUrlType(rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getString(4), rs.getString(5));
            }
            rs.close();
            ps.close();
            // The link texts are read on the same connection, and only when a type was found.
            if (type != null) {
                ps = connection.prepareStatement(
                    "select language, linktext from device_url_type_display where urltypeid = ?");
                ps.setInt(1, type.getId());
                rs = ps.executeQuery();
                while (rs.next()) {
                    type.putLinkDisplay(rs.getString(1), rs.getString(2));
                }
                rs.close();
                ps.close();
            }
        } catch (SQLException e) {
            myDebug.exception(e);
        } finally {
            DatabaseManager.getDefaultDatabase().releaseConnectionQuietly(connection);
        }
        // Null when no row matched or when a query failed.
        return type;
    }
}
