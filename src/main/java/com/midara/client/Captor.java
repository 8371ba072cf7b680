/*
 * Shows a transparent, always-on-top window whose only visible part is a thin magenta frame that
 * can be resized by dragging its edges, and reads glyph shapes from the screen area inside that
 * frame. Making the window visible starts a thread that captures the window's bounds and runs
 * analyse. analyse turns the green band and a grayscale copy into bright-region maps at two radii,
 * groups each map's edge pixels into connected sets, and makes each set a Symbol. A Symbol is kept
 * only if its size and surroundings pass; kept symbols are then merged with touching neighbours
 * and traced as closed outlines. Images built along the way collect in two static parallel lists,
 * which hiding the window empties: glyph crops are shown in a dialog for the user to name, and
 * named glyphs, like the other images, are written as PNG files. main separately averages labelled
 * training images per character into fixed-size composites.
 */
package com.midara.client;

import boofcv.core.image.ConvertImage;
import boofcv.io.image.ConvertBufferedImage;
import boofcv.io.image.UtilImageIO;
import boofcv.struct.image.GrayF64;
import boofcv.struct.image.GrayU8;
import boofcv.struct.image.InterleavedF32;
import boofcv.struct.image.Planar;

import com.midara.analysis.Service;
import com.midara.util.DoubleMath;
import com.midara.util.Logger;

import georegression.struct.point.Point2D_F64;
import georegression.struct.point.Point2D_I32;
import georegression.struct.shapes.Rectangle2D_I32;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JWindow;
import javax.swing.border.LineBorder;

import res.Resources;

/**
 * The window is only the frame ring set by the resize listener, so presses on the ring start a
 * resize while the hole inside passes events to the windows beneath.
 */
public class Captor extends JWindow {

	/**
	 * Screen position of the previous press or drag event; each drag event resizes by the step
	 * since this point and then moves it forward.
	 */
	private int mouseX, mouseY;
	/**
	 * Cursor type constant chosen when the pointer entered the frame; mouseDragged reads it to
	 * decide which edges move.
	 */
	private int cursor;
	/**
	 * Set between press and release so mouseExited does not reset the cursor, and with it the
	 * resize mode, when a fast drag leaves the thin frame.
	 */
	private boolean dragging;

	/**
	 * A new thread is made on each show and interrupted on hide.
	 */
	private Thread watchThread;


	private Robot robot;
	private static Random random = new Random();
	/**
	 * Latest capture, written by analyse on the watch thread and read on hide to cut the original
	 * pixels around each glyph.
	 */
	private BufferedImage screenshot;


	/**
	 * Minimum extent: a Symbol whose width and height (max minus min coordinate) are both below
	 * this is rejected.
	 */
	private static final int NARROW = 7;

	/**
	 * Results of Symbol.overlaps; filter merges OVERLAP pairs in place and adds CLOSE pairs as
	 * extra symbols.
	 */
	private static final int APART = 0 , CLOSE = 1 , OVERLAP = 2;

	/**
	 * The eight neighbour offsets in cyclic order, with y growing downward: 0 down-right, 1 right,
	 * 2 up-right, 3 up, 4 up-left, 5 left, 6 down-left, 7 down. Adjacent indices are adjacent
	 * directions and i + 4 (mod 8) is the opposite direction, which the outline walk uses to point
	 * back at the pixel it came from.
	 */
	private static final int[][] NEIGHBOURS = {{ 1, 1} , { 1, 0} , { 1, -1} , {0, -1} , {-1, -1} , {-1, 0} , {-1,  1} , {0,  1}};

	/**
	 * Comparisons with 1e-10 slack, used by the centre test, trim's slope test and the
	 * intersection and reorient helpers.
	 */
	private static final DoubleMath doubleMathExact = new DoubleMath.Exact(1e-10);
	private static final DoubleMath doubleMathApprox = new DoubleMath.Approx(0.05);

	/**
	 * If Robot cannot be created, the error is logged and the window is left unconfigured and
	 * hidden.
	 */
	public Captor() {

		try {
			robot = new Robot();
		} catch (Exception e) {
			Logger.get().error(e);
			return;
		}

		ViewProvider view = ViewProvider.get();

		// A stored height of zero means no saved geometry, so a 200 by 200 frame is centred on
		// screen.
		if (view.captorHeight() == 0) {
			setSize(new Dimension(200, 200));
			setLocationRelativeTo(null);
		} else {
			setBounds(view.captorX() , view.captorY() , view.captorWidth() , view.captorHeight());
		}

		setAlwaysOnTop(true);

		// A fully transparent background plus the shape set below leaves only the magenta border
		// visible.
		setBackground(new Color(0, 0, 0, 0));
		getRootPane().setBorder(new LineBorder(Color.MAGENTA, 2));

		addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(ComponentEvent e) {

				Rectangle bounds = getBounds();

				// The shape is the whole window minus an inner rectangle at (2, 2) of size width −
				// 5 by height − 5. That leaves a ring 2 pixels thick on the top and left and 3 on
				// the bottom and right; for width 200 the hole spans x 2 to 196, so x 197 to 199
				// stays frame. The ring depends on the size, which is why it is rebuilt on every
				// resize.
				Area shape = new Area(new Rectangle(0 , 0 , bounds.width , bounds.height));

				shape.subtract(new Area(new Rectangle(2 , 2 , bounds.width - 5 , bounds.height - 5)));

				setShape(shape);
			}
		});

		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseEntered(MouseEvent e) {

				// Sorts the entry point into one of nine zones using the same 2-pixel (top, left)
				// and 3-pixel (bottom, right) margins as the ring. Entering a 200 by 200 window at
				// (1, 100) fails x > 2, passes y > 2 and 103 < 200, and gives W_RESIZE_CURSOR. The
				// zone is set only on entry, since mouseMoved is empty, so sliding along the frame
				// keeps the first cursor.
				if (e.getX() > 2) {
					if (e.getX() + 3 < getWidth()) {
						if (e.getY() > 2) {
							if (e.getY() + 3 < getHeight()) {
								cursor = Cursor.DEFAULT_CURSOR;
							} else {
								cursor = Cursor.S_RESIZE_CURSOR;
							}
						} else {
							cursor = Cursor.N_RESIZE_CURSOR;
						}
					} else if (e.getY() > 2) {
						if (e.getY() + 3 < getHeight()) {
							cursor = Cursor.E_RESIZE_CURSOR;
						} else {
							cursor = Cursor.SE_RESIZE_CURSOR;
						}
					} else {
						cursor = Cursor.NE_RESIZE_CURSOR;
					}
				} else if (e.getY() > 2) {
					if (e.getY() + 3 < getHeight()) {
						cursor = Cursor.W_RESIZE_CURSOR;
					} else {
						cursor = Cursor.SW_RESIZE_CURSOR;
					}
				} else {
					cursor = Cursor.NW_RESIZE_CURSOR;
				}

				setCursor(Cursor.getPredefinedCursor(cursor));
			}

			@Override
			public void mouseExited(MouseEvent e) {

				if (!dragging) {
					cursor = Cursor.DEFAULT_CURSOR;
					setCursor(Cursor.getDefaultCursor());
				}
			}

			@Override
			public void mousePressed(MouseEvent e) {

				// Anchor for the first drag step, in screen coordinates because the window moves
				// under the pointer while dragging.
				mouseX = e.getXOnScreen();
				mouseY = e.getYOnScreen();

				dragging = true;
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				dragging = false;
				cursor = Cursor.DEFAULT_CURSOR;
				setCursor(Cursor.getDefaultCursor());
			}
		});

		addMouseMotionListener(new MouseMotionListener() {

			@Override
			public void mouseDragged(MouseEvent e) {

				// A corner cursor sets two of the four flags and an edge cursor one; the default
				// cursor sets none, so the drag changes nothing. Moving the north or west edge
				// shifts the origin by the opposite of the size change, keeping the far edge
				// still. Dragging the top edge up 10 pixels gives dh = 10 and dy = −10, so the
				// window moves up 10 and grows 10.
				int dx = 0 , dy = 0 , dw = 0 , dh = 0;

				boolean north = cursor == Cursor.NW_RESIZE_CURSOR || cursor == Cursor.N_RESIZE_CURSOR || cursor == Cursor.NE_RESIZE_CURSOR;
				boolean south = cursor == Cursor.SE_RESIZE_CURSOR || cursor == Cursor.S_RESIZE_CURSOR || cursor == Cursor.SW_RESIZE_CURSOR;
				boolean east = cursor == Cursor.NE_RESIZE_CURSOR || cursor == Cursor.E_RESIZE_CURSOR || cursor == Cursor.SE_RESIZE_CURSOR;
				boolean west = cursor == Cursor.SW_RESIZE_CURSOR || cursor == Cursor.W_RESIZE_CURSOR || cursor == Cursor.NW_RESIZE_CURSOR;

				if (north) {
					dh = mouseY - e.getYOnScreen();
					dy = -dh;
				}

				if (south) {
					dh = e.getYOnScreen() - mouseY;
				}

				if (east) {
					dw = e.getXOnScreen() - mouseX;
				}

				if (west) {
					dw = mouseX - e.getXOnScreen();
					dx = -dw;
				}

				// Resetting the anchor makes the next event measure only its own step, not the
				// total since the press.
				mouseX = e.getXOnScreen();
				mouseY = e.getYOnScreen();

				setLocation(getX() + dx, getY() + dy);
				setSize(getWidth() + dw, getHeight() + dh);
			}

			@Override
			public void mouseMoved(MouseEvent e) {}
		});

		// Goes through the overridden setVisible, so a saved showing state also starts the watch
		// thread.
		if (view.captorShowing()) {
			setVisible(true);
		}
	}

	/**
	 * Parallel static lists: entry i of the names labels image i. analyse and Symbol.setTopology
	 * append to them on the watch thread, and hiding the window empties them. Names beginning with
	 * Glyph carry the glyph's box as x0,y0,x1,y1; all other images are saved under their own name.
	 */
	private static List<BufferedImage> images = new ArrayList<>();
	private static List<String> imageNames = new ArrayList<>();
	private NumberFormat format = new DecimalFormat("0.000");

	@Override
	public void setVisible(boolean visible) {

		// A call that matches the current state returns here, so showing twice never starts a
		// second watch thread.
		if (visible == isVisible()) return;

		super.setVisible(visible);

		if (visible) {
			// Captures the window's current bounds and analyses them until interrupted. analyse
			// sets its own interrupt flag when done, and Thread.interrupted() both reads and
			// clears that flag, so each show runs at most one full analysis.
			watchThread = new Thread(() -> {
				// This sets the JVM-wide default handler, not only this thread's, so uncaught
				// exceptions in any thread without its own handler are logged.
				Thread.setDefaultUncaughtExceptionHandler((t,e)-> Logger.get().error(e));
				while (!Thread.interrupted()) {
					analyse(robot.createScreenCapture(getBounds()));
				}
			});
			watchThread.start();
		} else {
			// Stops the capture loop, then turns the collected images into files and a naming
			// dialog.
			watchThread.interrupt();
			// TODO - Cycle through all glyphs, get user to assign a name to each
			//   once done, save out images to Resources, and generate combined images
			// XXX TEST ONLY
			List<BufferedImage> glyphs = new ArrayList<>();
			List<BufferedImage> origGlyphs = new ArrayList<>();
			List<Image> scaledGlyphs = new ArrayList<>();
			// Waits for an analysis under way, so its images are never half added.
			synchronized (images) {
				for (int i = 0; i < images.size(); i++) {
					BufferedImage image = images.get(i);
					String filename = imageNames.get(i);
					if (filename.startsWith("Glyph")) {
						// Parses the four comma-separated box values after the Glyph prefix: x0, y0,
						// x1, y1, with x1 and y1 inclusive.
						String[] segments = imageNames.get(i).substring(5).split(",");
						int[] coords = new int[4];
						for (int j = 0; j < 4; j++) {
							coords[j] = Integer.parseInt(segments[j]);
						}
						// Widens the box by one pixel on each side where the capture allows; the max
						// corner gets 2 because it is inclusive. A box with x 10 to 20 (11 pixels)
						// becomes 9 to 22, a crop 13 wide starting at 9.
						if (coords[0] > 0) coords[0]--;
						if (coords[1] > 0) coords[1]--;
						if (coords[2] + 1 < screenshot.getWidth()) coords[2] += 2;
						if (coords[3] + 1 < screenshot.getHeight()) coords[3] += 2;
						origGlyphs.add(
								screenshot.getSubimage(coords[0], coords[1], coords[2] - coords[0], coords[3] - coords[1]));
						glyphs.add(image);
						// Eight-times enlargement for the dialog's large preview, shown next to the
						// original-size crop.
						scaledGlyphs.add(
								image.getScaledInstance(image.getWidth() * 8, image.getHeight() * 8,
										BufferedImage.SCALE_DEFAULT));
					} else {
						saveAsPng(image, filename);
					}
				}
				imageNames.clear();
				images.clear();
			}
			// With no glyph there is nothing to name.
			if (glyphs.isEmpty()) return;
			// Names parallel the glyph lists; null marks an unnamed glyph, which is not saved.
			String[] glyphNames = new String[glyphs.size()];
			JPanel glyphPanel = new JPanel();
			// Mutable index shared by both button listeners, since a plain local could not be
			// changed inside the lambdas.
			AtomicInteger pGlyph = new AtomicInteger();
			JButton left = new JButton("<");
			JButton right = new JButton(">");
			JLabel demoLarge = new JLabel(new ImageIcon(scaledGlyphs.get(0)));
			JLabel demoSmall = new JLabel(new ImageIcon(origGlyphs.get(0)));
			JTextField name = new JTextField(10);
			glyphPanel.add(left);
			glyphPanel.add(right);
			glyphPanel.add(demoLarge);
			glyphPanel.add(demoSmall);
			glyphPanel.add(name);
			JOptionPane pane = new JOptionPane(glyphPanel, JOptionPane.PLAIN_MESSAGE, JOptionPane.DEFAULT_OPTION);
			JDialog dialog = pane.createDialog("Glyph ID");
			// Stores the field's text in the current slot before moving, so a name survives
			// navigation; at the first glyph the button does nothing.
			left.addActionListener(e -> {
				int got = pGlyph.get();
				if (pGlyph.get() > 0) {
					setGlyphName(glyphNames, got, name.getText());
					got--;
					pGlyph.set(got);
					setGlyphDemo(origGlyphs, scaledGlyphs, glyphNames, got, demoLarge, demoSmall, name, dialog);
				}
			});
			// Mirror of the left button; at the last glyph it does nothing.
			right.addActionListener(e -> {
				int got = pGlyph.get();
				if (pGlyph.get() + 1 < glyphNames.length) {
					setGlyphName(glyphNames, got, name.getText());
					got++;
					pGlyph.set(got);
					setGlyphDemo(origGlyphs, scaledGlyphs, glyphNames, got, demoLarge, demoSmall, name, dialog);
				}
			});
			// The dialog is modal, so this blocks until it closes. Text still in the field belongs
			// to the glyph on screen and is stored only if non-empty, so an empty field at the end
			// leaves any name stored earlier for that glyph.
			dialog.setVisible(true);
			String lastName = name.getText();
			if (!lastName.isEmpty()) {
				glyphNames[pGlyph.get()] = lastName;
			}
			// Each named glyph is written with the user's text as its file name.
			for (int i = 0; i < glyphNames.length; i++) {
				if (glyphNames[i] != null) {
					saveAsPng(glyphs.get(i), glyphNames[i]);
				}
			}
		}
	}

	/**
	 * Appends .png if missing and writes under the Test folder of the resource root, creating the
	 * folder as needed. The name is passed through Service.nextFilename until no file by that name
	 * exists, so an existing file is not overwritten. Any failure is logged rather than thrown.
	 */
	private void saveAsPng(BufferedImage image, String filename) {
		try {
			if (!filename.endsWith(".png")) {
				filename += ".png";
			}
			String dir = Resources.RESOURCE_ROOT + "/Test";
			File dirFile = new File(dir);
			dirFile.mkdirs();
			File file = new File(dir + "/" + filename);
			while (file.exists()) {
				filename = Service.nextFilename(filename);
				file = new File(dir + "/" + filename);
			}
			ImageIO.write(image, "png", file);
		} catch (Exception e) {
			Logger.get().error(e);
		}
	}

	/**
	 * Null and empty text both become null, so the slot counts as unnamed.
	 */
	private void setGlyphName(String[] names, int p, String name) {
		names[p] = name != null && !name.isEmpty() ? name : null;
	}

	/**
	 * Shows glyph p in both previews and loads its stored name, or an empty field if it has none.
	 * pack refits the dialog to the new preview sizes, and focus returns to the field for typing.
	 */
	private void setGlyphDemo(List<BufferedImage> glyphs, List<Image> scaled, String[] names, int p, JLabel demoLarge,
							  JLabel demoSmall, JTextField name, JDialog dialog) {
		demoLarge.setIcon(new ImageIcon(scaled.get(p)));
		demoSmall.setIcon(new ImageIcon(glyphs.get(p)));
		name.setText(names[p] == null ? "" : names[p]);
		dialog.pack();
		name.requestFocus();
	}

	/**
	 * Runs on the watch thread. Symbols are found in two sources, the green band (band 1 of the
	 * RGB planar image) and a grayscale copy, each at two radii. This gives four images named C0,
	 * C1, G0 and G1, where the digit is the radius step. Each image starts blank, and every
	 * symbol's pixels get one random colour.
	 */
	private void analyse(BufferedImage screenshot) {

		synchronized (images) {
			// Returns early when a hide has already interrupted the thread. A hide waits on the lock
			// while an analysis adds its images.
			if (Thread.currentThread().isInterrupted()) return;

			this.screenshot = screenshot;

			Planar<GrayU8> coloured = ConvertBufferedImage.convertFromPlanar(screenshot, null, true, GrayU8.class);

			GrayU8 gray = new GrayU8(coloured.width, coloured.height);
			ConvertBufferedImage.convertFrom(screenshot, gray);

			List<List<List<Symbol>>> symbolsByBand = new ArrayList<>();
			symbolsByBand.add(getSymbols(coloured.getBand(1)));
			symbolsByBand.add(getSymbols(gray));
			for (int i = 0; i < symbolsByBand.size(); i++) {
				String prefix = i == 0 ? "C" : "G";
				for (int j = 0; j < symbolsByBand.get(i).size(); j++) {
					BufferedImage image = ConvertBufferedImage.convertTo(
							new InterleavedF32(gray.width, gray.height, 3), null, true);
					images.add(image);
					imageNames.add(prefix + j + ".png");
					for (int k = 0; k < symbolsByBand.get(i).get(j).size(); k++) {
						Color color = new Color(random.nextInt(256), random.nextInt(256), random.nextInt(256));
						Symbol symbol = symbolsByBand.get(i).get(j).get(k);
						for (Point2D_I32 pixel : symbol.pixels) {
							image.setRGB(pixel.x, pixel.y, color.getRGB());
						}
					}
				}
			}
		}

		// Blocks the watch thread on a modal message, then sets its own interrupt flag so the
		// capture loop in setVisible ends after this pass.
		JOptionPane.showMessageDialog(null, "Done");
		Thread.currentThread().interrupt();
	}

	/**
	 * Runs with range 7 and then 14; the next value, 21, ends the loop. For each range, edge fills
	 * a fresh context map and returns an edge map, and each connected edge set becomes a Symbol
	 * judged against that context. filter then drops invalid symbols and merges neighbours. It
	 * must run before setTopology, which reads centre and boundingBox, fields only valid symbols
	 * have.
	 */
	private List<List<Symbol>> getSymbols(GrayU8 source) {
		List<List<Symbol>> result = new ArrayList<>();
		for (int range = 7; range < 20; range += 7) {
			GrayU8 context = source.createSameShape();
			GrayU8 edges = edge(source, range, context);
			List<Symbol> symbols = new ArrayList<>();
			result.add(symbols);
			for (List<Point2D_I32> contour : contour(edges)) {
				symbols.add(new Symbol(contour, context));
			}
			filter(symbols, context);
			for (Symbol symbol : symbols) {
				symbol.setTopology(context);
			}
		}
		return result;
	}

	/**
	 * Paints red each pixel whose value is exactly 1, the marker used in the context and edge
	 * maps.
	 */
	private void setBinaryPixels(GrayU8 source, BufferedImage target) {

		int rgb = Color.RED.getRGB();

		for (int x = 0; x < source.width; x++) {
			for (int y = 0; y < source.height; y++) {
				if (source.unsafe_get(x, y) == 1) {
					target.setRGB(x, y, rgb);
				}
			}
		}
	}

	/**
	 * Gives each valid symbol one random mid-range colour, each channel 50 to 149, and paints its
	 * pixels.
	 */
	private void setBinaryPixels(List<Symbol> source, BufferedImage target) {

		for (Symbol symbol : source) {
			if (symbol.valid) {

				Color color = new Color(
						50 + random.nextInt(100),
						50 + random.nextInt(100),
						50 + random.nextInt(100));

				int rgb = color.getRGB();

				for (Point2D_I32 pixel : symbol.pixels) {
					target.setRGB(pixel.x, pixel.y, rgb);
				}
			}
		}
	}

	/**
	 * Two outputs. context, filled in place, is 1 where a pixel is brighter than the average over
	 * its disc offsets that land inside the image. The returned map marks context-0 pixels that
	 * touch a context-1 pixel in any of the 8 directions, the dark side of every bright/dark
	 * boundary.
	 */
	private GrayU8 edge(GrayU8 table, int range, GrayU8 context) {
		int range2 = range * range, len;
		int[] squares = new int[range + 1];
		List<int[]> quad1 = new ArrayList<>();
		for (int i = 1; i <= range; i++) squares[i] = i * i;
		// Collects offsets (i, j) with i, j ≥ 0 and i² + j² < range², a quarter disc. For range 7
		// the i = 0 row takes j from 0 to 6, since 7² is not below 49; squares[0] keeps its
		// default 0.
		for (int i = 0; i < range; i++) {
			for (int j = 0; squares[i] + squares[j] < range2; j++) {
				quad1.add(new int[]{i, j});
			}
		}
		len = quad1.size();
		int[][] neighbours = new int[len * 4][];
		// Copies the quarter disc into the other three quadrants by flipping signs: (i, j), (i,
		// −j), (−i, −j), (−i, j).
		for (int i = 0; i < len; i++) {
			neighbours[i] = quad1.get(i);
			neighbours[i + len] = new int[]{neighbours[i][0], -neighbours[i][1]};
			neighbours[i + len + len] = new int[]{-neighbours[i][0], -neighbours[i][1]};
			neighbours[i + len + len + len] = new int[]{-neighbours[i][0], neighbours[i][1]};
		}

		for (int i = 0; i < table.width; i++) {
			for (int j = 0; j < table.height; j++) {
				// t sums base minus neighbour over every offset that stays inside the image; getIf
				// gives 0 outside, so border pixels compare only with neighbours that exist.
				int base = table.unsafe_get(i, j), t = 0;
				for (int[] neighbour : neighbours) {
					t += getIf(table, i + neighbour[0], j + neighbour[1], base);
				}
				context.unsafe_set(i, j, flatten(t));
			}
		}
		GrayU8 edges = context.createSameShape();
		for (int x = 0; x < edges.width; x++) {
			for (int y = 0; y < edges.height; y++) {
				if (context.unsafe_get(x, y) == 0) {
					for (int[] neighbour : NEIGHBOURS) {
						int
								x1 = x + neighbour[0],
								y1 = y + neighbour[1];
						if (safe(edges, x1, y1) && context.unsafe_get(x1, y1) == 1) {
							edges.unsafe_set(x, y, 1);
							break;
						}
					}
				}
			}
		}
		return edges;
	}

	/**
	 * Groups the 1-pixels of the edge map into 8-connected sets, each returned as a list in
	 * discovery order. contoured marks pixels already taken, so each pixel belongs to exactly one
	 * set.
	 */
	private List<List<Point2D_I32>> contour(GrayU8 edges) {
		List<List<Point2D_I32>> contours = new ArrayList<>();
		GrayU8 contoured = edges.createSameShape();
		for (int x = 0; x < edges.width; x++) {
			for (int y = 0; y < edges.height; y++) {
				if (contoured.unsafe_get(x, y) == 0 && edges.unsafe_get(x, y) == 1) {
					List<Point2D_I32> contour = new ArrayList<>();
					contours.add(contour);
					contour.add(new Point2D_I32(x, y));
					contoured.unsafe_set(x, y, 1);
					// indices[k] is the next direction to try from contour[k], and p is the pixel
					// being expanded. Working from a list instead of recursion means large sets do
					// not deepen the call stack.
					List<Integer> indices = new ArrayList<>();
					indices.add(0);
					int p = 0;
					while (p > 0 || indices.get(p) < NEIGHBOURS.length) {
						int[] neighbour = NEIGHBOURS[indices.get(p)];
						Point2D_I32 pixel = contour.get(p);
						int
								x1 = pixel.x + neighbour[0],
								y1 = pixel.y + neighbour[1];
						// A new pixel is appended and becomes the current one, starting at
						// direction 0.
						if (safe(edges, x1, y1) && contoured.unsafe_get(x1, y1) == 0 && edges.unsafe_get(x1, y1) == 1) {
							contour.add(new Point2D_I32(x1, y1));
							contoured.unsafe_set(x1, y1, 1);
							indices.add(0);
							p = indices.size() - 1;
						} else {
							// Otherwise the next direction is tried; once all 8 are used, p steps
							// back through the list to the nearest pixel with directions left. The
							// loop ends when p is 0 and pixel 0 has tried all 8.
							indices.set(p, indices.get(p) + 1);
							while (p > 0 && indices.get(p) == NEIGHBOURS.length) {
								p--;
							}
						}
					}
				}
			}
		}
		return contours;
	}

	private int getIf(GrayU8 in, int x, int y, int base) {
		if (safe(in, x, y)) {
			return base - in.unsafe_get(x, y);
		}
		return 0;
	}

	private int flatten(int n) {
		return n > 0 ? 1 : 0;
	}

	/**
	 * Removes invalid symbols, then merges pairs that touch. The backward loop keeps removals from
	 * shifting entries still to be visited, and dropping invalid symbols first lets overlaps rely
	 * on boundingBox and xs.
	 */
	private void filter(List<Symbol> symbols, GrayU8 context) {
		for (int i = symbols.size() - 1; i >= 0; i--) {
			if (!symbols.get(i).valid) {
				symbols.remove(i);
			}
		}
		List<Symbol> additionalMerged = new ArrayList<>();
		// Each symbol i is tested against every earlier j. If an OVERLAP pair's union is valid,
		// the union replaces j, i is dropped, and the break moves on to the next i. A valid union
		// of a CLOSE pair is kept as an extra symbol, and both originals stay.
		for (int i = symbols.size() - 1; i > 0; i--) {
			Symbol symbol = symbols.get(i);
			for (int j = i - 1; j >= 0; j--) {
				int overlap = symbol.overlaps(symbols.get(j));
				if (overlap != APART) {
					// The union takes a copy of symbol i's pixels, so symbol i keeps its own.
					List<Point2D_I32> pixels = new ArrayList<>(symbol.pixels);
					pixels.addAll(symbols.get(j).pixels);
					Symbol merged = new Symbol(pixels, context);
					if (merged.valid) {
						if (overlap == OVERLAP) {
							symbols.set(j, merged);
							// The removal happens only while slot i still holds this symbol.
							if (symbols.get(i) == symbol) {
								symbols.remove(i);
							}
							break;
						} else {
							additionalMerged.add(merged);
						}
					}
				}
			}
		}
		// The CLOSE unions are filtered among themselves by the same rules before being added, so
		// they can merge further.
		if (additionalMerged.size() > 0) {
			filter(additionalMerged, context);
			symbols.addAll(additionalMerged);
		}
	}

	/**
	 * A candidate glyph built from one set of edge pixels. The constructor sets valid only when
	 * the set passes every size and surroundings test and yields at least 4 exterior pixels. A
	 * rejected symbol keeps boundingBox, centre and exteriorLines null; one rejected for having
	 * under 11 pixels keeps pixels null too.
	 */
	private static class Symbol {

		// Properties populated to help with identifying the glyph

		char glyph;
		/**
		 * Held by reference, not copied; filter merges a copy.
		 */
		List<Point2D_I32> pixels;
		int ends, corners, pinpoints, curves;
		Point2D_I32 endPoint;
		Rectangle2D_I32 boundingBox;
		boolean valid;
		Point2D_F64 centre;


		/**
		 * Outer pixels of the four corner chains joined into one loop: the left side up to the
		 * top, across the top to the right, down the right side to the bottom, and along the
		 * bottom back to the left.
		 */
		private final List<Point2D_I32> exteriorPixels = new ArrayList<>();

		/**
		 * Pixels grouped by column x, each column sorted by ascending y in the constructor.
		 */
		private Map<Integer, List<Point2D_I32>> xySorted = new HashMap<>();

		/**
		 * Distinct column x values in ascending order, binary-searched by pixelsNear.
		 */
		private int[] xs;

		private static final YSorter ySorter = new YSorter();

		Line2D_I32[] exteriorLines;

		Symbol(List<Point2D_I32> pixels, GrayU8 context) {

			if (pixels.size() < 11) {
				return;
			}

			this.pixels = pixels;

			List<Point2D_I32> next;
			int yMin = Integer.MAX_VALUE, yMax = Integer.MIN_VALUE;

			// One pass groups pixels by column and records the lowest and highest y.
			for (Point2D_I32 pixel : pixels) {
				next = xySorted.get(pixel.x);
				if (next == null) {
					xySorted.put(pixel.x, next = new ArrayList<>());
				}
				next.add(pixel);
				if (pixel.y < yMin) {
					yMin = pixel.y;
				}
				if (pixel.y > yMax) {
					yMax = pixel.y;
				}
			}

			xs = new int[xySorted.size()];
			int p = 0;
			for (Map.Entry<Integer, List<Point2D_I32>> entry : xySorted.entrySet()) {
				xs[p++] = entry.getKey();
				Collections.sort(entry.getValue(), ySorter);
			}
			Arrays.sort(xs);

			int
					xMax = xs[xs.length - 1],
					width = xMax - xs[0],
					height = yMax - yMin;
			// Rejected when both extents are below NARROW or either exceeds one eighth of the
			// image side. On an 800 by 600 capture, a symbol wider than 100 or taller than 75 is
			// dropped.
			if (height < NARROW && width < NARROW || height > context.height / 8 || width > context.width / 8) {
				return;
			} else {
				xMax = xs[xs.length - 1];
				width = xMax - xs[0];
			}

			// The max corner is the largest pixel coordinate, so it lies on the symbol, not one
			// past it.
			boundingBox = new Rectangle2D_I32(xs[0], yMin, xMax, yMax);
			// Midpoint of the extremes, which falls on a half pixel when the width or height is
			// odd.
			centre = new Point2D_F64(xs[0] + width / 2., yMin + height / 2.);

			// Samples the 16 points from getBoundsPixels, one pixel outside the box, and counts
			// those on context 0. More than 8 such points rejects the symbol, so most of its
			// surroundings must be context 1; points off the image count toward neither.
			int unsetCount = 0;
			for (Point2D_I32 pixel : getBoundsPixels(boundingBox)) {
				if (safe(context, pixel.x, pixel.y) && context.unsafe_get(pixel.x, pixel.y) == 0) {
					unsetCount++;
				}
			}
			if (unsetCount + unsetCount > 16) {
				return;
			}

			// Builds four staircases of extreme pixels. Set 0 scans columns left to right, taking
			// each column's top pixel only when it is strictly higher than the last one kept, and
			// stops at the first on the top row. Set 1 does the same with bottom pixels going
			// down, and sets 2 and 3 repeat both from the right. Within a set y is strictly
			// monotonic, so no two entries share a y, which keeps trim's slope divisions finite.
			List<Point2D_I32>[] exteriorPixelSets = new List[4];

			List<Point2D_I32> exteriorPixelSet = exteriorPixelSets[0] = new ArrayList<>();
			int yLim = Integer.MAX_VALUE;
			for (int i = 0; i < xs.length; i++) {
				Point2D_I32 pixel = xySorted.get(xs[i]).get(0);
				if (pixel.y < yLim) {
					exteriorPixelSet.add(pixel);
					if (pixel.y == yMin) break;
					yLim = pixel.y;
				}
			}
			trim(exteriorPixelSet, true);

			yLim = Integer.MIN_VALUE;
			exteriorPixelSet = exteriorPixelSets[1] = new ArrayList<>();
			for (int i = 0; i < xs.length; i++) {
				List<Point2D_I32> slice = xySorted.get(xs[i]);
				Point2D_I32 pixel = slice.get(slice.size() - 1);
				if (pixel.y > yLim) {
					exteriorPixelSet.add(pixel);
					if (pixel.y == yMax) break;
					yLim = pixel.y;
				}
			}
			trim(exteriorPixelSet, false);

			yLim = Integer.MAX_VALUE;
			exteriorPixelSet = exteriorPixelSets[2] = new ArrayList<>();
			for (int i = xs.length - 1; i >= 0; i--) {
				Point2D_I32 pixel = xySorted.get(xs[i]).get(0);
				if (pixel.y < yLim) {
					exteriorPixelSet.add(pixel);
					if (pixel.y == yMin) break;
					yLim = pixel.y;
				}
			}
			trim(exteriorPixelSet, false);

			yLim = Integer.MIN_VALUE;
			exteriorPixelSet = exteriorPixelSets[3] = new ArrayList<>();
			for (int i = xs.length - 1; i >= 0; i--) {
				List<Point2D_I32> slice = xySorted.get(xs[i]);
				Point2D_I32 pixel = slice.get(slice.size() - 1);
				if (pixel.y > yLim) {
					exteriorPixelSet.add(pixel);
					if (pixel.y == yMax) break;
					yLim = pixel.y;
				}
			}
			trim(exteriorPixelSet, true);

			// After these reversals the sets chain head to tail: 0 runs from the left column up to
			// the top, 2 from the top to the right column, 3 from the right column down to the
			// bottom, and 1 from the bottom to the left column.
			Collections.reverse(exteriorPixelSets[1]);
			Collections.reverse(exteriorPixelSets[2]);

			// Every set is non-empty, because its first column always passes the strict test
			// against the starting limit, and trim never removes a first or last entry.
			Point2D_I32[] testPixels = new Point2D_I32[4];
			for (int i = 0; i < 4; i++) {
				testPixels[i] = exteriorPixelSets[i].get(0);
			}

			// Each set's last pixel is dropped when it equals the first pixel of the set after it
			// in the loop, so the joined loop has no repeated neighbours and no zero-length lines.
			// For example, set 0 ends on the pixel set 2 starts on when only one column reaches
			// the top row.
			int top = exteriorPixelSets[0].size() - 1;
			if (exteriorPixelSets[0].get(top).equals(testPixels[2])) {
				exteriorPixelSets[0].remove(top);
			}
			top = exteriorPixelSets[1].size() - 1;
			if (exteriorPixelSets[1].get(top).equals(testPixels[0])) {
				exteriorPixelSets[1].remove(top);
			}
			top = exteriorPixelSets[2].size() - 1;
			if (exteriorPixelSets[2].get(top).equals(testPixels[3])) {
				exteriorPixelSets[2].remove(top);
			}
			top = exteriorPixelSets[3].size() - 1;
			if (exteriorPixelSets[3].get(top).equals(testPixels[1])) {
				exteriorPixelSets[3].remove(top);
			}

			exteriorPixels.addAll(exteriorPixelSets[0]);
			exteriorPixels.addAll(exteriorPixelSets[2]);
			exteriorPixels.addAll(exteriorPixelSets[3]);
			exteriorPixels.addAll(exteriorPixelSets[1]);

			// Drop any exterior pixel that coincides with the centre
			for (int i = exteriorPixels.size() - 1; i >= 0; i--) {
				Point2D_I32 pixel = exteriorPixels.get(i);
				if (doubleMathExact.equals(pixel.x , centre.x) && doubleMathExact.equals(pixel.y , centre.y)) {
					exteriorPixels.remove(i);
				}
			}

			// Fewer than 4 outline pixels leave the symbol invalid.
			if (exteriorPixels.size() < 4) {
				return;
			}

			Point2D_I32 prev = exteriorPixels.get(exteriorPixels.size() - 1);
			exteriorLines = new Line2D_I32[exteriorPixels.size()];
			for (int i = 0; i < exteriorLines.length; i++) {
				Point2D_I32 pixel = exteriorPixels.get(i);
				exteriorLines[i] = new Line2D_I32(prev, pixel);
				prev = pixel;
			}

			valid = true;
		}

		/**
		 * Paints the symbol into a blank image the size of the model, then follows its outline
		 * from the pixel farthest from the centre, building a closed, doubly linked ring of Nodes.
		 * The ring is then scanned for the first sharp turn bounded by smooth runs on both sides,
		 * which is recorded as a Flexion.
		 */
		void setTopology(GrayU8 model) {

			GrayU8 workspace = model.createSameShape();
			for (Point2D_I32 pixel : pixels) {
				workspace.unsafe_set(pixel.x, pixel.y, 255);
			}

			Point2D_I32 first = pixels.get(0);
			double
					dist = centre.distance(first.x, first.y),
					dx = Math.abs(first.x - centre.x),
					dy = Math.abs(first.y - centre.y);

			// A pixel replaces the current best only if it lies farther out in x or y and is also
			// farther in straight-line distance.
			for (int i = 1; i < pixels.size(); i++) {
				Point2D_I32 pixel = pixels.get(i);
				double
						ndx = Math.abs(centre.x - pixel.x),
						ndy = Math.abs(centre.y - pixel.y);
				if (ndx > dx || ndy > dy) {
					double nDist = centre.distance(pixel.x, pixel.y);
					if (nDist > dist) {
						first = pixel;
						dist = nDist;
						dx = ndx;
						dy = ndy;
					}
				}
			}

			int
					x = first.x, y = first.y, i, pBack;
			// pBack is set to the direction index pointing outward from the centre through the
			// starting pixel. For a start right of the centre, mostly horizontal and below it,
			// that is 1 (right), and the neighbour search begins just after it.
			if (dx > dy) {
				if (x > centre.x) {
					pBack = y > centre.y ? 1 : 2;
				} else {
					pBack = y > centre.y ? 6 : 5;
				}
			} else {
				if (x > centre.x) {
					pBack = y > centre.y ? 0 : 3;
				} else {
					pBack = y > centre.y ? 7 : 4;
				}
			}

			List<Node> nodes = new ArrayList<>();
			Node
					nodeA = null, nodeB = null;

			// Walk the outline until it closes back on the first pixel
			walk:
			while (true) {
				// From the current pixel, directions pBack + 1, pBack + 2 and so on (mod 8) are
				// tried, sweeping counter-clockwise on screen, and the walk steps to the first
				// symbol pixel found. Each step adds a Node holding the direction taken and the
				// search start. The new pBack is the reverse of the step, pointing at the pixel
				// just left.
				for (i = modNext(8, pBack, 1); ; i = modNext(8, i, 1)) {
					int
							nextX = x + NEIGHBOURS[i][0],
							nextY = y + NEIGHBOURS[i][1];
					if (
							!safe(workspace, nextX, nextY) ||
							workspace.unsafe_get(nextX, nextY) <= 0
					) {
						continue;
					}

					nodeA = new Node(nodes.size(), x, y, i, pBack);
					nodes.add(nodeA);
					if (nodeB != null) {
						nodeA.prev = nodeB;
						nodeB.next = nodeA;
					}

					nodeB = nodeA;
					pBack = modNext(8, i, 4);
					x = nextX;
					y = nextY;

					// Reaching the first pixel again closes the ring: node 0's backward becomes
					// the reverse of the last step, and the last node links to node 0. The painted
					// glyph is stored here with its box in the name, which the hide path parses.
					if (x == first.x && y == first.y) {
						images.add(dbgShowGlyph(workspace, boundingBox));
						imageNames.add("Glyph" + boundingBox.x0 + "," + boundingBox.y0 + ","
								+ boundingBox.x1 + "," + boundingBox.y1);
						nodes.get(0).backward = modNext(8, nodeA.forward, 4);
						nodes.get(0).prev = nodeA;
						nodeA.next = nodes.get(0);
						break walk;
					}
					break;
				}
			}

			List<Flexion> candidates = new ArrayList<>();

			// For each node, leanFwd = forward − backward (mod 8) measures the turn there, and
			// leanBack is its complement. Up to three nodes further out on each side adjust both
			// leans. A node qualifies when either lean drops below 3 and the five nodes beyond it
			// on both sides each change direction by at most one step. Only the first qualifying
			// node is recorded.
			search:
			for (Node node : nodes) {
				// A backward of 5 (left) and a forward of 1 (right) give (1 − 5) mod 8 = 4, a
				// straight run.
				int
						leanFwd = modPrev(8, node.forward, node.backward),
						leanBack = 8 - leanFwd;
				nodeA = node;
				nodeB = node;
				for (i = 0; i < 3; i++) {
					nodeB = nodeB.next;
					nodeA = nodeA.prev;

					if (leanFwd == 4) break; // Anything in a straight line can't be a flexion

					// Directions of the outer nodes, measured against the centre node's own
					// backward and forward directions.
					int
							nodeBLeanFwd = modPrev(8, nodeB.forward, node.backward),
							nodeALeanBack = modPrev(8, nodeA.backward, node.forward);

					// Flexion must be convex when considered at the short radius
					if (
							doublesBack(leanFwd, nodeBLeanFwd) ||
							doublesBack(leanBack, nodeALeanBack)
					) {
						break;
					}

					// dLean moves the same amount from one lean to the other, so leanFwd +
					// leanBack stays 8.
					int dLean = nextLean(leanFwd, nodeBLeanFwd) - nextLean(leanBack, nodeALeanBack);

					leanFwd += dLean;
					leanBack -= dLean;

					if (
							leanFwd < 3 ||
							leanBack < 3
					) {
						// Must have no big inflection within the next 5 pixels
						Node nodeC = nodeB, nodeD = nodeA;
						// A diff from 2 to 6 between consecutive nodes is a turn of 90 degrees or
						// more, which disqualifies the node; 0, 1 and 7 are allowed.
						for (int j = 0; j < 5; j++) {
							nodeC = nodeC.next;
							nodeD = nodeD.prev;
							int[] diffs = new int[]{
									modPrev(8 , nodeC.forward , nodeC.prev.forward),
									modPrev(8 , nodeD.backward , nodeD.next.backward)};
							for (int diff : diffs) {
								if (diff > 1 && diff < 7) {
									continue search;
								}
							}
						}

						candidates.add(new Flexion(node, nodeA, nodeB, leanFwd));
						break search;
					}
				}
			}
		}

		/**
		 * For lean 2 this is true when the outer lean is 4 or more; for lean 5, when it is 3 or
		 * less.
		 */
		private boolean doublesBack(int lean , int nextLean) {
			if (lean < 4 && nextLean > lean + 1 || lean >= 4 && nextLean < lean - 1) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Below 4, the result is 0 when the outer lean is smaller, else lean − nextLean (zero or
		 * negative). From 4 up, it is 0 when the outer lean is larger, else the non-negative
		 * difference. Lean 2 with outer lean 3 gives −1.
		 */
		private int nextLean(int lean , int nextLean) {
			if (lean < 4) {
				return lean > nextLean ? 0 : lean - nextLean;
			} else {
				return lean < nextLean ? 0 : lean - nextLean;
			}
		}

		private record Flexion(
				Node centre, // The node the flexion was found at
				Node start, // Node reached going backward
				Node end, // Node reached going forward
				int lean
		) {}

		/**
		 * An outline step stored as a point. index is its position in walk order, and next and
		 * prev close into a ring once the walk returns to the start.
		 */
		private static class Node extends Point2D_I32 {

			/** Direction index towards the next node */
			int forward;

			/** Direction index towards the previous node */
			int backward;

			final int index;
			Node next, prev;

			Node(int index , int x , int y , int forward , int backward) {
				super(x , y);
				this.index = index;
				this.forward = forward;
				this.backward = backward;
			}
		}

		/**
		 * Maps the feature counts to a character, testing in order: 4 ends, 4 corners, 4 pinpoints
		 * or 3 curves, then 1 end with 2 pinpoints and 0 corners, then a tree on curves,
		 * pinpoints, ends and corners. Combinations with no branch leave glyph unchanged. For
		 * example, curves 2, ends 0 and corners 1 give 'H', while curves 2, ends 3 and all else 0
		 * set nothing.
		 */
		void setGlyph() {

			if (ends == 4) {
				glyph = 'K';
			} else if (corners == 4) {
				glyph = 'D';
			} else if (pinpoints == 4 || curves == 3) {
				glyph = 'C';
			} else if (ends == 1 && pinpoints == 2 && corners == 0) {
				glyph = 'Q';
			} else {
				switch (curves) {
					case 0: {
						switch (pinpoints) {
							case 3: {
								glyph = '4';
								break;
							}
							case 2: {
								glyph = 'A';
								break;
							}
							case 1: {
								glyph = '7';
								break;
							}
							case 0: {
								glyph = '1';
								break;
							}
						}
						break;
					}
					case 1: {
						switch (pinpoints) {
							case 2: {
								glyph = '5';
								break;
							}
							case 1: {
								switch (ends) {
									case 2: {
										glyph = '2';
										break;
									}
									case 1: {
										glyph = '6';
										break;
									}
								}
								break;
							}
							case 0: {
								switch (ends) {
									case 2: {
										glyph = 'J';
										break;
									}
									case 0: {
										glyph = '0';
										break;
									}
								}
								break;
							}
						}
						break;
					}
					case 2: {
						switch (ends) {
							case 2: {
								glyph = '3';
								break;
							}
							case 1: {
								glyph = 'S';
								break;
							}
							case 0: {
								switch (corners) {
									case 1: {
										glyph = 'H';
										break;
									}
									case 0: {
										glyph = '8';
										break;
									}
								}
								break;
							}
						}
						break;
					}
				}
			}
		}

		/** Steps an index around a cyclic range of the given length, in the direction of the sign of dir */
		private static int modAdd(int len, int ix, int dir) {
			if (dir > 0) return modNext(len, ix, dir);
			return modPrev(len, ix, -dir);
		}

		/** Given a list length, an index, and a distance */
		private static int modNext(int len, int ix, int count) {
			// A single subtraction wraps only when 0 ≤ ix < len and count ≤ len, which holds for
			// the 8 direction indices here. modNext(8, 6, 4) = 10 − 8 = 2, the reverse of
			// direction 6.
			ix += count;
			if (ix >= len) return ix - len;
			return ix;
		}

		/**
		 * modPrev(8, a, b) is a − b taken mod 8 and serves as the turn between two direction
		 * indices; modPrev(8, 1, 3) = −2 + 8 = 6.
		 */
		private static int modPrev(int len, int ix, int count) {
			ix -= count;
			if (ix < 0) return ix + len;
			return ix;
		}

		/**
		 * Returns 16 points one pixel outside the box: the four corners plus points at a quarter,
		 * half and three quarters along each side. For a box with x 10 to 30, the top row uses x
		 * 15, 20 and 25 at y0 − 1. Points may lie off the image, and the caller skips those.
		 */
		Point2D_I32[] getBoundsPixels(Rectangle2D_I32 boundingBox) {
			Point2D_I32[] result = new Point2D_I32[16];
			int xInc = (boundingBox.x1 - boundingBox.x0) / 4;
			int yInc = (boundingBox.y1 - boundingBox.y0) / 4;
			int xMid = (boundingBox.x1 - boundingBox.x0) / 2;
			int yMid = (boundingBox.y1 - boundingBox.y0) / 2;
			int x0 = boundingBox.x0 - 1, y0 = boundingBox.y0 - 1, x1 = boundingBox.x1 + 1, y1 = boundingBox.y1 + 1;
			int p = 0;
			result[p++] = new Point2D_I32(x0 , y0);
			result[p++] = new Point2D_I32(x0 , boundingBox.y0 + yInc);
			result[p++] = new Point2D_I32(boundingBox.x0 + xInc , y0);
			result[p++] = new Point2D_I32(x0 , boundingBox.y0 + yMid);
			result[p++] = new Point2D_I32(boundingBox.x0 + xMid , y0);
			result[p++] = new Point2D_I32(x0 , boundingBox.y1 - yInc);
			result[p++] = new Point2D_I32(boundingBox.x1 - xInc , y0);
			result[p++] = new Point2D_I32(x0 , y1);
			result[p++] = new Point2D_I32(x1 , y0);
			result[p++] = new Point2D_I32(boundingBox.x0 + xInc , y1);
			result[p++] = new Point2D_I32(x1 , boundingBox.y0 + yInc);
			result[p++] = new Point2D_I32(x1 , boundingBox.y1 - yMid);
			result[p++] = new Point2D_I32(boundingBox.x1 - xMid , y1);
			result[p++] = new Point2D_I32(x1 , boundingBox.y1 - yInc);
			result[p++] = new Point2D_I32(boundingBox.x1 - xInc , y1);
			result[p] = new Point2D_I32(x1 , y1);
			return result;
		}

		/**
		 * Walks consecutive triples from the end of the chain (i last, then j, then k). It removes
		 * the middle pixel j when the x-per-y slope from i to hPixel is at most the slope from i
		 * to lPixel; up makes k the h pixel, otherwise j. Only j is ever removed, so the first and
		 * last entries stay.
		 */
		private void trim(List<Point2D_I32> exteriorPixelSet, boolean up) {
			int i = exteriorPixelSet.size() - 1, j = i - 1, k = j - 1;
			while (k >= 0) {
				Point2D_I32
						iPixel = exteriorPixelSet.get(i),
						jPixel = exteriorPixelSet.get(j),
						kPixel = exteriorPixelSet.get(k),
						lPixel = up ? jPixel : kPixel,
						hPixel = up ? kPixel : jPixel;
				if (doubleMathExact.lte((iPixel.x - hPixel.x) / (double) (iPixel.y - hPixel.y), (iPixel.x - lPixel.x) / (double) (iPixel.y - lPixel.y))) {
					exteriorPixelSet.remove(j);
				}
				i--;
				j--;
				k--;
			}
		}

		/**
		 * Boxes whose areas differ by more than a factor of 8, or that are separated by a gap of
		 * more than one pixel, are APART at once. Otherwise only each symbol's pixels near the
		 * shared region are compared. The first pair found within 2 pixels on both axes decides:
		 * OVERLAP if within 1 on both, else CLOSE.
		 */
		private int overlaps(Symbol other) {

			int
					area = boundingBox.area(),
					otherArea = other.boundingBox.area();
			if (area > otherArea * 8 || otherArea > area * 8) {
				return APART;
			}

			if (
					boundingBox.x1 + 1 < other.boundingBox.x0 || other.boundingBox.x1 + 1 < boundingBox.x0 ||
							boundingBox.y1 + 1 < other.boundingBox.y0 || other.boundingBox.y1 + 1 < boundingBox.y0
			) {
				return APART;
			}
			// Intersection of the two boxes, the region where pixels are compared.
			Rectangle2D_I32
					overlapBox = new Rectangle2D_I32(
							boundingBox.x0 > other.boundingBox.x0 ? boundingBox.x0 : other.boundingBox.x0,
							boundingBox.y0 > other.boundingBox.y0 ? boundingBox.y0 : other.boundingBox.y0,
							boundingBox.x1 < other.boundingBox.x1 ? boundingBox.x1 : other.boundingBox.x1,
							boundingBox.y1 < other.boundingBox.y1 ? boundingBox.y1 : other.boundingBox.y1);

			List<Point2D_I32>
					pixelsA = pixelsNear(overlapBox),
					pixelsB = other.pixelsNear(overlapBox);

			int pB = 0;

			// pixelsA comes in ascending column order, so pB only moves forward. It skips B pixels
			// more than 2 columns left of the current A pixel, and only the first remaining B
			// pixel is compared.
			for (int pA = 0; pA < pixelsA.size() && pB < pixelsB.size(); pA++) {
				Point2D_I32 pixelA = pixelsA.get(pA);
				while (pB < pixelsB.size() && pixelsB.get(pB).x + 2 < pixelA.x) pB++;
				if (pB < pixelsB.size()) {
					Point2D_I32 pixelB = pixelsB.get(pB);
					int
						dx = pixelA.x - pixelB.x,
						dy = pixelA.y - pixelB.y;
					if (dx < 0) dx = -dx;
					if (dy < 0) dy = -dy;
					if (dx <= 2 && dy <= 2) {
						if (dx <= 1 && dy <= 1) {
							return OVERLAP;
						} else {
							return CLOSE;
						}
					}
				}
			}
			return APART;
		}

		/**
		 * Returns this symbol's pixels inside the box widened by one column on the left and one
		 * row on the top, column by column in ascending x, then y.
		 */
		private List<Point2D_I32> pixelsNear(Rectangle2D_I32 box) {
			List<Point2D_I32> result = new ArrayList<>();
			int
					pxStart = Arrays.binarySearch(xs , box.x0),
					pxEnd = Arrays.binarySearch(xs , box.x1);
			// A miss returns −(insertion point) − 1, and ~ turns it back into the insertion point.
			// For columns [3, 5, 8, 9] and box x 6 to 8, the start misses with insertion point 2
			// and steps back to 1 (column 5). The end finds index 2 and becomes the exclusive 3,
			// so columns 5 and 8 are used.
			if (pxStart < 0) {
				pxStart = ~pxStart;
			}
			if (pxStart > 0) {
				pxStart--;
			}
			if (pxEnd < 0) {
				pxEnd = ~pxEnd;
			} else {
				pxEnd++;
			}
			if (pxEnd > xs.length) {
				pxEnd = xs.length;
			}
			for (int px = pxStart; px < pxEnd; px++) {
				List<Point2D_I32> slice = xySorted.get(xs[px]);
				// The same search on y within each column; ySorter compares only y, so the probe's
				// x does not matter.
				int
						pyStart = Collections.binarySearch(slice, new Point2D_I32(xs[px], box.y0), ySorter),
						pyEnd = Collections.binarySearch(slice, new Point2D_I32(xs[px], box.y1), ySorter);
				if (pyStart < 0) {
					pyStart = ~pyStart;
				}
				if (pyStart > 0) {
					pyStart--;
				}
				if (pyEnd < 0) {
					pyEnd = ~pyEnd;
				} else {
					pyEnd++;
				}
				if (pyEnd > slice.size()) {
					pyEnd = slice.size();
				}
				result.addAll(slice.subList(pyStart, pyEnd));
			}
			return result;
		}
	}

	private static void safeSet(GrayU8 target, int x, int y, int value) {
		if (safe(target, x, y)) target.unsafe_set(x, y, value);
	}

	/**
	 * Bounds test run before every unsafe_get and unsafe_set whose coordinates come from a
	 * neighbour offset.
	 */
	private static boolean safe(GrayU8 target, int x, int y) {
		return x >= 0 && x < target.width && y >= 0 && y < target.height;
	}

	private static Point2D_F64 translateFrom(Point2D_I32 point, Point2D_F64 centre) {
		return new Point2D_F64(point.x - centre.x, point.y - centre.y);
	}

	private static Point2D_F64 translateFrom(Point2D_F64 point, Point2D_F64 centre) {
		return new Point2D_F64(point.x - centre.x, point.y - centre.y);
	}

	private static Line2D_F64 translateFrom(Line2D_I32 line, Point2D_F64 centre) {
		return new Line2D_F64(translateFrom(line.p1, centre), translateFrom(line.p2, centre));
	}

	private static Point2D_F64 translateTo(Point2D_I32 point, Point2D_F64 centre) {
		return new Point2D_F64(point.x + centre.x, point.y + centre.y);
	}

	private static Point2D_F64 translateTo(Point2D_F64 point, Point2D_F64 centre) {
		return new Point2D_F64(point.x + centre.x, point.y + centre.y);
	}

	private static Line2D_F64 translateTo(Line2D_F64 line, Point2D_F64 centre) {
		return new Line2D_F64(translateTo(line.p1, centre), translateTo(line.p2, centre));
	}

	private static Line2D_F64[] toF64(List<Line2D_Mixed> lines) {
		Line2D_F64[] result = new Line2D_F64[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			result[i] = new Line2D_F64(new Point2D_F64(lines.get(i).p1.x, lines.get(i).p1.y), lines.get(i).p2);
		}
		return result;
	}

	private static Line2D_F64[] rotate90(List<Line2D_Mixed> lines, Point2D_F64 centre) {
		Line2D_F64[] result = new Line2D_F64[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			Point2D_F64
					p1 = translateFrom(lines.get(i).p1, centre),
					p2 = translateFrom(lines.get(i).p2, centre);
			// (x, y) becomes (−y, x) relative to the centre, the same as rotate with an angle of
			// π/2.
			result[i] = translateTo(new Line2D_F64(new Point2D_F64(-p1.y, p1.x), new Point2D_F64(-p2.y, p2.x)), centre);
		}
		return result;
	}

	private static Line2D_F64[] rotate(List<Line2D_Mixed> lines, double angle, Point2D_F64 centre) {
		Line2D_F64[] result = new Line2D_F64[lines.size()];
		for (int i = 0; i < lines.size(); i++) {
			result[i] = new Line2D_F64(
					rotate(lines.get(i).p1.x, lines.get(i).p1.y, angle, centre),
					rotate(lines.get(i).p2.x, lines.get(i).p2.y, angle, centre));
		}
		return result;
	}

	/**
	 * Rotation about the centre; because y grows downward, a positive angle turns points clockwise
	 * on screen.
	 */
	private static Point2D_F64 rotate(double x, double y, double angle, Point2D_F64 centre) {
		x -= centre.x;
		y -= centre.y;
		return new Point2D_F64(
				x * Math.cos(angle) - y * Math.sin(angle) + centre.x,
				x * Math.sin(angle) + y * Math.cos(angle) + centre.y);
	}

	/**
	 * Intersection of the infinite lines through p1, p2 and through the target's points, from the
	 * determinant formula. Returns null when the denominator is within 1e-10 of zero, meaning the
	 * lines are parallel or a point pair coincides.
	 */
	private static Point2D_F64 intersection(Point2D_F64 p1, Point2D_F64 p2, Line2D_I32 target) {
		double
				x1LessX2 = p1.x - p2.x,
				y1LessY2 = p1.y - p2.y,
				x3LessX4 = target.p1.x - target.p2.x,
				y3LessY4 = target.p1.y - target.p2.y;
		double det1Less2And3Less4 = det(x1LessX2, y1LessY2, x3LessX4, y3LessY4);
		if (doubleMathExact.equals(det1Less2And3Less4, 0.)) {
			return null;
		}
		double
				det1And2 = det(p1.x, p1.y, p2.x, p2.y),
				det3And4 = det(target.p1.x, target.p1.y, target.p2.x, target.p2.y);
		double x = det(det1And2, x1LessX2, det3And4, x3LessX4) / det1Less2And3Less4;
		double y = det(det1And2, y1LessY2, det3And4, y3LessY4) / det1Less2And3Less4;
		return new Point2D_F64(x, y);
	}

	private static Point2D_F64 intersection(Line2D_I32 a, Line2D_I32 b) {
		double
				x1LessX2 = a.p1.x - a.p2.x,
				y1LessY2 = a.p1.y - a.p2.y,
				x3LessX4 = b.p1.x - b.p2.x,
				y3LessY4 = b.p1.y - b.p2.y;
		double det1Less2And3Less4 = det(x1LessX2, y1LessY2, x3LessX4, y3LessY4);
		if (doubleMathExact.equals(det1Less2And3Less4, 0.)) {
			return null;
		}
		double
				det1And2 = det(a.p1.x, a.p1.y, a.p2.x, a.p2.y),
				det3And4 = det(b.p1.x, b.p1.y, b.p2.x, b.p2.y);
		double x = det(det1And2, x1LessX2, det3And4, x3LessX4) / det1Less2And3Less4;
		double y = det(det1And2, y1LessY2, det3And4, y3LessY4) / det1Less2And3Less4;
		return new Point2D_F64(x, y);
	}

	private static double det(double a, double b, double c, double d) {
		return a * d - b * c;
	}

	/**
	 * Orders the endpoints so p2 is right of p1, or below it when the line is vertical within
	 * 1e-10.
	 */
	private static Line2D_F64 reorient(Line2D_F64 line) {
		if (doubleMathExact.equals(line.p1.x, line.p2.x)) {
			return doubleMathExact.gte(line.p2.y, line.p1.y) ? line : new Line2D_F64(line.p2, line.p1);
		} else {
			return doubleMathExact.gte(line.p2.x, line.p1.x) ? line : new Line2D_F64(line.p2, line.p1);
		}
	}

	private static Point2D_F64 average(Point2D_F64 a, Point2D_F64 b) {
		return new Point2D_F64((a.x + b.x) / 2., (a.y + b.y) / 2.);
	}

	private static Line2D_F64 average(Line2D_F64 a, Line2D_F64 b) {
		return new Line2D_F64(average(a.p1, b.p1), average(a.p2, b.p2));
	}

	private static Line2D_F64 expand(Line2D_Mixed line) {
		return new Line2D_F64(expand(line.p1), line.p2);
	}

	private static Point2D_F64 expand(Point2D_I32 point) {
		return new Point2D_F64(point.x, point.y);
	}

	private static Line2D_I32 reduce(Line2D_F64 line) {
		return new Line2D_I32(reduce(line.p1), reduce(line.p2));
	}

	/**
	 * Rounds to the nearest pixel, with halves going toward positive infinity as Math.round does.
	 */
	private static Point2D_I32 reduce(Point2D_F64 point) {
		return new Point2D_I32((int) Math.round(point.x), (int) Math.round(point.y));
	}

	private static void draw(Graphics2D g, Point2D_I32 p1, Point2D_I32 p2) {
		g.drawLine(p1.x, p1.y, p2.x, p2.y);
	}

	/**
	 * Counts first so the array is sized exactly, then fills it with the x, y of every positive
	 * pixel in column-major order.
	 */
	private static int[][] dbgFindSet(GrayU8 in) {
		int
				p = 0,
				result[][] = new int[dbgFindSetCount(in)][];
		for (int x = 0; x < in.width; x++) {
			for (int y = 0; y < in.height; y++) {
				if (in.unsafe_get(x, y) > 0) {
					result[p++] = new int[]{x, y};
				}
			}
		}
		return result;
	}

	private static int dbgFindSetCount(GrayU8 in) {
		int result = 0;
		for (int x = 0; x < in.width; x++) {
			for (int y = 0; y < in.height; y++) {
				if (in.unsafe_get(x, y) > 0) {
					result++;
				}
			}
		}
		return result;
	}

	/**
	 * BoofCV subimage takes an exclusive end, hence the + 1 on the inclusive box; clone gives an
	 * image independent of the workspace.
	 */
	private static BufferedImage dbgShowGlyph(GrayU8 grid, Rectangle2D_I32 bounds) {
		GrayU8 subgrid = grid.subimage(
				bounds.x0,
				bounds.y0,
				bounds.x1 + 1,
				bounds.y1 + 1
		).clone();
		return ConvertBufferedImage.convertTo(subgrid, null);
	}

	/**
	 * Renders a square of 2·range + 2 cells, starting range cells above and left of (x, y), as
	 * three-digit values with 999 for cells off the image. Cells are joined by '-', except that
	 * '+' precedes the cells at (x, y) and (x + 1, y) to mark them.
	 */
	private static String[] dbgShowNeighbours(GrayU8 grid, int x, int y, int range) {
		NumberFormat format = new DecimalFormat("000");
		int side = 2 * range + 2;
		String[] result = new String[side];
		int nx, ny = y - range;
		for (int i = 0; i < side; i++, ny++) {
			StringBuilder line = new StringBuilder();
			nx = x - range;
			for (int j = 0; j < side; j++, nx++) {
				String next = format.format(safe(grid, nx, ny) ? grid.unsafe_get(nx, ny) : 999L);
				if (i == range && (j == range || j == range + 1)) {
					line.append('+');
				} else if (j > 0) {
					line.append('-');
				}
				line.append(next);
			}
			result[i] = line.toString();
		}
		return result;
	}

	/**
	 * Line segments as plain endpoint pairs; Line2D_Mixed has an integer start and a fractional
	 * end.
	 */
	private record Line2D_I32(Point2D_I32 p1 , Point2D_I32 p2) {}

	private record Line2D_F64(Point2D_F64 p1 , Point2D_F64 p2) {}

	private record Line2D_Mixed(Point2D_I32 p1 , Point2D_F64 p2) {}

	private static class XSorter implements Comparator<Point2D_I32> {
		@Override
		public int compare(Point2D_I32 p1, Point2D_I32 p2) {
			return p1.x - p2.x;
		}
	}

	/**
	 * Orders by subtraction; pixel coordinates are small, so the difference cannot overflow.
	 */
	private static class YSorter implements Comparator<Point2D_I32> {
		@Override
		public int compare(Point2D_I32 p1, Point2D_I32 p2) {
			return p1.y - p2.y;
		}
	}

	// TODO - Extract this out into an OCR utility class somewhere (internal project?)
	public static void main(String[] args) throws Exception {

		// Training root, from the first argument: sizes.csv and the image subfolders are read from it,
		// and a composite PNG for each glyph is written to it.
		String baseFolder = args.length > 0 ? args[0] : "C:\\Users\\example\\OneDrive\\IdeaProjects\\DiableClient\\Training";

		// Read the composite size of each glyph from sizes.csv

		Map<Character , GrayF64> composites = new HashMap<>();
		// Each line is char,width,height; the first character of the first token keys a zeroed
		// composite of that size.
		for (String line : Files.readAllLines(Paths.get(baseFolder , "sizes.csv"))) {
			String[] tok = line.split(",");
			composites.put(tok[0].charAt(0) , new GrayF64(Integer.parseInt(tok[1]) , Integer.parseInt(tok[2])));
		}

		Map<Character , List<GrayU8>> raw = new HashMap<>(); // TODO - Sizing hint

		// Import the images
		for (String folder : new File(baseFolder).list()) {
			// Only subfolders whose names contain no letter s are read, and each file's first name
			// character says which glyph it shows.
			if (!folder.contains("s") && Files.isDirectory(Paths.get(baseFolder, folder))) {
				for (File file : Paths.get(baseFolder, folder).toFile().listFiles()) {
					char name = file.getName().charAt(0);
					List<GrayU8> rawForName = raw.get(name);
					if (rawForName == null) {
						raw.put(name , rawForName = new ArrayList<>());
					}
					rawForName.add(UtilImageIO.loadImage(file.getCanonicalPath() , GrayU8.class));
				}
			}
		}

		// Make a composite image for each glyph

		for (Map.Entry<Character , List<GrayU8>> entry : raw.entrySet()) {
			char name = entry.getKey();
			List<GrayU8> grids = entry.getValue();
			// share = 1/n, so each of a glyph's n images adds an equal part.
			double share = 1. / entry.getValue().size();
			GrayF64 target = composites.get(name);
			for (GrayU8 grid : grids) {
				// xMult and yMult are source pixels per target pixel. Target column x covers the
				// source span [x·xMult, (x + 1)·xMult). The first touched column gets weight 1 −
				// xNxPr and later ones get xNxPr, the fraction of the span in the last column; a
				// span inside one column gets 1. With xMult 0.8 and x = 1, the span is 0.8 to 1.6,
				// so column 0 gets 0.25 and column 1 gets 0.75.
				double
						xMult = (double) grid.width / target.width,
						yMult = (double) grid.height / target.height;
				for (int x = 0; x < target.width; x++) {
					double xPr = x * xMult, xNx = xPr + xMult;
					int
							xPrFl = (int) Math.floor(xPr),
							xNxFl = (int) Math.floor(xNx);
					double xNxPr = (xNx - xNxFl) / (xNx - xPr);
					for (int xOff = xPrFl; xOff <= xNxFl; xOff++) {
						double xCol = xPrFl == xNxFl ? 1. : xOff == xPrFl ? 1. - xNxPr : xNxPr;
						// Rows are weighted the same way as columns.
						for (int y = 0; y < target.height; y++) {
							double yPr = y * yMult, yNx = yPr + yMult;
							int
									yPrFl = (int) Math.floor(yPr),
									yNxFl = (int) Math.floor(yNx);
							double yNxPr = (yNx - yNxFl) / (yNx - yPr);
							for (int yOff = yPrFl; yOff <= yNxFl; yOff++) {
								double yCol = yPrFl == yNxFl ? 1. : yOff == yPrFl ? 1. - yNxPr : yNxPr;
								// Adds the source pixel, weighted by the product of the column and row
								// weights and scaled by share, to the composite pixel. A span ending
								// on the source's edge gives the column past it no weight.
								if (grid.isInBounds(xOff, yOff))
									target.unsafe_set(x, y, target.unsafe_get(x , y) + grid.unsafe_get(xOff, yOff) * xCol * yCol * share);
							}
						}
					}
				}
			}
			UtilImageIO.saveImage(ConvertImage.convert(target, (GrayU8) null), Paths.get(baseFolder, name + ".png").toString());
		}
	}
}
