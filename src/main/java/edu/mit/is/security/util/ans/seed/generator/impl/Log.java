/*
 * Process-wide logger whose state (writer, enabled flag, calendar) is all static and shared by
 * every caller. getInstance builds the single instance and picks the writer, falling back to
 * standard error. logMessage and logException each stamp the current time of day, write to the
 * shared writer and flush, printing their own write failures to standard error instead of
 * throwing. setWriter and setEnabled change the shared state for all later calls.
 */
package edu.mit.is.security.util.ans.seed.generator.impl;

import java.io.BufferedReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Calendar;

public final class Log
{
	/**
	 * One Calendar is reused for every timestamp, so the synchronized logging methods keep callers
	 * from overwriting each other's time.
	 */
	private static Calendar cal = Calendar.getInstance();
	private static boolean isEnabled = true;
	private static Writer writer;
	private static Log instance;
	/**
	 * The fallback applies only when the system property is absent.
	 */
	protected static final String LINE_SEPARATOR = System.getProperty("line.separator", "\r\n\r\n");
	
	/**
	 * Constructing the instance also re-enables logging and replaces any writer already set.
	 */
	private Log(boolean enable, Writer writer)
	{
		isEnabled = enable;
		Log.writer = (writer != null ? writer : new OutputStreamWriter(System.err));
	}

	/**
	 * Only the first call creates the instance; later calls return it unchanged and ignore their
	 * writer argument.
	 */
	public static synchronized Log getInstance(Writer w)
	{
		if (instance == null) instance = new Log(true, w);
		return instance;
	}

	public static synchronized Log getInstance()
	{
		return getInstance(null);
	}
	
	/**
	 * The previous writer is flushed and closed before it is replaced, so a caller must not pass a
	 * writer that is still in use elsewhere.
	 */
	public static synchronized void setWriter(Writer w)
	{
		if (writer != null)
		{
			try { writer.flush(); writer.close(); } catch (Exception ex) { ex.printStackTrace(); }
		}
		writer = w;
	}
	
	public static synchronized void setEnabled(boolean enabled)
	{
		isEnabled = enabled;
	}

	public static synchronized void logMessage(String message)
	{
		if (!isEnabled) return;
		cal.setTimeInMillis(System.currentTimeMillis());
		StringBuffer sb = new StringBuffer(101);
		// Fields are not zero-padded, so 9:05:03.007 prints as "9_5_3.7: ".
		sb.append(cal.get(Calendar.HOUR_OF_DAY)).append("_").append(cal.get(Calendar.MINUTE)).append("_")
		  .append(cal.get(Calendar.SECOND)).append(".").append(cal.get(Calendar.MILLISECOND)).append(": ")
		  .append(message)
		  .append(LINE_SEPARATOR);
		try
		{
			synchronized (writer)
			{
				writer.write(sb.toString());
			}
			writer.flush();
		}
		catch (Exception ex) { ex.printStackTrace(); }
	}

	/**
	 * Writes a timestamped header with the exception's message, then its stack trace, then two
	 * blank separators, and flushes once at the end.
	 */
	public static synchronized void logException(Exception ex)
	{
		if (!isEnabled) return;
		cal.setTimeInMillis(System.currentTimeMillis());
		StringBuffer sb = new StringBuffer(101);
		sb.append(cal.get(Calendar.HOUR_OF_DAY)).append("_").append(cal.get(Calendar.MINUTE)).append("_")
		  .append(cal.get(Calendar.SECOND)).append(".").append(cal.get(Calendar.MILLISECOND)).append(": ")
		  .append("Exception occurred: ").append(ex.getLocalizedMessage()).append(LINE_SEPARATOR);
		sb.append(LINE_SEPARATOR).append("STACK TRACE:").append(LINE_SEPARATOR).append(LINE_SEPARATOR);
		PrintWriter pw = null;
		StringWriter sw = null;
		StringReader sr = null;
		BufferedReader br = null;
		String s = null;
		String line = null;
		try
		{
			synchronized (writer)
			{
				writer.write(sb.toString());
			}
			sw = new StringWriter(101);
			pw = new PrintWriter(sw);
			// The trace is printed into a string buffer first so it can be rewritten line by line
			// with the configured separator.
			ex.printStackTrace(pw);
			s = sw.getBuffer().toString();
			sr = new StringReader(s);
			br = new BufferedReader(sr);
			while ((line = br.readLine()) != null)
			{
				synchronized (writer)
				{
					writer.write(line);
					writer.write(LINE_SEPARATOR);
				}
			}
			writer.write(LINE_SEPARATOR);
			writer.write(LINE_SEPARATOR);
			writer.flush();
		}
		catch (Exception logEx) { logEx.printStackTrace(); }
		finally
		{
			// Closing the in-memory streams releases nothing external; close failures are
			// swallowed so they cannot mask the logging outcome.
			try { if (pw != null) pw.close(); if (sw != null) sw.close(); } catch (Exception ignored) {}
			pw = null;
			sw = null;
			try { if (br != null) br.close(); if (sr != null) sr.close(); } catch (Exception ignored) {}
			br = null;
			sr = null;
		}
	}
}
