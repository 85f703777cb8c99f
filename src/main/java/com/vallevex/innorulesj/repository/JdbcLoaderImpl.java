/*
 * Supplies JDBC connections from a DataSource that is looked up through JNDI. initialize must run
 * first to find the DataSource from the configured properties. After that, getConnection hands out
 * connections and releaseConnection rolls each one back and closes it.
 */
package com.vallevex.innorulesj.repository;

import com.vallevex.innorulesj.exceptions.DBException;
import com.vallevex.innorulesj.exceptions.RuleRuntimeException;
import com.vallevex.innorulesj.repository.jdbc.JDBCLoader;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

public class JdbcLoaderImpl extends JDBCLoader implements Loader {

    private javax.sql.DataSource ds;
    
    public JdbcLoaderImpl() {
        super(null);
    }
    
    /**
     * Reads the initial context factory, provider URL and data source name through getProperty.
     * Only dsname is required; the other two go into the JNDI environment only when set. A
     * NamingException is rethrown as a RuntimeException with the same message.
     */
    public void initialize() throws RuntimeException {
        String factory = getProperty(Context.INITIAL_CONTEXT_FACTORY);
        String url = getProperty(Context.PROVIDER_URL);
        String dsname = getProperty("dsname");
        
        if (dsname == null)
            throw new RuntimeException("'dsname' provider is not specified.");
        
        Hashtable env = new Hashtable();
        if (factory != null) 
            env.put(Context.INITIAL_CONTEXT_FACTORY, factory);

        if (url != null) 
            env.put(Context.PROVIDER_URL, url);
        
        try {
            InitialContext ctx = new InitialContext(env);
            try {
                ds = (javax.sql.DataSource)ctx.lookup(dsname);
            } finally {
                // The context is closed in finally, whether or not the lookup succeeds.
                ctx.close();
            }
        } catch (NamingException e) {
            throw new RuntimeException(e.getMessage(), e);
        }        
    }

    public void uninitialize() {
        super.uninitialize();
    }
    
    public DataSource getDataSource() {
        return ds;
    }
    
    /**
     * Returns the string representation of this class.
     * @return the string representation of this class.
     */
    public String toString() {
        StringBuilder buff = new StringBuilder();
        buff.append("DataSource: ").append(ds.toString());
        return buff.toString();
    }
    
    /**
     * Any SQLException from the DataSource is wrapped in a DBException that keeps the original as
     * its cause.
     */
    public Connection getConnection() throws RuleRuntimeException {
        try {
            return ds.getConnection();
        } catch (SQLException e) {
            throw new DBException("Error while getting a database connection: "
                + e.getMessage(), e);
        }
    }
    
    /**
     * Rolls back before closing, so uncommitted work is discarded rather than left to the driver.
     * Each step swallows its own SQLException, so close still runs when rollback fails.
     */
    public void releaseConnection(Connection conn) {
        try {
            conn.rollback();
        } catch (SQLException e) {
        }
        
        try {
            conn.close();
        } catch (SQLException e) {
        }
    }

}
