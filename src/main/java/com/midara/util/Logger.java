/*
 * Process-wide logger that writes each message to every registered PrintStream, with a single
 * LoggerImpl instance built lazily by get(). Construction resets the shared stream list, then adds
 * standard output and a timestamped file in the directory named by the subclass. The level methods
 * route through the abstract log, and throwables are first rendered as stack-trace text.
 */
package com.midara.util;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public abstract class Logger {
	
	public enum Level {
		INFO, WARNING, ERROR;
	}
	
    /**
     * The first call builds the LoggerImpl, whose constructor also opens the log file.
     */
    public static Logger get() {
		if (instance == null) {
			instance = new LoggerImpl();
		}
		
		return instance;
	}
	
	public void register(PrintStream stream) {
		out.add(stream);
	}
	
	public void error(String message) {
		log(Level.ERROR, message);
	}
	
	public void error(Throwable e) {
		log(Level.ERROR, getStackTrace(e));
	}
	
	public void warn(String message) {
		log(Level.WARNING, message);
	}
	
	public void warn(Throwable e) {
		log(Level.WARNING, getStackTrace(e));
	}
	
	public void info(String message) {
		log(Level.INFO, message);
	}
	
	protected abstract void log(Level level, String message);
	
	protected abstract String getDirName();
	
	
	private final int STACKTRACE_INITIAL_BUFSIZE = 1024;
	
	private static Logger instance;
	protected static List<PrintStream> out;
	/**
	 * Shared by getDateFormat and by subclasses; the yyMMdd-HHmmss pattern makes file names and
	 * line timestamps sort in time order.
	 */
	protected static SimpleDateFormat format;
	
	protected static DateFormat getDateFormat() {
		if (format == null) {
			format = new SimpleDateFormat("yyMMdd-HHmmss");
		}
		
		return format;
	}
	
    private String getStackTrace(Throwable e) {
    	StringWriter s = new StringWriter(STACKTRACE_INITIAL_BUFSIZE);
    	PrintWriter w = new PrintWriter(s);
    	
    	e.printStackTrace(w);
    	
        return s.toString();
    }
    
    protected Logger() {
		out = new ArrayList<PrintStream>();
    	
		register(System.out);
		registerFile();
    }
    
    protected void registerFile() {
		try {
			String dir = getDirName();
			
			new File(dir).mkdirs();
			
			// The name is log plus the start timestamp, so file names in the directory order
			// chronologically.
			String filename = dir + "/log" + getDateFormat().format(new Date()) + ".txt";
			
			register(new PrintStream(filename));
		} catch (IOException e) {
			error(e);
		}
    }
}
