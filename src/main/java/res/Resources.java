/*
 * Locates the per-user resource directory and keeps its CSV files in step with the server and with
 * the copies bundled under /res. fetchIf sends one request per file and records it in a pending
 * map keyed by send time. onFetch writes each reply and drops its entry, while await polls until
 * the map is empty, using the bundled copy for any request left unanswered after WAIT_TIME. File
 * modification times decide which copy is newer.
 */
package res;

import com.midara.client.Client;
import com.midara.client.ViewProvider;
import com.midara.connection.Connection;
import com.midara.connection.FileResponse;
import com.midara.util.Logger;

import java.awt.Image;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

public class Resources {
	
	public static String RESOURCE_ROOT;
	
	/**
	 * Files requested by the no-argument fetchIf; the array is also the lock around every write
	 * into the resource directory.
	 */
	public static final String[] FILES = new String[] { "Params.csv", "ParamsKeys.csv", "Casinos.csv", "Tables.csv",
														"Providers.csv", "Hosts.csv", };
	
	public static List<Image> icons = loadIcons();
	private static boolean reportMissing = true;
	/**
	 * Pending requests, from send time in milliseconds to file name; the sorted order lets await
	 * stop at the first entry too recent to expire.
	 */
	private static SortedMap<Long, String> fetching = new TreeMap<Long, String>();
	private static long WAIT_TIME = 2000;
	
	static {
		String osName = System.getProperty("os.name");
		
		// Windows uses APPDATA, macOS uses Application Support, and anything else uses a hidden
		// folder in the home directory, or in the working directory when user.home is unset.
		if (osName.contains("Win")) {
			RESOURCE_ROOT = System.getenv("APPDATA") + "/DiableCompanion";
		}
		
		if (RESOURCE_ROOT == null && osName.contains("Mac")) {
			RESOURCE_ROOT = System.getProperty("user.home") + "/Library/Application Support/DiableCompanion";
		}
		
		if (RESOURCE_ROOT == null) {
			String home = System.getProperty("user.home");
			
			if (home == null) {
				home = ".";
			}
			
			RESOURCE_ROOT = home + "/.DiableCompanion";
		}
	}
	
	public static void fetchLocal() {
		File resRoot = new File(RESOURCE_ROOT);
		
		if (!resRoot.exists() && !resRoot.mkdirs()) {
			reportMissing();
			
			// A null root turns off the server fetch in fetchIf() and the local lookup in
			// getResource.
			RESOURCE_ROOT = null;
		}
		
		if (RESOURCE_ROOT != null) {
			String hostsName = "Hosts.csv";
			String viewName = "View.csv";
			
			Path view = Paths.get(RESOURCE_ROOT, viewName);
			
			if (Files.exists(view)) {
				// When the versions match, View and Hosts are replaced only by a newer bundled
				// copy. Hosts is overwritten outright if its time can't be read, if it is missing,
				// or if the versions differ.
				if (Client.VERSION.equals(ViewProvider.get().version())) {
					Path hosts = Paths.get(RESOURCE_ROOT, hostsName);
					
					try {
						copyIf(viewName, Files.getLastModifiedTime(view).toMillis());
					} catch (Exception e) {}
					
					if (Files.exists(hosts)) {
						try {
							copyIf(hostsName, Files.getLastModifiedTime(hosts).toMillis());
						} catch (Exception e) {
							copy(hostsName);
						}
					} else {
						copy(hostsName);
					}
				} else {
					copy(hostsName);
				}
			} else {
				copy(hostsName);
				copy(viewName);
			}
			
			await();
		}
	}
	
	public static void fetchIf() {
		if (RESOURCE_ROOT != null) {
			for (String file : FILES) {
				fetchIf(file);
			}
			await();
		}
	}
	
	public static BufferedReader getResource(String source) {
		// The name is tried first as a path on its own; any failure to open falls through to the
		// next location.
		if (Files.exists(Paths.get(source))) {
			try {
				return new BufferedReader(new FileReader(source));
			} catch (Exception e) {}
		}
		if (RESOURCE_ROOT != null) {
	  		Path path = Paths.get(RESOURCE_ROOT, source);
	  		
	  		if (Files.exists(path)) {
	  			try {
	  				return new BufferedReader(new FileReader(path.toFile()));
	  			} catch (Exception e) {}
	  		}
	  	}

		return new BufferedReader(new InputStreamReader(Resources.class.getResourceAsStream("/res/" + source)));
	}
	
	public static void onFetch(FileResponse response) throws IOException {
		synchronized (fetching) {
			// Removes one pending entry with this name, so await stops waiting for it; values() is
			// a view, so this edits the map itself.
			fetching.values().remove(response.filename());
		}
		
		Path root = Paths.get(RESOURCE_ROOT).toAbsolutePath().normalize();
		Path path = root.resolve(response.filename()).normalize();
		
		// Rejects names that normalize outside the root or onto it, such as ../x or ., before
		// anything is written.
		if (!path.startsWith(root) || path.equals(root)) {
			throw new IOException("Resource path outside of resource root: " + response.filename());
		}
		
		synchronized(FILES) {
			Files.write(path, response.content());
			// The server's update time becomes the file time, which later copyIf calls compare
			// against the bundled copy.
			Files.setLastModifiedTime(path, FileTime.fromMillis(response.lastUpdated()));
		}
	}
	
	public static void fetchIf(String file) {
		Path path = Paths.get(RESOURCE_ROOT, file);
		
		FileTime time = null;
		
		if (Files.exists(path)) {
			try {
				time = Files.getLastModifiedTime(path);
			} catch (Exception e) {
				Logger.get().warn(e);
			}
		}
		
		long now = System.currentTimeMillis();
		
		synchronized(fetching) {
			while (fetching.containsKey(now)) now++;
			fetching.put(now, file);
		}
		
		if (time == null) {
			// If the request can't be sent, its entry is dropped at once and the bundled copy is
			// used. It is copied outright when no local time is known, and otherwise only if it is
			// newer.
			if (!Connection.sendAsync("FetchResource", file)) {
				synchronized(fetching) {
					fetching.remove(now);
				}
				
				copy(file);
			}
		} else {
			long millis = time.toMillis();
			
			if (!Connection.sendAsync("FetchResource", file, millis)) {
				synchronized(fetching) {
					fetching.remove(now);
				}
				
				copyIf(file, millis);
			}
		}
	}
	
	public static void await() {
		while (true) {
			long now = System.currentTimeMillis();
			long from = now - WAIT_TIME;
			
			synchronized(fetching) {
				if (fetching.isEmpty()) break;
			}
			
			List<Long> keys;
			
			synchronized(fetching) {
				keys = fetching.keySet().stream().toList();
			}
			
			for (int i = 0; i < keys.size(); i++) {
				Long key = keys.get(i);
				
				// Keys ascend, so the loop stops at the first one younger than WAIT_TIME. For
				// example, at now 10000, from is 8000, so key 7900 expires and key 8500 stops the
				// loop.
				if (key > from) break;
				
				String file;
				
				synchronized(fetching) {
					file = fetching.get(key);
					
					fetching.remove(key);
				}
				
				// Null when onFetch removed the entry after the key snapshot was taken.
				if (file != null) {
					Path path = Paths.get(RESOURCE_ROOT, file);
					
					if (Files.exists(path)) {
						// If the time can't be read it stays 0, so any bundled copy with a later
						// time replaces the file.
						long time = 0;
						
						try {
							time = Files.getLastModifiedTime(path).toMillis();
						} catch (Exception e) {
							Logger.get().warn(e);
						}
						
						copyIf(file, time);
					} else {
						copy(file);
					}
				}
			}
			
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {}
		}
	}
	
	private static void reportMissing() {
		if (reportMissing) {
			JOptionPane.showMessageDialog(null, "Resources missing: please reinstall", "Error",
										  JOptionPane.ERROR_MESSAGE);
			
			reportMissing = false;
		}
	}
	
	private static void copy(String file) {
		copy(file, getMillis(file));
	}
	
	private static void copy(String file, long millis) {
		Logger logger = Logger.get();
		
		try (InputStream in = Resources.class.getResourceAsStream("/res/" + file)) {
			Path path = Paths.get(RESOURCE_ROOT, file);
			
			synchronized(FILES) {
				// Every caller passes the bundled time from getMillis, so a later copyIf with this
				// stamped time skips the copy.
				Files.copy(in, path, StandardCopyOption.REPLACE_EXISTING);
				Files.setLastModifiedTime(path, FileTime.fromMillis(millis));
			}
			
	    	logger.info("Refreshing " + file);
		} catch (Exception e) {
			reportMissing();
			logger.error(e);
		}
	}
	
	private static void copyIf(String file, long existingMillis) {
		long millis = getMillis(file);
		
		// Copies only when strictly newer; getMillis returns 0 on failure, so an unreadable
		// bundled time never replaces a file with a non-negative time.
		if (millis > existingMillis) {
			copy(file, millis);
		}
	}
	
	private static long getMillis(String file) {
		long result = 0;
		
		try {
			URL url = Resources.class.getResource("/res/" + file);
			
			switch(url.getProtocol()) {
			case "file":
				result = Files.getLastModifiedTime(Paths.get(url.toURI())).toMillis();
				
				break;
			case "jar":
				// A jar URL path looks like file:/dir/app.jar!/res/name; characters 5 up to the !
				// give the URL-encoded jar path, which is decoded before opening.
				String jarPath = url.getPath();
				try (JarFile jar = new JarFile(URLDecoder.decode(jarPath.substring(5, jarPath.indexOf("!")),
																StandardCharsets.UTF_8))) {
					result = jar.getEntry("res/" + file).getLastModifiedTime().toMillis();
				}
				
				break;
			default:
				Logger.get().error("Unknown protocol for reference file");
				break;
			}
		} catch (URISyntaxException e) {
			Logger.get().warn(e);
		} catch (IOException e) {
			Logger.get().warn(e);
		}
		
		return result;
	}
	
	private static List<Image> loadIcons() {
		List<Image> result = new ArrayList<Image>();
		URL url = Resources.class.getResource("/res/Icons");
		
		try {
			switch(url.getProtocol()) {
			case "file":
				for (String name : new File(url.toURI()).list()) {
					result.add(new ImageIcon(Resources.class.getResource("/res/Icons/" + name)).getImage());
				}
				
				break;
			case "jar":
				String path = url.getPath();
				try (JarFile jar = new JarFile(URLDecoder.decode(path.substring(5, path.indexOf("!")),
																StandardCharsets.UTF_8))) {
					Enumeration<JarEntry> entries = jar.entries();
					
					while (entries.hasMoreElements()) {
						String name = entries.nextElement().getName();
						
						// Every jar entry is scanned; any name containing Icons and ending in .png
						// is loaded, in jar order.
						if (name.contains("Icons") && name.endsWith(".png")) {
							result.add(new ImageIcon(Resources.class.getResource("/" + name)).getImage());
						}
					}
				}
				
				break;
			default:
				Logger.get().error("Unknown protocol for Icons");
				break;
			}
		} catch (IOException e) {
			Logger.get().error(e);
		} catch (URISyntaxException e) {
			Logger.get().error(e);
		}
		
		return result;
	}
}
