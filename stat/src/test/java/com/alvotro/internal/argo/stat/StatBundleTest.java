/*
 * Starts the stat bundle's Activator in a fresh Felix framework and reads IArgoStat answers while
 * the tests write the product files under /var. Each file is deleted after every test, so each
 * case starts with neither file present.
 */
package com.alvotro.internal.argo.stat;

import static org.junit.jupiter.api.Assertions.*;

import com.alvotro.argo.stat.IArgoStat;
import com.alvotro.argo.stat.IArgoStat.Key;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;

/**
 * IArgoStat as the stat bundle registers it in a real Felix framework, on files the tests write under /var.
 */
class StatBundleTest {

	static final Path AVATAR = Path.of("/var/avatar/conf/av/conf");
	static final Path STRATUS = Path.of("/var/sarch/conf/node/conf");

	Felix felix;
	BundleContext context;
	Activator activator = new Activator();

	@BeforeEach
	void start() throws Exception {
		felix = new Felix(Map.of(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString()));
		felix.start();
		context = felix.getBundleContext();
		activator.start(context);
	}

	@AfterEach
	void stop() throws Exception {
		felix.stop();
		// Deleted here so that a file from one test cannot change the answers in the next.
		Files.deleteIfExists(AVATAR);
		Files.deleteIfExists(STRATUS);
	}

	String get(Key key) {
		return context.getService(context.getServiceReference(IArgoStat.class)).get(key);
	}

	static void write(Path file, String text) throws Exception {
		Files.createDirectories(file.getParent());
		Files.writeString(file, text);
	}

	@Test
	void productNamePrefersAvatarOverStratus() throws Exception {
		// With neither file the name is null; the stratus file alone gives STRATUS, and the avatar
		// file takes precedence once both exist.
		assertNull(get(Key.PRODUCT_NAME));
		write(STRATUS, "");
		assertEquals("STRATUS", get(Key.PRODUCT_NAME));
		write(AVATAR, "");
		assertEquals("AVATAR", get(Key.PRODUCT_NAME));
	}

	@Test
	void productObjectIdComesFromTheHostsFile() throws Exception {
		assertNull(get(Key.PRODUCT_OBJID));
		write(AVATAR, "NAME=a\n");
		assertNull(get(Key.PRODUCT_OBJID));
		write(AVATAR, "NAME=a\nOBJID=4711\n");
		assertEquals("4711", get(Key.PRODUCT_OBJID));
		// Counts this process's open file descriptors through /proc before and after a lookup;
		// equal counts show the avatar file was closed.
		int open = new File("/proc/self/fd").list().length;
		get(Key.PRODUCT_OBJID);
		assertEquals(open, new File("/proc/self/fd").list().length, "the file is closed after the lookup");
		Files.delete(AVATAR);
		write(STRATUS, "");
		// With only the stratus file present, the object id is "0" whatever the file holds.
		assertEquals("0", get(Key.PRODUCT_OBJID));
	}

	@Test
	void stopWithdrawsTheService() throws Exception {
		activator.stop(context);
		assertNull(context.getServiceReference(IArgoStat.class));
	}
}
