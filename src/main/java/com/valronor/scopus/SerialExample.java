package com.valronor.scopus;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import jp.ac.tokushima_u.db.logistics.ExtRDB;
import jp.ac.tokushima_u.db.logistics.ExtRDBCluster;
import jp.ac.tokushima_u.db.utlf.UTLFId;

/**
 * Example of the Serial library: creates its three tables anew in a PostgreSQL database, stores the serial
 * ISSN 1234-5678 from the UTLF repository folder (system property utlf.repository), and prints the rows.
 * Arguments: [JDBC URL [user [password]]], by default jdbc:postgresql://localhost:5432/databook as postgres.
 */
public class SerialExample
{
  /**
   * The serial stored and printed by main; its content path carries the ISSN named in the class
   * comment.
   */
  public static final UTLFId EXAMPLE_ID = new UTLFId("content=serial/ISSN=1234-5678", "api.elsevier.com");

  public static void main(String[] args) throws SQLException
  {
    String url = args.length>0 ? args[0] : "jdbc:postgresql://localhost:5432/databook";
    // The user defaults to postgres and the password to null; the connection closes when printing
    // ends, even after an exception.
    try (ExtRDB db = new ExtRDB(url, args.length>1 ? args[1] : "postgres", args.length>2 ? args[2] : null)) {
      // The tables are created before the update writes to them.
      Serial.extrdbCreateTable(new ExtRDBCluster<ExtRDB>(db), true);
      Serial.extrdbUpdate(EXAMPLE_ID, 0L);
      // Flushed before the tables are read back below.
      Serial.extrdbFlush();
      for (String table : new String[] {"scopus_serial_xml", "scopus_serial", "scopus_serial_area"})
        print(db, table);
    }
  }

  /**
   * Prints each row of the table as column=value pairs (long values cut to 40 characters).
   */
  static void print(ExtRDB db, String table) throws SQLException
  {
    System.out.println(table+":");
    try (Statement st = db.getConnection().createStatement();
         ResultSet rs = st.executeQuery("SELECT * FROM "+table+" ORDER BY 1, age")) {
      ResultSetMetaData md = rs.getMetaData();
      while (rs.next()) {
        StringBuilder sb = new StringBuilder(" ");
        for (int i = 1; i<=md.getColumnCount(); i++) {
          String v = rs.getString(i);
          // A 100-character value prints as its first 40 characters with whitespace runs folded,
          // then "... (100 chars)"; SQL NULL prints as null.
          if (v!=null && v.length()>40)
            v = v.substring(0, 40).replaceAll("\\s+", " ")+"... ("+v.length()+" chars)";
          sb.append(' ').append(md.getColumnName(i)).append('=').append(v);
        }
        System.out.println(sb);
      }
    }
  }
}
