/*
 * Produces random uppercase hex strings of a requested length. Construction fills a byte buffer of
 * the configured length and can read a resource bundle whose DEBUG and SEED_LENGTH entries
 * override the debug flag and buffer size. Each generateSeed call refills that buffer from
 * SecureRandom, hex-encodes it to twice its length, and cuts the requested number of characters
 * from a randomly chosen start.
 */
package edu.mit.is.security.util.ans.seed.generator.impl;

import java.io.Serializable;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class MITAnsSeedGen implements edu.mit.is.security.util.ans.seed.generator.api.MITAnsSeedGen, Serializable
{
	static final int DEFAULT_SEED_LENGTH = 70;
	static final String DEBUG_PROPERTY_NAME = "DEBUG";
	static final String SEED_LENGTH_PROPERTY_NAME = "SEED_LENGTH";
	/**
	 * Static, so a configuration loaded by any instance switches debug logging for all instances.
	 */
	static boolean DEBUG;
	private transient Log l = Utilities.l;
	private final SecureRandom sr = new SecureRandom();
	private final String className = getClass().getName();
	private final String nameSpace = getClass().getPackage().getName();
	/**
	 * Sets the buffer size in bytes; the hex text is twice as long.
	 */
	private int seedLength;
	private byte[] barray;
	private String configFileName;
	private Properties p;
	
	private void init()
	{
		// Initial buffer; it is replaced if the configuration supplies SEED_LENGTH.
		barray = sr.generateSeed(seedLength);
		if (configFileName != null)
		{
			try
			{
				PropertyResourceBundle prb = (PropertyResourceBundle) ResourceBundle.getBundle(configFileName);
				p = Utilities.getPropertiesFromPRB(prb);
				String s;
				if (p == null) return;
				s = p.getProperty(DEBUG_PROPERTY_NAME);
				DEBUG = (s != null) && (s.equalsIgnoreCase("true"));
				// A non-numeric value throws here and is logged below, leaving the earlier buffer
				// in place.
				if ((s = p.getProperty(SEED_LENGTH_PROPERTY_NAME)) != null) barray = sr.generateSeed(seedLength = Integer.parseInt(s));
			}
			catch (Exception ex)
			{
				l.logMessage("Exception getting configuration file: '" + ex.getLocalizedMessage() + "' (Ignored)");
				l.logException(ex);
			}
		}
	}
	
	public MITAnsSeedGen(int seedLength, String seedGenPropertyFileName)
	{
		this.seedLength = seedLength;
		configFileName = seedGenPropertyFileName;
		init();
	}

	/**
	 * Default constructor. Uses the default seed length and no configuration file.
	 */
	public MITAnsSeedGen()
	{
		this(DEFAULT_SEED_LENGTH, null);
	}
	
	/**
	 * Constructor that specifies a non-default seed length and no configuration file.
	 *  
	 * @param length The length of outputted seed
	 */
	public MITAnsSeedGen(int length)
	{
		this(length, null);
	}
	
	public String generateSeed(int seedLength)
	{
		// Only the buffer's length matters, since every byte is overwritten on each call.
		sr.nextBytes(barray);
		int len = barray.length;
		StringBuffer sb = new StringBuffer(len);
		String s;
		for (int i = 0; i < len; i++)
		{
			sb.append(String.format("%02x", barray[i]));
		}
		s = sb.toString();
		len = s.length();
		// The start falls in [0, len-2]; for 70 bytes, len is 140 and index lies in 0..138.
		int index = (int) (Math.random() * (len - 1));
		if (index < 0) index = -index;
		// Free room after the cut; with len 140, length 20 and index 30, offset is 89, so
		// characters 30 to 49 are returned.
		int offset = (len - 1 - seedLength) - index;
		if (DEBUG) l.logMessage("Len = " + len + ", Index = " + index + ", offset = " + offset);
		if (offset == 0)
		{
			if (DEBUG) l.logMessage("offset == 0: hex.substring(" + offset + ")");
			return s.substring(offset, offset + seedLength).toUpperCase();
		}
		else if (offset > 0)
		{
			if (DEBUG) l.logMessage("offset > 0");
			return s.substring(index, index + seedLength).toUpperCase();
		}
		else if (offset < 0)
		{
			if (DEBUG) l.logMessage("offset < 0");
			// With index 130 and length 20 the offset is -11, so the first 20 characters are used;
			// lengths above len make substring throw.
			return s.substring(0, seedLength).toUpperCase();
		}
		else
		{
			// We should NEVER reach here!
			return null;
		}
	}
}
