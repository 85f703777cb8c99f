/*
 * Connects over JDBC with fixed settings and exports the rules to a fixed file, passing 2000000 as
 * the size estimate.
 */
package com.vallevex.innorulesj.export.xml;

import java.sql.Connection;
import java.sql.DriverManager;

public class Test {
	public static void main(String[] args) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@db.example:30621:ORCL","USERNAME","PASSWORD");
		XMLExporter exporter = new XMLExporter();
		exporter.export(conn, "D:\\work\\config\\rule.xml", 2000000);		
	}
}
