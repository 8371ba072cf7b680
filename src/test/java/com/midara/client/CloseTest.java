/*
 * Runs the client end to end through ClientRun, in a separate JVM with a fresh home folder, and
 * checks what it leaves behind. The cases are resources refreshed from a signed-in server,
 * start-up when the log path is a plain file, and a view saved on close that the next start
 * restores.
 */
package com.midara.client;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import standin.AnalysisServer;

class CloseTest {

	/** Runs the client through ClientRun in a JVM of its own with the given home folder. */
	static String run(Path home, String... args) throws Exception {
		// The child process uses this JVM's java binary and class path, with user.home pointed at
		// the test folder so its files stay there.
		String[] command = {System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-cp",
				System.getProperty("java.class.path"), ClientRun.class.getName()};
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.command().addAll(java.util.Arrays.asList(args));
		Path output = home.resolve("output.txt");
		// Standard error joins standard output in output.txt, which becomes the assertion message
		// when the exit code is not 0.
		builder.directory(home.toFile()).redirectErrorStream(true).redirectOutput(output.toFile());
		Process process = builder.start();
		// After 90 s the process is killed; the second waitFor then returns a nonzero exit code
		// and the test fails.
		if (!process.waitFor(90, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
		assertEquals(0, process.waitFor(), Files.readString(output));
		return Files.readString(output);
	}

	@Test
	void aSignInAtStartRefreshesNewerResourcesFromTheServer() throws Exception {
		Path home = Files.createTempDirectory("home");
		Path served = Files.createTempDirectory("served");
		Files.writeString(served.resolve("Providers.csv"), "Provider\nStudio A\nStudio B\nStudio C\n");
		// The timestamp is a minute ahead, so the served copy counts as newer than the one the
		// client already has.
		Files.setLastModifiedTime(served.resolve("Providers.csv"), FileTime.fromMillis(System.currentTimeMillis() + 60000));
		int port;
		// Binding port 0 and then closing the socket picks a free port for the server.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		try (AnalysisServer server = new AnalysisServer(port, served)) {
			// Hosts.csv in the home folder, which is also the child's working folder, points the
			// REMOTE source at the local server.
			Files.writeString(home.resolve("Hosts.csv"), "Source,Address,SignUp\nREMOTE,localhost:" + port + ",\n");
			run(home, "signin");
		}
		Path resources = home.resolve(".DiableCompanion");
		assertTrue(Files.readString(resources.resolve("Providers.csv")).contains("Studio C"));
		for (String file : new String[] {"Params.csv", "ParamsKeys.csv", "Casinos.csv", "Tables.csv"}) {
			assertTrue(Files.exists(resources.resolve(file)), "files the server does not send come from the jar: " + file);
		}
	}

	@Test
	void startsWhenTheLogFileCannotBeOpened() throws Exception {
		Path home = Files.createTempDirectory("home");
		Files.createDirectories(home.resolve(".DiableCompanion"));
		Files.writeString(home.resolve(".DiableCompanion/log"), "not a folder");
		assertTrue(run(home).contains("view="));
	}

	@Test
	void closingSavesTheViewThatTheNextStartRestores() throws Exception {
		Path home = Files.createTempDirectory("home");
		assertTrue(run(home, "change").contains("view="), "the first start shows the defaults");
		String view = Files.readString(home.resolve(".DiableCompanion/View.csv"));
		assertTrue(view.contains("Suited 1") && view.contains("player@example.com"), view);
		// The view= values are x, y, table, bankroll, turns to miss, email, widget showing, widget
		// x and widget y, as the first run set them.
		assertTrue(run(home).contains("view=100,120,Suited 1,500,2,player@example.com,true,30,40"));
	}
}
