/*
 * Holds one column value for SQL text that TableCopier builds by joining strings, either as a raw
 * SQL fragment to paste as is or as a Java value to be written as a literal.
 */
package seltevo.billing.server.util.db;

import seltevo.billing.common.TimeUtils;

import java.util.Calendar;
import java.util.Date;

public class ColumnValue
{
    private boolean isValue = false;
    private Object value;

    public ColumnValue(boolean isValue, Object value)
    {
        super();
        this.isValue = isValue;
        this.value = value;
    }


    /**
     * When isValue is false the value must be a String and is returned unchanged. Otherwise a
     * String is quoted with backslashes and single quotes doubled, so it's becomes 'it''s'. An
     * Integer is written bare, and a Date or Calendar is quoted through TimeUtils.formatSQLDate.
     * Any other type yields null.
     */
    public String getInsertString()
    {
        String result = null;
        if (!isValue)
            result = (String) value;
        else if (value instanceof String)
            result = new StringBuilder().append("'").append(((String) value).replace("\\", "\\\\").replace("'", "''")).append("'").toString();
        else if (value instanceof Integer)
            result = String.valueOf(((Integer)value).intValue());
        else if (value instanceof Date)
            result = new StringBuilder().append("'").append(TimeUtils.formatSQLDate((Date) value)).append("'").toString();
        else if (value instanceof Calendar)
            result = new StringBuilder().append("'").append(TimeUtils.formatSQLDate((Calendar) value)).append("'").toString();

        return result;
    }
}
