package com.alvotro.argo.subject;

import com.alvotro.argo.datamodel.ModelRoleObject;
import com.alvotro.internal.argo.user.Activator;
import com.alvotro.internal.argo.user.ArgoSubjectDecorator;

import java.net.InetSocketAddress;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.shiro.subject.Subject;

/**
 * The Subject (Apache Shiro) implementation for authentication and authorization tasks.
 * The Subject essentially represents the current authenticated user interacting with JACOWW Server.
 * 
 */
public class ArgoSubject extends ArgoSubjectDecorator {
	
	private InetSocketAddress address;
	/**
	 * Cached user id; stays null until a lookup finds a row.
	 */
	private String id;
	
	/**
	 * Instantiates a new argo subject.
	 *
	 * @param delegate the subject wrapper
	 * @param address the address of the client
	 */
	public ArgoSubject(Subject delegate, InetSocketAddress address) {
		super(delegate);
		this.address = address;		
	}
	
	/**
	 * Gets the address.
	 *
	 * @return the address
	 */
	public InetSocketAddress getAddress() {
		return address;
	}
	
	/**
	 * Gets the user id.
	 * @return the user id.
	 * @throws Exception 
	 */
	public String getUserId() throws Exception {
        // Only a successful lookup fills the cache, so a missing user is queried again on every
        // call.
        if (id == null) {
        	String sql = "SELECT obj FROM _objs WHERE otype='U' AND name=?;";
        	PreparedStatement stmt = null;
        	// Throws when no DataSource is set, unlike getAllRoles and getCurrentRole, which
        	// return null in that case.
        	Connection dbConnection = getDBConnection();
			
        	try {
        		// Get Id
        		stmt = dbConnection.prepareStatement(sql);
        		// The principal must be a String; any other type throws ClassCastException, which
        		// is not wrapped.
        		stmt.setString(1, (String) getPrincipal());
        		
        		ResultSet rset = stmt.executeQuery();

        		// Assume only single row is returned
        		if (rset.next()) {
        			id = rset.getString(1);
        		}
        		else {
        			throw new Exception("Id for " + getPrincipal() + " not found");
        		}
			} catch (SQLException ex) {
				throw new Exception("Failed to get Role", ex);
			}
        	finally {
        		// Closing the statement also closes its ResultSet under JDBC, so the result set
        		// needs no separate close.
        		releaseDBConnection(dbConnection, stmt);
        	}
        }		
		return id;
	}
	
	/**
	 * Gets all the parent roles all the way to the root
	 *
	 * @return Map of Role IDs to Role Names or null
	 * @throws Exception 
	 */
	public Map<String, ModelRoleObject> getAllRoles() throws Exception {
		
		// Get DataSource for DBMS access
		if (Activator.getDataSource() == null) {
			return null;
		}
	
		// Keyed by role id; if a row repeats an id, the later row replaces the earlier one.
		Map<String, ModelRoleObject> roles = new HashMap<String, ModelRoleObject>();
		
		// Use the getRoles function which recursively collects all the roles
		// and starts off with the base object id of the user
		String sql = " SELECT obj, name from getRoles((SELECT obj FROM _objs WHERE otype='U' AND name=?))";
		PreparedStatement stmt = null;
		Connection dbConnection = getDBConnection();
		
		try {
			// Get All Roles
			stmt = dbConnection.prepareStatement(sql);
			stmt.setString(1, (String) getPrincipal());

			ResultSet rset = stmt.executeQuery();

			// Loop to prepare a Map 
			if (rset.next()) {
				// do-while because the first row was already consumed by the next() test above.
				do {
					roles.put(rset.getString(1), new ModelRoleObject(rset.getString(1), rset.getString(2)));
				} while (rset.next());
			}
			else {
				// An empty result is an error, so a returned map always has at least one entry.
				throw new Exception("Role for object " + getPrincipal() + " not found");
			}
		} catch (SQLException ex) {
			throw new Exception("Failed to get Role", ex);
		} finally {
			releaseDBConnection(dbConnection, stmt);
		}
		
		return roles;
	}
	
	/**
	 * Gets the current role.
	 *
	 * @return underlying role or null
	 * @throws Exception 
	 */
	public ModelRoleObject getCurrentRole() throws Exception {
		
		// Get DataSource for DBMS access
		if (Activator.getDataSource() == null) {
			return null;
		}
		
		// First try to get the current role, if that is not available, we use the next best role down the heirarchy
		String sql = 	"SELECT _objs.obj, _objs.name " +
						"FROM _objs, _obj_attr " +
						"WHERE _objs.deleted = 0 AND _objs.otype = 'R' " +
							"AND (_obj_attr.obj = (SELECT obj FROM _objs WHERE otype='U' AND name=?) " +
								"\tAND _obj_attr.attr = 'DEFAULT_ROLE') " +
							"AND CAST(_objs.obj as text) = CAST(_obj_attr.val as text) " +
						"UNION ALL " +
						"SELECT obj, name from getRoles((SELECT obj FROM _objs WHERE otype='U' AND name=?))";
		PreparedStatement stmt = null;
		Connection dbConnection = getDBConnection();

		try {
			// Get Primary Role
			stmt = dbConnection.prepareStatement(sql);
			// Both placeholders take the same principal: the first for the DEFAULT_ROLE branch,
			// the second for the getRoles fallback listed after it.
			stmt.setString(1, (String) getPrincipal());
			stmt.setString(2, (String) getPrincipal());

			ResultSet rset = stmt.executeQuery();
			// Only the first row is used
			if (rset.next()) {
				// Only the first row is read; the rest of the UNION ALL is ignored.
				return new ModelRoleObject(rset.getString(1), rset.getString(2));
			}
			else {
				throw new Exception("Role for object " + getPrincipal() + " not found");				
			}
		} catch (SQLException ex) {
			throw new Exception("Failed to get Role", ex);
		} finally {
			releaseDBConnection(dbConnection, stmt);
		}
	}
	
	/**
	 * Each call opens a new connection; the caller must hand it to releaseDBConnection in a
	 * finally block.
	 */
	private Connection getDBConnection() throws Exception {
		// Read once, as the DataSource may unregister between two reads
		DataSource dataSource = Activator.getDataSource();
		if (dataSource == null) {
			throw new Exception("DataSource is not set");
		}
		
		return dataSource.getConnection();
	}

	/**
	 * Either argument may be null. Close failures are swallowed so cleanup never hides the
	 * exception already being thrown.
	 */
	private void releaseDBConnection(Connection conn, Statement stmt) {
		if (stmt != null) {
			try {
				stmt.close();
			} catch (SQLException e) { /* ignored */}
		}
		if (conn != null) {
			try {
				conn.close();
			} catch (SQLException e) { /* ignored */}
		}
	}
}
