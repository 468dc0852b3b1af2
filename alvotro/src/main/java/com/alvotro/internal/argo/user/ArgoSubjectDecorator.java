/*
 * Implements Shiro's Subject by forwarding each call, with the same arguments, to one wrapped
 * delegate and returning its result or letting its exception propagate. No method adds behaviour
 * of its own, so a subclass such as ArgoSubject can add lookups while still being handed anywhere
 * a Subject is expected. All authentication, session and permission state stays in the delegate.
 */
package com.alvotro.internal.argo.user;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.AuthenticationToken;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.Permission;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.ExecutionException;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;

/**
 * Decorator for Apache Shiro Subject.
 * 
 */
public class ArgoSubjectDecorator implements Subject {

	/**
	 * Package-private and not final, so code in this package can swap the delegate; every method
	 * reads it at call time.
	 */
	Subject subject;
	
	/**
	 * The delegate is not checked, so a null one only shows up as a NullPointerException on the
	 * first forwarded call.
	 */
	protected ArgoSubjectDecorator(Subject delegate) {
		this.subject = delegate;
	}
	
	/**
	 * The wrapper is built by the delegate, so it is the delegate, not this decorator, that gets
	 * bound to the thread running the callable.
	 */
	@Override
	public <V> Callable<V> associateWith(Callable<V> callable) {
		return subject.associateWith(callable);
	}

	@Override
	public Runnable associateWith(Runnable runnable) {
		return subject.associateWith(runnable);
	}

	@Override
	public void checkPermission(String permission)
			throws AuthorizationException {
		subject.checkPermission(permission);
	}

	@Override
	public void checkPermission(Permission permission)
			throws AuthorizationException {
		subject.checkPermission(permission);
	}

	@Override
	public void checkPermissions(String... permissions)
			throws AuthorizationException {
		subject.checkPermissions(permissions);
	}

	@Override
	public void checkPermissions(Collection<Permission> permissions)
			throws AuthorizationException {
		subject.checkPermissions(permissions);
	}

	@Override
	public void checkRole(String role) throws AuthorizationException {
		subject.checkRole(role);
	}

	@Override
	public void checkRoles(Collection<String> roles)
			throws AuthorizationException {
		subject.checkRoles(roles);
	}

	@Override
	public void checkRoles(String... roles) throws AuthorizationException {
		subject.checkRoles(roles);
	}

	/**
	 * Likewise runs the callable with the delegate, not this decorator, bound to the thread.
	 */
	@Override
	public <V> V execute(Callable<V> callable) throws ExecutionException {
		return subject.execute(callable);
	}

	@Override
	public void execute(Runnable runnable) {
		subject.execute(runnable);
	}

	@Override
	public PrincipalCollection getPreviousPrincipals() {
		return subject.getPreviousPrincipals();
	}

	/**
	 * ArgoSubject casts this value to String for its database lookups, so there the delegate's
	 * primary principal must be a String.
	 */
	@Override
	public Object getPrincipal() {
		return subject.getPrincipal();
	}

	@Override
	public PrincipalCollection getPrincipals() {
		return subject.getPrincipals();
	}

	@Override
	public Session getSession() {
		return subject.getSession();
	}

	@Override
	public Session getSession(boolean create) {
		return subject.getSession(create);
	}

	@Override
	public boolean hasAllRoles(Collection<String> roleIdentifiers) {
		return subject.hasAllRoles(roleIdentifiers);
	}

	@Override
	public boolean hasRole(String roleIdentifier) {
		return subject.hasRole(roleIdentifier);
	}

	@Override
	public boolean[] hasRoles(List<String> roleIdentifiers) {
		return subject.hasRoles(roleIdentifiers);
	}

	@Override
	public boolean isAuthenticated() {
		return subject.isAuthenticated();
	}

	@Override
	public boolean isPermitted(String permission) {
		return subject.isPermitted(permission);
	}

	@Override
	public boolean isPermitted(Permission permission) {
		return subject.isPermitted(permission);
	}

	@Override
	public boolean[] isPermitted(String... permissions) {
		return subject.isPermitted(permissions);
	}

	@Override
	public boolean[] isPermitted(List<Permission> permissions) {
		return subject.isPermitted(permissions);
	}

	@Override
	public boolean isPermittedAll(String... permissions) {
		return subject.isPermittedAll(permissions);
	}

	@Override
	public boolean isPermittedAll(Collection<Permission> permissions) {
		return subject.isPermittedAll(permissions);
	}

	@Override
	public boolean isRemembered() {
		return subject.isRemembered();
	}

	@Override
	public boolean isRunAs() {
		return subject.isRunAs();
	}

	/**
	 * Login and logout change the delegate's principals and authenticated state, which every later
	 * forwarded call then reports.
	 */
	@Override
	public void login(AuthenticationToken token)
			throws AuthenticationException {
		subject.login(token);
	}

	@Override
	public void logout() {
		subject.logout();
	}

	@Override
	public PrincipalCollection releaseRunAs() {
		return subject.releaseRunAs();
	}

	/**
	 * While a run-as identity is active, getPrincipal returns that identity until releaseRunAs
	 * pops it.
	 */
	@Override
	public void runAs(PrincipalCollection principals)
			throws NullPointerException, IllegalStateException {
		subject.runAs(principals);
	}

}
