package com.vallevex.innorulesj.export;

import com.vallevex.innorulesj.exceptions.RuleRuntimeException;

import java.io.IOException;
import java.io.OutputStream;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Exports all the rules in a database to the given output stream. This
 * assumes that the database schema has been already created for rules.
 */

public interface RuleExporter {

  /**
   * Do the conversion from rules in the database to the another format.
   * 
   * @param conn
   *                a connection to the database which contains source rules.
   * @param out
   *                the stream to which the rule export will be written.
   * @throws RuleRuntimeException
   */
  public void export(Connection conn, OutputStream out) throws SQLException, IOException, RuleRuntimeException;

}
