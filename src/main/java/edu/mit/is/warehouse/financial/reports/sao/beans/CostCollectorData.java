/*
 * Maps a database object type with one string attribute onto Java through the SQLData interface.
 * The driver calls readSQL to record the type name and read empName from the stream, and calls
 * writeSQL to send empName back; both calls log to standard error.
 */
package edu.mit.is.warehouse.financial.reports.sao.beans;

import java.io.Serializable;
import java.sql.SQLData;
import java.sql.SQLException;
import java.sql.SQLInput;
import java.sql.SQLOutput;

public final class CostCollectorData implements Serializable, SQLData 
{

     /**
      * The fallback separator applies only when the system property is absent; toString ends each
      * field line with this value.
      */
     private final String LINE_SEPARATOR = System.getProperty("line.separator", "\r\n\r\n");

     private String sqlTypeName;
     private String empName;

     public final String getSQLTypeName() throws SQLException //for the SQLData interface
     {

          return(sqlTypeName);

     }
     
     public final void setSQLTypeName(String type) throws SQLException //for the SQLData interface
     {

          sqlTypeName = type;

     }

     public final String getEmpName()
     {

          return(empName);

     }

     /**
      * Reads only the first attribute of the type as a string, so that attribute must be the name.
      */
     public final void readSQL(SQLInput stream, String type) throws SQLException //for the SQLData interface
     {

          System.err.println("readSQL(" + stream + ", " + type + " called!");

          sqlTypeName = type;

          empName = stream.readString();

          System.err.println("readSQL(): this.empName = " + empName);

     }

     /**
      * Writes the single attribute in the same position that readSQL reads it from.
      */
     public final void writeSQL(SQLOutput stream) throws SQLException //for the SQLData interface
     {

          System.err.println("writeSQL(" + stream + " called!");

          stream.writeString(empName);

     }

     public final String toString()
     {
          // The capacity of 101 only sets the starting size; the buffer grows as needed.
          StringBuffer sb = new StringBuffer(101);

          sb.append("this.sqlTypeName = ").append(sqlTypeName).append(LINE_SEPARATOR);
          sb.append("this.empName = ").append(empName).append(LINE_SEPARATOR);

          return(sb.toString());
     }

}
