/*
 * Serves the role lookup of the published user-context service for whichever Shiro subject is
 * bound to the calling thread.
 */
package com.alvotro.internal.argo.user;

import com.alvotro.argo.datamodel.ModelRoleObject;
import com.alvotro.argo.subject.ArgoSubject;
import com.alvotro.argo.user.IUserContext;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.annotation.RequiresAuthentication;

public class UserContextImpl implements IUserContext {
	
	@RequiresAuthentication
	public ModelRoleObject getCurrentRole() throws Exception {
		// Throws ClassCastException unless that subject is an ArgoSubject.
		ArgoSubject currentUser = (ArgoSubject) SecurityUtils.getSubject();
		return currentUser.getCurrentRole();
	}
}
