/*
 * Stand-in for oracle.jdbc.driver.OracleCallableStatement of Oracle's JDBC driver, which no
 * served package has public. The callable statements of the stand-in OracleDriver implement it.
 */
package oracle.jdbc.driver;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public interface OracleCallableStatement extends CallableStatement
{
    /** The rows of the cursor registered as OracleTypes.CURSOR at this parameter index. */
    ResultSet getCursor(int parameterIndex) throws SQLException;
}
