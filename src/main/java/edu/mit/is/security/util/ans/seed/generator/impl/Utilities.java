/*
 * Static helpers: create an object from a class name, copy a resource bundle's entries into
 * Properties, and lazily open one shared Log on a file.
 */
package edu.mit.is.security.util.ans.seed.generator.impl;

import java.io.File;
import java.io.FileWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Properties;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public final class Utilities implements Serializable{

    static Log l;

	@SuppressWarnings("unchecked")
	static Object getFactory(String factoryName) throws Exception{
		Object o = null; Class factory;
		// The name is trimmed before the check and then used trimmed, so "  a.B " loads a.B, while
		// a blank name throws.
		if( factoryName==null || ((factoryName=factoryName.trim()).length() == 0) ){
			throw new Exception("Null or empty factory specified!");
		}
		try{
            factory = Class.forName(factoryName);
			o = factory.newInstance();
		}catch(Exception ex){
			ex.printStackTrace();
			throw ex;
		}
		return o;
	}

	static Properties getPropertiesFromPRB(String prbName) throws Exception{
		Properties properties = null;
		// The cast fails with ClassCastException when the bundle found is not a
		// PropertyResourceBundle.
		PropertyResourceBundle prb = (PropertyResourceBundle)ResourceBundle.getBundle(prbName);
		properties = getPropertiesFromPRB(prb);
		return properties;
	}

	static Properties getPropertiesFromPRB(PropertyResourceBundle prb){
		Properties properties = null;
		if(prb!=null){
			properties = new Properties();
			Enumeration keys = prb.getKeys();
			String key;
			while(keys.hasMoreElements()){
				key = (String)keys.nextElement();
				// handleGetObject reads only this bundle's own entries, not those of a parent
				// bundle.
				properties.setProperty(key,(String)prb.handleGetObject(key));
			}
		}
		return properties;
	}

	 /**
	  * Synchronized and returning any existing l, so concurrent first calls create one Log and
	  * later fileName arguments are ignored.
	  */
	 static synchronized Log getLog(String fileName){
		FileWriter fw = null;
		File f = null;
		if(l!=null){
			return l;
		}
		try {
			f = new File(fileName);
			if(f.exists()){
			}
			// This FileWriter constructor overwrites an existing file rather than appending to it.
			fw = new FileWriter(f);
			l = Log.getInstance(fw);
		} catch (Exception ex) {
			ex.printStackTrace();
			l = Log.getInstance(null);
		}
		return l;
	}

}
