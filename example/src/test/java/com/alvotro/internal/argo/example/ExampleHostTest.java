/*
 * Runs ExampleHost.main for alice against a private argo_example schema holding root 1, ops 2 and
 * alice 10, captures what it prints and compares the whole output.
 */
package com.alvotro.internal.argo.example;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.postgresql.ds.PGSimpleDataSource;

/**
 * Both bundle jars as the framework loads them, through the example host, against PostgreSQL at
 * argo.db.url in a schema of the test's own.
 */
class ExampleHostTest {

	@Test
	void printsTheUsersRolesAndTheStatKeys() throws Exception {
		String url = System.getProperty("argo.db.url", "jdbc:postgresql://localhost:5432/test?user=postgres");
		PGSimpleDataSource db = new PGSimpleDataSource();
		db.setUrl(url);
		try (Connection c = db.getConnection(); Statement s = c.createStatement()) {
			s.execute("DROP SCHEMA IF EXISTS argo_example CASCADE; CREATE SCHEMA argo_example; SET search_path TO argo_example;"
					+ Files.readString(Path.of("alvotro/src/main/sql/schema.sql"))
					+ "INSERT INTO _objs VALUES (1, 'R', 'root', 0, NULL), (2, 'R', 'ops', 0, 1), (10, 'U', 'alice', 0, 2);"
					+ "INSERT INTO _obj_attr VALUES (10, 'DEFAULT_ROLE', '1');");
		}
		// Points the host's DataSource at the test schema, for example "...?user=postgres" becomes
		// "...?user=postgres&currentSchema=argo_example".
		System.setProperty("argo.db.url", url + (url.contains("?") ? "&" : "?") + "currentSchema=argo_example");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			ExampleHost.main(new String[] { "alice" });
		} finally {
			System.setOut(stdout);
		}
		// Alice defaults to root and walks up from ops to root; both stat values are null because
		// the test creates neither product file.
		assertEquals("current role: 1 root\nuser id: 10\nrole: 1 root\nrole: 2 ops\nPRODUCT_NAME: null\nPRODUCT_OBJID: null\n",
				out.toString());
	}
}
