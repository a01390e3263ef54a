/*
 * Abstract factory that hands out seed generator instances.
 */
package edu.mit.is.security.util.ans.seed.generator.api;

import java.io.Serializable;

public interface MITAnsSeedGenFactory extends Serializable
{
	public MITAnsSeedGen getSeedGen();
}
