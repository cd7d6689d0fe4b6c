/*
 * Stores and reads users in the mxusers table over JDBC, taking a connection from the default
 * database for each query or insert and releasing it in a finally block. Lookups and listings go
 * through select, which turns each row into an MxUser with toUser; both add methods go through
 * insert. insert binds the fields in the order of COLUMNS and toUser reads them back by the same
 * positions, so that list, the INSERT placeholders and both methods must change together. SQL
 * failures are logged and rethrown as MxDuplicateUserException or MxObjectPersistenceException.
 */
package com.hp.mx.core.subjects.usermanager;

import com.hp.mx.core.objectmodel.MxInvalidObjectNameException;
import com.hp.mx.core.objectmodel.MxObjectID;
import com.hp.mx.core.objectmodel.MxObjectPersistenceException;
import com.hp.mx.core.subjects.MxSubjectPrivilege;
import com.hp.mx.database.DatabaseManager;
import com.hp.mx.exceptions.MxException;
import com.hp.mx.utilities.DebugOutput;
import com.hp.mx.utilities.DebugSubsystem;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The user store: users in the database table mxusers (config/database/10-users.sql), looked up
 * by the name in their MxObjectID.
 */
public class MxUserClient
{
    private static final DebugSubsystem DEBUG = DebugOutput.getDebugSubsystem("users", "user store");

    /**
     * Nineteen columns in a fixed order. insert appends authsource as a twentieth, which select
     * never reads back.
     */
    private static final String COLUMNS = "name, description, privilege, fullname, telephone, email,"
        + " pager_databit, pager_stopbit, pager_paritybit, pager_phone, pager_pin, pager_msglength,"
        + " pager_baudrate, ip_inclusion, ip_exclusion, createdby, createdtime, modifiedby, modifiedtime";

    /**
     * An insert failing with this SQLSTATE is reported as MxDuplicateUserException; any other SQL
     * failure becomes MxObjectPersistenceException.
     */
    private static final String DUPLICATE_KEY_STATE = "23505";

    /**
     * The stored user whose name the ID holds; MxUndefinedUserException when there is none.
     */
    public MxUser getUser(MxObjectID userID) throws MxException
    {
        String name = String.valueOf(userID.getObjectName());
        // The name is bound as a parameter, so it is never spliced into the SQL text. Only the
        // first matching row is used.
        List users = select("SELECT " + COLUMNS + " FROM mxusers WHERE name = ?", name);
        if (users.isEmpty()) {
            throw new MxUndefinedUserException("No such user: " + name);
        }
        return (MxUser) users.get(0);
    }

    /**
     * Every stored user, by name. The flag keeps the callers' form (false: the users visible to
     * the caller); every stored user is visible here, so it changes nothing.
     */
    public List getUsers(boolean includeHidden) throws MxException
    {
        return select("SELECT " + COLUMNS + " FROM mxusers ORDER BY name", null);
    }

    /**
     * Stores a new user, its created and modified times set to now; MxDuplicateUserException when
     * the name is taken.
     */
    public void addUser(MxUser user) throws MxException
    {
        insert(user, null);
    }

    /**
     * As addUser(MxUser), with the user named by authSourceUserID (which must exist) kept as the
     * new user's auth source.
     */
    public void addUser(MxUser user, MxObjectID authSourceUserID) throws MxException
    {
        // Looks up the source first, so a missing source user throws MxUndefinedUserException
        // before anything is stored. The stored name of the source, not the ID, is written as
        // authsource.
        MxUser source = getUser(authSourceUserID);
        insert(user, source.getName().toString());
    }

    private void insert(MxUser user, String authSource) throws MxException
    {
        // The times are written into the caller's MxUser before the insert runs, so they stay set
        // even when the insert fails.
        long now = System.currentTimeMillis();
        user.setCreatedTime(now);
        user.setModifiedTime(now);
        MxPagerInfo pager = user.getPagerInfo();
        Connection connection = null;
        try {
            connection = DatabaseManager.getDefaultDatabase().getConnection("MxUserClient.addUser");
            PreparedStatement statement = connection.prepareStatement("INSERT INTO mxusers ("
                + COLUMNS + ", authsource) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
            statement.setString(1, user.getName().toString());
            statement.setString(2, user.getDescription());
            statement.setInt(3, user.getPrivilege().getPrivilegeCode());
            statement.setString(4, user.getFullName());
            statement.setString(5, user.getTelephoneNumber());
            statement.setString(6, user.getEmailAddress());
            // With no pager every pager column gets null, which is how toUser later tells that the
            // user has none.
            statement.setString(7, pager == null ? null : pager.getDataBit());
            statement.setString(8, pager == null ? null : pager.getStopBit());
            statement.setString(9, pager == null ? null : pager.getParityBit());
            statement.setString(10, pager == null ? null : pager.getPhoneNumber());
            statement.setString(11, pager == null ? null : pager.getPinNumber());
            statement.setString(12, pager == null ? null : pager.getMsgLength());
            statement.setString(13, pager == null ? null : pager.getBaudRate());
            statement.setString(14, user.getIPLoginInclusionRanges());
            statement.setString(15, user.getIPLoginExclusionRanges());
            statement.setString(16, user.getCreatedBy());
            statement.setLong(17, user.getCreatedTime());
            statement.setString(18, user.getModifiedBy());
            statement.setLong(19, user.getModifiedTime());
            // Null when the user was added without an auth source.
            statement.setString(20, authSource);
            statement.executeUpdate();
            statement.close();
            DEBUG.log(1, "stored user " + user.getName());
        } catch (SQLException e) {
            DEBUG.exception(e);
            if (DUPLICATE_KEY_STATE.equals(e.getSQLState())) {
                throw new MxDuplicateUserException("User " + user.getName() + " already exists");
            }
            throw new MxObjectPersistenceException("Cannot store user " + user.getName() + ": " + e.getMessage());
        } finally {
            DatabaseManager.getDefaultDatabase().releaseConnectionQuietly(connection);
        }
    }

    /**
     * Runs one query and maps every row. A non-null name is bound to the single placeholder; a
     * null name binds nothing, as for the listing query, which has no placeholder. An empty result
     * gives an empty list, never null.
     */
    private List select(String sql, String name) throws MxException
    {
        List users = new ArrayList();
        Connection connection = null;
        try {
            connection = DatabaseManager.getDefaultDatabase().getConnection("MxUserClient.select");
            PreparedStatement statement = connection.prepareStatement(sql);
            if (name != null) {
                statement.setString(1, name);
            }
            ResultSet rs = statement.executeQuery();
            while (rs.next()) {
                users.add(toUser(rs));
            }
            rs.close();
            statement.close();
        } catch (SQLException e) {
            DEBUG.exception(e);
            // Only SQLException is caught here; an invalid stored name from toUser reaches the
            // caller unchanged.
            throw new MxObjectPersistenceException("Cannot read users: " + e.getMessage());
        } finally {
            DatabaseManager.getDefaultDatabase().releaseConnectionQuietly(connection);
        }
        return users;
    }

    private MxUser toUser(ResultSet rs) throws SQLException, MxInvalidObjectNameException
    {
        // Columns are read by position in COLUMNS order. A privilege code with no match gives null
        // from getByCode, which the MxUser constructor turns into limited rights. A row whose name
        // fails MxUserName's checks throws.
        MxUser user = new MxUser(new MxUserName(rs.getString(1)), rs.getString(2),
                                 MxSubjectPrivilege.getByCode(rs.getInt(3)));
        user.setFullName(rs.getString(4));
        user.setTelephoneNumber(rs.getString(5));
        user.setEmailAddress(rs.getString(6));
        // pager_databit alone decides whether a pager exists; the other six pager columns are read
        // only when it is not null.
        if (rs.getString(7) != null) {
            MxPagerInfo pager = new MxPagerInfo();
            pager.setDataBit(rs.getString(7));
            pager.setStopBit(rs.getString(8));
            pager.setParityBit(rs.getString(9));
            pager.setPhoneNumber(rs.getString(10));
            pager.setPinNumber(rs.getString(11));
            pager.setMsgLength(rs.getString(12));
            pager.setBaudRate(rs.getString(13));
            user.setPagerInfo(pager);
        }
        // SQL NULL text columns come back as null and are kept as null, replacing MxUser's
        // empty-string defaults.
        user.setIPLoginInclusionRanges(rs.getString(14));
        user.setIPLoginExclusionRanges(rs.getString(15));
        user.setCreatedBy(rs.getString(16));
        // getLong returns 0 for SQL NULL, matching MxUser's unset time.
        user.setCreatedTime(rs.getLong(17));
        user.setModifiedBy(rs.getString(18));
        user.setModifiedTime(rs.getLong(19));
        return user;
    }
}
