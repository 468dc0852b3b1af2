/*
 * Runs the user bundle's Activator in a fresh Felix framework for each test and checks three
 * things: the IUserContext service it publishes, the DataSource it keeps, and the roles and ids
 * that an ArgoSubject bound to the thread resolves from the database. A one-time setup loads the
 * schema and a small role tree and builds a single Shiro security manager. Each test then starts
 * Felix, may register the DataSource, starts the Activator and logs a user in. After each test
 * Felix is stopped and the thread is unbound.
 */
package com.alvotro.internal.argo.user;

import static org.junit.jupiter.api.Assertions.*;

import com.alvotro.argo.datamodel.ModelRoleObject;
import com.alvotro.argo.subject.ArgoSubject;
import com.alvotro.argo.user.IUserContext;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.apache.felix.framework.Felix;
import org.apache.shiro.authc.UsernamePasswordToken;
import org.apache.shiro.config.Ini;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.realm.text.IniRealm;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.util.ThreadContext;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * The user bundle's jobs through its Activator in a real Felix framework, against PostgreSQL at the
 * system property argo.db.url, in a schema of the tests' own.
 */
class UserBundleTest {

	/**
	 * The same object is handed to the bundle as its DataSource, so after setup the bundle's
	 * connections read the argo_test rows loaded below.
	 */
	static PGSimpleDataSource db = new PGSimpleDataSource();
	static DefaultSecurityManager shiro;

	Felix felix;
	BundleContext context;
	Activator activator = new Activator();

	@BeforeAll
	static void loadSchema() throws Exception {
		db.setUrl(System.getProperty("argo.db.url", "jdbc:postgresql://localhost:5432/test?user=postgres"));
		try (Connection c = db.getConnection(); Statement s = c.createStatement()) {
			// Builds the tree the tests walk: admin 2 sits under root 1, and gone 3 and ops 4 sit
			// under admin; alice and carol hang under ops and bob under gone. Alice's default role
			// is 1 and bob's is 3, the only row with 1 in the fourth column.
			s.execute("DROP SCHEMA IF EXISTS argo_test CASCADE; CREATE SCHEMA argo_test; SET search_path TO argo_test;"
					+ Files.readString(Path.of("src/main/sql/schema.sql"))
					+ "INSERT INTO _objs VALUES (1, 'R', 'root', 0, NULL), (2, 'R', 'admin', 0, 1), (3, 'R', 'gone', 1, 2),"
					+ " (4, 'R', 'ops', 0, 2), (10, 'U', 'alice', 0, 4), (11, 'U', 'bob', 0, 3), (12, 'U', 'carol', 0, 4);"
					+ "INSERT INTO _obj_attr VALUES (10, 'DEFAULT_ROLE', '1'), (11, 'DEFAULT_ROLE', '3');");
		}
		// Set after the script because the script's SET search_path lasts only for that one closed
		// connection.
		db.setCurrentSchema("argo_test");
		Ini ini = new Ini();
		// Every user's password is pw, so login() works for all of them; nobody exists in this
		// realm but has no database row.
		ini.load("[users]\nalice = pw, staff\nbob = pw\ncarol = pw\nnobody = pw\n[roles]\nstaff = doc:read");
		shiro = new DefaultSecurityManager(new IniRealm(ini));
	}

	@BeforeEach
	void startFramework() throws Exception {
		// A new temporary storage directory for each test keeps bundle state from carrying over.
		felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
		felix.start();
		context = felix.getBundleContext();
	}

	@AfterEach
	void stopFramework() throws Exception {
		felix.stop();
		// Without this, the subject that login() bound would still answer for the next test on
		// this thread.
		ThreadContext.remove();
	}

	void start(boolean withDataSource) throws Exception {
		if (withDataSource) {
			// Registered with no properties before the Activator starts; the tests show that such
			// a DataSource is taken at start but ignored if it is registered later.
			context.registerService(DataSource.class, db, null);
		}
		activator.start(context);
	}

	static ArgoSubject login(String user) {
		ArgoSubject subject = new ArgoSubject(new Subject.Builder(shiro).buildSubject(), new InetSocketAddress("localhost", 0));
		subject.login(new UsernamePasswordToken(user, "pw"));
		ThreadContext.bind(subject);
		return subject;
	}

	String currentRole() throws Exception {
		ModelRoleObject role = context.getService(context.getServiceReference(IUserContext.class)).getCurrentRole();
		// Yields "id name", for example "1 root", or null when the service returns no role.
		return role == null ? null : role.getId() + " " + role.getName();
	}

	@Test
	void startPublishesTheUserContextAndStopWithdrawsIt() throws Exception {
		start(true);
		ServiceReference<IUserContext> ref = context.getServiceReference(IUserContext.class);
		assertEquals("*", ref.getProperty("service.exported.interfaces"));
		assertEquals("ecf.generic.ws.server", ref.getProperty("service.exported.configs"));
		assertSame(db, Activator.getDataSource());
		activator.stop(context);
		assertNull(context.getServiceReference(IUserContext.class));
	}

	@Test
	void onlyALocalDbDataSourceRegisteredAfterStartIsTaken() throws Exception {
		start(false);
		// This registration has no local_db name, so the running Activator ignores it; only the
		// local_db one is taken, and unregistering that one clears it again.
		context.registerService(DataSource.class, db, null);
		assertNull(Activator.getDataSource());
		ServiceRegistration<?> local = context.registerService(DataSource.class, db,
				new Hashtable<>(Map.of("osgi.jndi.service.name", "local_db")));
		assertSame(db, Activator.getDataSource());
		local.unregister();
		assertNull(Activator.getDataSource());
	}

	@Test
	void aLocalDbDataSourceFoundAtStartIsDroppedWhenItUnregisters() throws Exception {
		ServiceRegistration<?> local = context.registerService(DataSource.class, db,
				new Hashtable<>(Map.of("osgi.jndi.service.name", "local_db")));
		start(false);
		assertSame(db, Activator.getDataSource());
		local.unregister();
		assertNull(Activator.getDataSource());
	}

	@Test
	void currentRoleIsTheLiveDefaultRoleElseTheNearestRole() throws Exception {
		start(true);
		login("alice");
		// Alice's live default role 1 is used as is. Bob's default role 3 is the flagged row, so
		// he gets admin 2, the role above it. Carol has no default role and gets ops 4, the role
		// directly above her.
		assertEquals("1 root", currentRole());
		login("bob");
		assertEquals("2 admin", currentRole());
		login("carol");
		assertEquals("4 ops", currentRole());
	}

	@Test
	void allRolesReachTheRootAndUserIdIsTheObjectId() throws Exception {
		start(true);
		ArgoSubject subject = login("alice");
		Map<String, ModelRoleObject> roles = subject.getAllRoles();
		// Walking up from alice gives ops 4, then admin 2, then root 1.
		assertEquals(Set.of("4", "2", "1"), roles.keySet());
		assertEquals("admin", roles.get("2").getName());
		assertEquals("10", subject.getUserId());
	}

	@Test
	void anUnknownUserFails() throws Exception {
		start(true);
		ArgoSubject subject = login("nobody");
		// The user nobody authenticates through Shiro but has no row in _objs, so all three
		// lookups throw.
		assertEquals("Role for object nobody not found", assertThrows(Exception.class, this::currentRole).getMessage());
		assertEquals("Role for object nobody not found", assertThrows(Exception.class, subject::getAllRoles).getMessage());
		assertEquals("Id for nobody not found", assertThrows(Exception.class, subject::getUserId).getMessage());
	}

	@Test
	void withoutDataSourceTheRoleIsNullAndTheIdFails() throws Exception {
		start(false);
		ArgoSubject subject = login("alice");
		assertNull(currentRole());
		assertEquals("DataSource is not set", assertThrows(Exception.class, subject::getUserId).getMessage());
	}

	@Test
	void shiroCallsReachTheWrappedSubject() {
		ArgoSubject subject = login("alice");
		// Needs no Activator: these checks go to the wrapped Shiro subject, whose staff role
		// grants doc:read and nothing else.
		assertTrue(subject.isAuthenticated() && subject.hasRole("staff") && subject.isPermitted("doc:read"));
		assertFalse(subject.isPermitted("doc:write"));
		subject.logout();
		assertFalse(subject.isAuthenticated());
	}
}
