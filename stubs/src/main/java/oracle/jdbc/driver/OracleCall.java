/*
 * Part of the stand-in for Oracle's JDBC driver (see OracleDriver): a callable statement that runs
 * Oracle's call forms on PostgreSQL and gives back what Oracle's driver gives:
 *   {? = call F(..)}                as  select F(..)
 *   {call P(..)}                    as  call P(..), its OUT arguments bound to NULL
 *   begin open ? for SELECT ..; end; as  the SELECT, whose rows are the cursor at parameter 1.
 * An OUT parameter registered as OracleTypes.CURSOR reads back, through getObject or getCursor, as
 * a ResultSet of the cursor's rows, readable after the statement is closed (the call runs in a
 * transaction of its own when the connection is in auto-commit); like a forward-only ref cursor, it
 * answers false to next() once past its last row. A call gives no result set and
 * counts one update, as a PL/SQL call does in Oracle.
 */
package oracle.jdbc.driver;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import oracle.jdbc.OracleTypes;

final class OracleCall implements InvocationHandler
{
    private static final Pattern CALL = Pattern.compile("\\s*\\{\\s*(\\?\\s*=\\s*)?call\\s+(.*?)\\s*}\\s*",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern OPEN = Pattern.compile("\\s*begin\\s+open\\s+\\?\\s+for\\s+(.*?);\\s*end;\\s*",
        Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final Connection connection;
    private final CallableStatement statement;
    private final int shift; // how many '?' of the Oracle call precede the first one of the PostgreSQL statement
    private final boolean open;
    private final Map<Integer, Integer> outTypes = new TreeMap<Integer, Integer>();
    private final Map<Integer, Object> outValues = new HashMap<Integer, Object>();

    private OracleCall(Connection connection, String sql, int shift, boolean open) throws SQLException
    {
        this.connection = connection;
        this.statement = connection.prepareCall(sql);
        this.shift = shift;
        this.open = open;
    }

    static Object prepare(Connection connection, String sql) throws SQLException
    {
        Matcher call = CALL.matcher(sql), open = OPEN.matcher(sql);
        OracleCall c;
        if (call.matches())
        {
            boolean function = call.group(1) != null;
            c = new OracleCall(connection, (function ? "select " : "call ") + call.group(2), function ? 1 : 0, false);
        }
        else if (open.matches())
        {
            c = new OracleCall(connection, open.group(1), 1, true);
        }
        else
        {
            return connection.prepareCall(sql);
        }
        return Proxy.newProxyInstance(OracleCall.class.getClassLoader(), new Class<?>[] { OracleCallableStatement.class }, c);
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        switch (method.getName())
        {
            case "registerOutParameter":
                outTypes.put((Integer) args[0], (Integer) args[1]);
                return null;
            case "execute":
                run();
                return false;
            case "executeUpdate":
                run();
                return 1;
            case "getUpdateCount":
                return 1;
            case "getObject":
            case "getCursor":
                return outValues.get(args[0]);
            case "toString":
                return "OracleCallableStatement(" + statement + ")";
        }
        if (method.getName().startsWith("set") && args != null && args.length > 1 && args[0] instanceof Integer)
        {
            args = args.clone();
            args[0] = (Integer) args[0] - shift;
            if ((Integer) args[0] < 1)
            {
                return null;
            }
        }
        return OracleDriver.invoke(method, statement, args);
    }

    private void run() throws SQLException
    {
        for (int index : outTypes.keySet())
        {
            if (index > shift)
            {
                statement.setNull(index - shift, Types.OTHER);
            }
        }
        boolean ownTransaction = !open && outTypes.containsValue(OracleTypes.CURSOR) && connection.getAutoCommit();
        if (ownTransaction)
        {
            connection.setAutoCommit(false);
        }
        try
        {
            outValues.clear();
            if (statement.execute())
            {
                ResultSet rs = statement.getResultSet();
                if (open)
                {
                    outValues.put(1, rows(rs));
                }
                else if (rs.next())
                {
                    int column = 1;
                    for (Map.Entry<Integer, Integer> out : outTypes.entrySet())
                    {
                        outValues.put(out.getKey(), out.getValue() == OracleTypes.CURSOR
                            ? fetch(rs.getString(column++)) : rs.getObject(column++));
                    }
                }
                rs.close();
            }
            if (ownTransaction)
            {
                connection.commit();
            }
        }
        finally
        {
            if (ownTransaction)
            {
                connection.setAutoCommit(true);
            }
        }
    }

    private ResultSet fetch(String cursor) throws SQLException
    {
        try (Statement st = connection.createStatement())
        {
            return rows(st.executeQuery("fetch all from \"" + cursor.replace("\"", "\"\"") + "\""));
        }
    }

    private static ResultSet rows(ResultSet rs) throws SQLException
    {
        CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
        rows.populate(rs);
        return (ResultSet) Proxy.newProxyInstance(OracleCall.class.getClassLoader(), new Class<?>[] { ResultSet.class },
            (proxy, method, args) -> method.getName().equals("next") && (rows.size() == 0 || rows.isAfterLast())
                ? false : OracleDriver.invoke(method, rows, args));
    }
}
