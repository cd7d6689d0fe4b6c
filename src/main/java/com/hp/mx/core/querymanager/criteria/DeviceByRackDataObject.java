package com.hp.mx.core.querymanager.criteria;

/**
 * Builds the where clause that picks the devContainerAndRole rows of the
 * devices in a rack or in an enclosure. The clause is literal SQL (callers
 * build their statements as text), so string values are quoted with their
 * quotes doubled.
 */
public class DeviceByRackDataObject
{
    /**
     * Appends the condition for the rack or enclosure to sql. The container is
     * matched by its device key, or by its name when it has no key.
     * conditionsBefore: how many conditions the where clause already has (more
     * than 0 puts "and" before this one). includeContainer: also pick the row of
     * the rack or enclosure itself. An object of another type matches no row.
     */
    public static void buildSQLQuery(StringBuffer sql, RackEnclosureObject container, int conditionsBefore, boolean includeContainer)
    {
        if (conditionsBefore > 0) {
            sql.append(" and ");
        }
        // A null type becomes -1, which matches neither constant, so it falls through to the
        // branch that matches no row.
        int type = container.getType() == null ? -1 : container.getType().intValue();
        String keyColumn;
        String nameColumn;
        if (type == RackEnclosureObject.RACK_TYPE) {
            keyColumn = "RackDeviceKey";
            nameColumn = "RackName";
        } else if (type == RackEnclosureObject.ENCLOSURE_TYPE) {
            keyColumn = "EnclosureDeviceKey";
            nameColumn = "EnclosureName";
        } else {
            // (1=0) keeps the clause well formed after an added "and" while matching nothing.
            sql.append("(1=0)");
            return;
        }
        Integer key = container.getDeviceKey();
        // A key of 0 or less counts as no key, so the name is matched instead.
        boolean byKey = key != null && key.intValue() > 0;
        sql.append("(");
        if (byKey) {
            sql.append(keyColumn).append("=").append(key.intValue());
        } else {
            // A null name is written as NULL, and under SQL rules name=NULL is never true, so no
            // row matches.
            sql.append(nameColumn).append("=").append(quote(container.getName()));
        }
        // An enclosure is also narrowed by its rack: by rack key when it is above 0, else by rack
        // name. With neither, an enclosure of that name in any rack matches.
        if (type == RackEnclosureObject.ENCLOSURE_TYPE) {
            Integer rackKey = container.getRackDeviceKey();
            if (rackKey != null && rackKey.intValue() > 0) {
                sql.append(" and RackDeviceKey=").append(rackKey.intValue());
            } else if (container.getRackName() != null) {
                sql.append(" and RackName=").append(quote(container.getRackName()));
            }
        }
        // The container's own row can be picked only by key. When the match is by name, it is left
        // out even if asked for. Inside the parentheses, "or" binds looser than "and", so this
        // alternative ignores the rack condition.
        if (includeContainer && byKey) {
            sql.append(" or DeviceKey=").append(key.intValue());
        }
        sql.append(")");
    }

    /**
     * Doubles each single quote and wraps the value, e.g. O'Neil becomes 'O''Neil'.
     */
    private static String quote(String value)
    {
        if (value == null) {
            return "NULL";
        }
        StringBuffer quoted = new StringBuffer(value.length() + 2);
        quoted.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\'') {
                quoted.append('\'');
            }
            quoted.append(c);
        }
        quoted.append('\'');
        return quoted.toString();
    }
}
