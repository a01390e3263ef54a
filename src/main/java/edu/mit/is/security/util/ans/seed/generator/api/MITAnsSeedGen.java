package edu.mit.is.security.util.ans.seed.generator.api;

import java.io.Serializable;

/**
 * Extends Serializable, so implementations and their non-transient fields must be serializable
 * too.
 */
public interface MITAnsSeedGen extends Serializable
{
	/**
	 * This method generates a seed of the length determined by the parameter.
	 *  
	 * @param length Length of seed to be generated
	 * @return MIT-generated seed of length 'length'
	 */
	public String generateSeed(int length);
}
