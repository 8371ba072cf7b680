/*
 * Concrete logger that also forwards messages over the connection when online and drives an
 * optional LED beacon. Each warning or error sets a flag for its source (connection, lightning or
 * other) and lights the beacon. clear(id) resets one flag and turns the beacon off only once no
 * flag is left set. The constructor prunes the log directory to the five newest files.
 */
package com.midara.util;

import com.midara.client.Console;
import com.midara.client.gui.LEDButton;
import com.midara.connection.Connection;

import java.io.File;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Date;

import res.Resources;

public class LoggerImpl extends Logger {
	
	private LEDButton beacon;
	/**
	 * Static, so the flags are shared across instances; indexed by the id constants below, which
	 * must stay under CLEAR_MAX.
	 */
	private static final boolean[] clearable = new boolean[LoggerImpl.CLEAR_MAX];
	
	public static final int CONNECTION = 0;
	public static final int LIGHTNING = 1;
	public static final int OTHER = 2;
	public static final int CLEAR_MAX = 3;
		
	protected LoggerImpl() {
		super();
		
		File logDir = new File(getDirName());
		
		logDir.mkdirs();
		
		File[] files = logDir.listFiles();
		
		if (files != null && files.length > 5) {
			// File names share the log prefix and a timestamp, so sorting puts the oldest first.
			// With 7 files, indices 0 and 1 are deleted, keeping the five newest, including the
			// file just opened by super().
			Arrays.sort(files);
			
			for (int i = 0; i < files.length - 5; i++) {
				files[i].delete();
			}
		}
	}
	
	@Override
	public void log(Logger.Level level, String message) {
		log(level, message, true);
	}
	
	public void log(Logger.Level level, String message, boolean send) {
		// With send false the message stays local and is not forwarded over the connection.
		if (send && Connection.online()) {
			Connection.send("Log", level, message);
		}
		for (PrintStream stream : out) {
			stream.println(format.format(new Date()) + ": " + level + ": " + message);
		}
	}
	
	protected String getDirName() {
		return Resources.RESOURCE_ROOT + "/log";
	}
	
	@Override
	public void error(String message) {
		error(message, OTHER);
	}
	
	@Override
	public void error(Throwable e) {
		super.error(e);
		
		if (beacon != null) {
			beacon.error();
		}
		
		clearable[OTHER] = true;
	}
	
	@Override
	public void warn(String message) {
		warn(message, OTHER);
	}
	
	@Override
	public void warn(Throwable e) {
		super.warn(e);
		
		if (beacon != null) {
			beacon.warn();
		}
		
		clearable[OTHER] = true;
	}
	
	public void warn(String message, int id) {
		super.warn(message);
		
		if (beacon != null) {
			beacon.warn();
		}
		
		clearable[id] = true;
	}
	
	public void error(String message, int id) {
		super.error(message);
		
		if (beacon != null) {
			beacon.error();
		}
		
		clearable[id] = true;
	}
	
	public void clear(int id) {
		clearable[id] = false;
		
		for (boolean val : clearable) {
			if (val) return;
		}
		
		if (beacon != null) {
			beacon.clear();
		}
	}
	
	public void register(LEDButton beacon) {
		Console.get();
		this.beacon = beacon;
	}
}
