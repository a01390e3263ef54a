/*
 * Stand-in for oracle.jdbc.OracleTypes of Oracle's JDBC driver, which no served package has.
 * Only the member that the project uses: CURSOR, with Oracle's value.
 */
package oracle.jdbc;

public class OracleTypes
{
    public static final int CURSOR = -10;
}
