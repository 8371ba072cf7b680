/*
 * Tests the card-recognition frame in two ways. The first restores a showing frame's bounds in a
 * client run in its own JVM, then saves them after a drag. The second checks that Captor.main
 * averages the training images into one composite per character.
 */
package com.midara.client;

import static org.junit.jupiter.api.Assertions.*;

import boofcv.io.image.UtilImageIO;
import boofcv.struct.image.GrayU8;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class CaptorTest {

	@Test
	void aSavedShowingFrameCapturesItsAreaAndKeepsItsResizedBounds() throws Exception {
		Path home = Files.createTempDirectory("home");
		Path view = home.resolve(".DiableCompanion/View.csv");
		Files.createDirectories(view.getParent());
		// The header and one row of View.csv start the client with the frame showing at 300,200,
		// sized 200 by 150.
		Files.writeString(view, "CaptorShowing,CaptorX,CaptorY,CaptorWidth,CaptorHeight,Version\ntrue,300,200,200,150,0.60\n");
		assertTrue(CloseTest.run(home).contains("captor=300,200,200,150"), "the analysis says Done");
		String saved = Files.readString(view);
		String[] names = saved.lines().findFirst().get().split(",");
		// The limit -1 keeps trailing empty values, so the value indexes line up with the header
		// names.
		String[] values = saved.lines().skip(1).findFirst().get().split(",", -1);
		assertEquals("true", values[java.util.Arrays.asList(names).indexOf("CaptorShowing")]);
		// ClientRun drags the right edge 40 pixels, so the saved width is 200 + 40 = 240, while X
		// stays 300.
		assertEquals("240", values[java.util.Arrays.asList(names).indexOf("CaptorWidth")], "the dragged right edge");
		assertEquals("300", values[java.util.Arrays.asList(names).indexOf("CaptorX")]);
		assertTrue(Files.exists(view.resolveSibling("Test/G1.png")), "hiding it saves the analysis");
	}

	@Test
	void mainAveragesEachCharactersImagesIntoAComposite() throws Exception {
		Path training = Files.createTempDirectory("training");
		// Each row gives a character and its composite size: A is 4 by 4 and K is 2 by 2, so K.png
		// can be read at 1,1.
		Files.writeString(training.resolve("sizes.csv"), "A,4,4\nK,2,2\n");
		Files.createDirectories(training.resolve("set1"));
		Files.createDirectories(training.resolve("deck1"));
		image(training.resolve("deck1/A1.png"), 8, 8, 200);
		image(training.resolve("deck1/A2.png"), 8, 8, 100);
		image(training.resolve("deck1/K1.png"), 4, 4, 60);
		image(training.resolve("set1/A3.png"), 8, 8, 0);
		Captor.main(new String[] {training.toString()});
		GrayU8 ace = UtilImageIO.loadImage(training.resolve("A.png").toString(), GrayU8.class);
		assertEquals(4, ace.width);
		// A1 and A2 average to (200 + 100) / 2 = 150; if A3 at 0 were included, the average would
		// drop to 100.
		assertEquals(150, ace.get(1, 2), "folders named with an s are left out");
		assertEquals(60, UtilImageIO.loadImage(training.resolve("K.png").toString(), GrayU8.class).get(1, 1));
	}

	/**
	 * Writes a gray PNG of the given size with every pixel set to the same value.
	 */
	private static void image(Path file, int width, int height, int gray) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
		for (int x = 0; x < width; x++) {
			for (int y = 0; y < height; y++) {
				image.getRaster().setSample(x, y, 0, gray);
			}
		}
		ImageIO.write(image, "png", file.toFile());
	}
}
