package com.midara.client;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class CloseTest {

	/** Runs the client through ClientRun in a JVM of its own with the given home folder. */
	static String run(Path home, String... args) throws Exception {
		String[] command = {System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home, "-cp",
				System.getProperty("java.class.path"), ClientRun.class.getName()};
		ProcessBuilder builder = new ProcessBuilder(command);
		builder.command().addAll(java.util.Arrays.asList(args));
		builder.directory(home.toFile()).redirectErrorStream(true);
		Process process = builder.start();
		String output = new String(process.getInputStream().readAllBytes());
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue(), output);
		return output;
	}

	@Test
	void closingSavesTheViewThatTheNextStartRestores() throws Exception {
		Path home = Files.createTempDirectory("home");
		assertTrue(run(home, "change").contains("view="), "the first start shows the defaults");
		String view = Files.readString(home.resolve(".DiableCompanion/View.csv"));
		assertTrue(view.contains("Suited 1") && view.contains("player@example.com"), view);
		assertTrue(run(home).contains("view=100,120,Suited 1,500,2,player@example.com,true,30,40"));
	}
}
