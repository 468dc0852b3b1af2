package com.alvotro.argo.user;

import com.alvotro.argo.datamodel.ModelRoleObject;

/**
 * The user context service: answers for the user bound to the calling thread.
 * 
 */
public interface IUserContext {

	/**
	 * Gets the current role of the user bound to the calling thread.
	 *
	 * @return the current role, or null when no DataSource is set
	 * @throws Exception when the role cannot be found
	 */
	ModelRoleObject getCurrentRole() throws Exception;
}
