/*
 * Starts Felix, installs and starts the user and stat bundle jars, and registers a PostgreSQL
 * DataSource named local_db. It then logs the named user in through Shiro, wraps that subject in
 * the bundle's ArgoSubject and binds it to the thread. Last, it prints the current role, user id,
 * all roles and every stat key. Bundle classes are reached only by reflection, and a failure
 * inside a bundle method exits with status 1.
 */
package com.alvotro.internal.argo.example;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Map;

import javax.sql.DataSource;

import org.apache.felix.framework.Felix;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.SimpleAccountRealm;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * A stand-in for the server that loads the bundles, which is not part of this project: it starts
 * Felix, installs both bundle jars, hands the user bundle a PostgreSQL DataSource, logs a user in
 * through Shiro, binds its ArgoSubject to the thread and prints what the bundles answer.
 * 
 */
public class ExampleHost {

	/** The Shiro packages that the user bundle imports from the host. */
	private static final String SHIRO_PACKAGES = "org.apache.shiro;org.apache.shiro.authc;org.apache.shiro.authz;"
			+ "org.apache.shiro.authz.annotation;org.apache.shiro.session;org.apache.shiro.subject;version=2.2.1";

	/**
	 * Prints the current role, id and roles of the user named by the first argument, and the stat keys.
	 *
	 * @param args the user name
	 * @throws Exception when the framework or a bundle fails
	 */
	public static void main(String[] args) throws Exception {
		// Exactly one argument, the user name, is required; anything else exits with status 2.
		if (args.length != 1) {
			System.err.println("usage: ExampleHost <user>");
			System.exit(2);
		}
		// The extra system packages let the bundle use the host's Shiro classes, so the
		// constructor lookup with Subject.class and the cast to Subject below match.
		Felix felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString(),
				Constants.FRAMEWORK_SYSTEMPACKAGES_EXTRA, SHIRO_PACKAGES));
		felix.start();
		BundleContext context = felix.getBundleContext();
		// The jar paths are relative, so this must run from the project's root directory.
		Bundle user = context.installBundle(new File("alvotro/target/alvotro-1.0.0.jar").toURI().toString());
		Bundle stat = context.installBundle(new File("stat/target/stat-1.0.0.jar").toURI().toString());
		user.start();
		stat.start();

		PGSimpleDataSource db = new PGSimpleDataSource();
		db.setUrl(System.getProperty("argo.db.url", "jdbc:postgresql://localhost:5432/test?user=postgres"));
		// Registered after the bundles start, so it needs the local_db name to be taken.
		context.registerService(DataSource.class, db, new Hashtable<>(Map.of("osgi.jndi.service.name", "local_db")));

		SimpleAccountRealm realm = new SimpleAccountRealm();
		// The account gets an empty password and the token below sends the same one, so login
		// succeeds for any name.
		realm.addAccount(args[0], "");
		Subject subject = new Subject.Builder(new DefaultSecurityManager(realm)).buildSubject();
		subject.login(new UsernamePasswordToken(args[0], ""));
		Object argoSubject = user.loadClass("com.alvotro.argo.subject.ArgoSubject")
				.getConstructor(Subject.class, InetSocketAddress.class)
				.newInstance(subject, new InetSocketAddress("127.0.0.1", 0));
		ThreadContext.bind((Subject) argoSubject);

		int status = 0;
		try {
			Object role = call(context.getService(context.getServiceReference("com.alvotro.argo.user.IUserContext")),
					"getCurrentRole");
			System.out.println("current role: " + call(role, "getId") + " " + call(role, "getName"));
			System.out.println("user id: " + call(argoSubject, "getUserId"));
			// Each value is a role object from the bundle, so its id and name are also read
			// through call().
			for (Object each : ((Map<?, ?>) call(argoSubject, "getAllRoles")).values()) {
				System.out.println("role: " + call(each, "getId") + " " + call(each, "getName"));
			}
			Object argoStat = context.getService(context.getServiceReference("com.alvotro.argo.stat.IArgoStat"));
			Class<?> key = stat.loadClass("com.alvotro.argo.stat.IArgoStat$Key");
			for (Object each : key.getEnumConstants()) {
				System.out.println(each + ": " + argoStat.getClass().getMethod("get", key).invoke(argoStat, each));
			}
		} catch (InvocationTargetException e) {
			System.err.println(e.getCause().getMessage());
			status = 1;
		} finally {
			// Runs on both paths; waitForStop(0) waits with no time limit, so the framework is
			// fully down before main returns or exits.
			ThreadContext.remove();
			felix.stop();
			felix.waitForStop(0);
		}
		// Exits only on failure, so a caller such as a test gets a normal return on success.
		if (status != 0) {
			System.exit(status);
		}
	}

	/**
	 * Calls a method without arguments on an object of a class that a bundle loaded.
	 */
	private static Object call(Object target, String method) throws Exception {
		// Looks up a public no-argument method on the object's runtime class, because the bundle's
		// types are not on the host's compile classpath.
		return target.getClass().getMethod(method).invoke(target);
	}
}
