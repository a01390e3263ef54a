/*
 * Tests the seed generator driver end to end. Each drive call runs the driver's main in a fresh
 * JVM inside a temporary folder. The tests then read back the destination file, its .BAK copy and
 * the MITAnsSeedGenerator.log that the driver leaves there, finding seeds with the line-anchored
 * SEED pattern. Other tests call MITAnsSeedGen directly. Two factory subclasses check that a
 * factory builds the generator class its settings name, and that it refuses when GENERATOR_IMPL is
 * absent.
 */
package edu.mit.is.security.util.ans.seed.generator.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MITAnsSeedGenDriverTest
{
	/**
	 * Two lines of source content; the destination must start with them verbatim and carry the
	 * seed line after them.
	 */
	private static final String SOURCE = "NAMES.DIRECTORY_PATH = (TNSNAMES)\nSQLNET.AUTHENTICATION_SERVICES = (NTS)\n";
	/**
	 * Multiline mode lets ^ and $ anchor on any line of the file; group 1 is the seed, which may
	 * be empty because \S* allows zero characters.
	 */
	private static final Pattern SEED = Pattern.compile("(?m)^SQLNET\\.CRYPTO_SEED = (\\S*)$");

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** Runs the driver's main in its own JVM (it ends with System.exit), in the temporary folder. */
	private int drive(String... args) throws Exception
	{
		// Four fixed slots (java binary, -cp, class path, main class) precede the driver's own
		// arguments, so three arguments give an array of seven.
		String[] command = new String[args.length + 4];
		command[0] = System.getProperty("java.home") + "/bin/java";
		command[1] = "-cp";
		command[2] = System.getProperty("java.class.path");
		command[3] = MITAnsSeedGenDriver.class.getName();
		System.arraycopy(args, 0, command, 4, args.length);
		// inheritIO shows the child's output in the test console; waitFor returns the exit code
		// that the tests compare with 0 or 1.
		return new ProcessBuilder(command).directory(dir.getRoot()).inheritIO().start().waitFor();
	}

	private String read(String name) throws Exception
	{
		return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()));
	}

	private String seedOf(String name) throws Exception
	{
		Matcher m = SEED.matcher(read(name));
		// Fails the test outright when the file has no seed line, instead of returning null.
		assertTrue(m.find());
		return m.group(1);
	}

	@Test
	public void driverCopiesTheSourceAndAppendsASeedOfTheAskedLength() throws Exception
	{
		Files.write(dir.newFile("src.ora").toPath(), SOURCE.getBytes());
		assertEquals(0, drive("src.ora", "dest.ora", "40"));
		assertTrue(read("dest.ora").startsWith(SOURCE));
		assertTrue(seedOf("dest.ora").matches("[0-9A-F]{40}"));
		assertTrue(read("MITAnsSeedGenerator.log").contains("UPDATE SUCCESSFUL"));
	}

	@Test
	public void existingDestinationIsBackedUpAndGetsANewSeed() throws Exception
	{
		Files.write(dir.newFile("src.ora").toPath(), SOURCE.getBytes());
		assertEquals(0, drive("src.ora", "dest.ora", "40"));
		String first = read("dest.ora");
		assertEquals(0, drive("src.ora", "dest.ora", "40"));
		// The second run must move the first output to dest.ora.BAK unchanged and write a new seed
		// that differs from the old one.
		assertEquals(first, read("dest.ora.BAK"));
		assertNotEquals(seedOf("dest.ora.BAK"), seedOf("dest.ora"));
	}

	@Test
	public void missingOrEmptySourceIsReportedAndNothingIsWritten() throws Exception
	{
		assertEquals(1, drive("nosuch.ora", "dest.ora"));
		assertTrue(read("MITAnsSeedGenerator.log").contains("Source file 'nosuch.ora' does not exist."));
		dir.newFile("empty.ora");
		assertEquals(1, drive("empty.ora", "dest.ora"));
		assertTrue(read("MITAnsSeedGenerator.log").contains("Source file 'empty.ora' is empty."));
		// Neither failing run may create the destination file.
		assertTrue(!new File(dir.getRoot(), "dest.ora").exists());
	}

	@Test
	public void noArgumentsGiveTheUsageAndABadKeyLengthTheDefault() throws Exception
	{
		assertEquals(1, drive());
		assertTrue(read("MITAnsSeedGenerator.log").contains("Usage: "));
		Files.write(dir.newFile("src.ora").toPath(), SOURCE.getBytes());
		// A length that is not a number still exits with 0 and yields a seed of DEFAULT_KEY_LENGTH
		// characters.
		assertEquals(0, drive("src.ora", "dest.ora", "forty"));
		assertEquals(MITAnsSeedGenDriver.DEFAULT_KEY_LENGTH, seedOf("dest.ora").length());
	}

	@Test
	public void seedHasTheAskedLengthInUpperCaseHex()
	{
		assertTrue(new MITAnsSeedGen().generateSeed(40).matches("[0-9A-F]{40}"));
		String seeds = "";
		// 50 seeds of 70 digits give 3500 digits. With uniform digits about 219 would be F, and
		// the check below fails only when 700 or more are F.
		for (int i = 0; i < 50; i++)
		{
			seeds += new MITAnsSeedGen().generateSeed(70);
		}
		// each hex digit about as often as another: F about one in sixteen
		assertTrue(seeds.replace("F", "").length() > seeds.length() * 4 / 5);
		// 100 random bytes from the generator's settings give 200 hex digits to take a seed from
		assertEquals(150, new MITAnsSeedGen(70, OtherImplFactory.class.getName()).generateSeed(150).length());
	}

	@Test
	public void factoryHandsOutTheGeneratorItsSettingsName()
	{
		assertTrue(new OtherImplFactory().getSeedGen() instanceof OtherSeedGen);
	}

	@Test
	public void factoryWithoutGeneratorImplRefusesToHandOutAGenerator()
	{
		try
		{
			// getSeedGen must throw a RuntimeException whose message names GENERATOR_IMPL;
			// returning normally reaches fail.
			new NoImplFactory().getSeedGen();
			fail("a generator without GENERATOR_IMPL");
		}
		catch (RuntimeException ex)
		{
			assertTrue(ex.getMessage().contains("GENERATOR_IMPL"));
		}
	}
}

/** A factory whose settings (NoImplFactory.properties) lack GENERATOR_IMPL. */
class NoImplFactory extends MITAnsSeedGenFactory
{
}

/** A factory whose settings (OtherImplFactory.properties) name OtherSeedGen. */
class OtherImplFactory extends MITAnsSeedGenFactory
{
}

/** Another generator of the api's interface. */
class OtherSeedGen implements edu.mit.is.security.util.ans.seed.generator.api.MITAnsSeedGen
{
	/**
	 * The class only has to exist so that a factory can instantiate it; it returns null for any
	 * length.
	 */
	public String generateSeed(int length)
	{
		return null;
	}
}
