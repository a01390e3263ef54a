/*
 * Builds seed generators by reflection: the constructor loads a resource bundle named after the
 * runtime class into Properties held in p, and getSeedGen reads GENERATOR_IMPL from p as a class
 * name and creates that class with its no-argument constructor.
 */
package edu.mit.is.security.util.ans.seed.generator.impl;

import java.io.Serializable;
import java.util.Properties;
import java.util.PropertyResourceBundle;

public class MITAnsSeedGenFactory implements edu.mit.is.security.util.ans.seed.generator.api.MITAnsSeedGenFactory, Serializable{

	final static String IMPLEMENTATION_PROPERTY_NAME = "GENERATOR_IMPL";
	private PropertyResourceBundle prb;
    private Properties p;
    /**
     * Copied from Utilities.l when this class initializes, so a Log that getLog creates later is
     * not seen here.
     */
    static Log l = Utilities.l;
    final static int DEFAULT_SEED_LENGTH=70;
    final static String SEED_LENGTH_PROPERTY_NAME = "SEED_LENGTH";
    private int seedLength = DEFAULT_SEED_LENGTH;

	public MITAnsSeedGenFactory(){
		super();
		init();
	}

	private void init(){
		try {
			String className = this.getClass().getName();
			// getName gives the fully qualified runtime class name, so a subclass looks up its own
			// bundle rather than this class's.
			this.p = Utilities.getPropertiesFromPRB(className);
		} catch (Exception ex) {
			RuntimeException rex = new RuntimeException(ex.getLocalizedMessage());
			rex.initCause(ex);
            l.logException(ex);
			throw rex;
		}
	}

	public edu.mit.is.security.util.ans.seed.generator.api.MITAnsSeedGen getSeedGen(){
		String seedGenName = null;
		edu.mit.is.security.util.ans.seed.generator.api.MITAnsSeedGen gen = null;
		try {
			if(this.p!=null){
                        seedGenName = this.p.getProperty(IMPLEMENTATION_PROPERTY_NAME);
                        if(seedGenName==null){
                            // Thrown inside the try, so the catch below replaces it with a new
                            // RuntimeException carrying only its message.
                            throw new RuntimeException("Mandatory property 'GENERATOR_IMPL' not specified"
                                + " to Factory! Please check configuration.");
                        }
			}
			gen = (edu.mit.is.security.util.ans.seed.generator.api.MITAnsSeedGen)Class.forName(seedGenName).newInstance();
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new RuntimeException(ex.getLocalizedMessage());
		}
		return gen;
	}


}
