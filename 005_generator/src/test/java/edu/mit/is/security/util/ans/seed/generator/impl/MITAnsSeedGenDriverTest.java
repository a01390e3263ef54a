package edu.mit.is.security.util.ans.seed.generator.impl;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MITAnsSeedGenDriverTest
{
	@Test
	public void seedHasTheAskedLengthInUpperCaseHex()
	{
		assertTrue(new MITAnsSeedGen().generateSeed(40).matches("[0-9A-F]{40}"));
	}
}
