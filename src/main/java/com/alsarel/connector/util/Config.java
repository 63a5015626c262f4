/*
 * Holds process-wide state in one static instance: string variables, free-form options, text
 * filters keyed by name, and the directory given by the app.home system property. instantiate must
 * run before any other static method, since each of them dereferences the instance. Variables
 * persist as a Java properties file under app home through load and save.
 */
package com.alsarel.connector.util;

import com.alsarel.connector.core.TextFilter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;

public class Config {
	private Properties variables;
    private Map<String, Object> options; 
    private Map<String, TextFilter> filters;
    private File appHome;
    
    private static Config config = null;
    
    private Config() {
    	variables = new Properties();
    	options = new HashMap<String, Object>();
    	filters = new HashMap<String, TextFilter>();
    	appHome = new File(System.getProperty("app.home"));
    }
    
	/**
	 * Repeated calls do nothing once the instance exists; if app.home is unset, it throws and
	 * creates nothing.
	 */
	public static void instantiate() {
		if (config == null) {
			if (System.getProperty("app.home") == null) {
				throw new IllegalStateException("Java system property 'app.home' is not set.");
			}
			
			config = new Config();
		}
	}
	
	public static Properties getVariables() {
		return config.variables;
	}

	public static String getVariable(String varName) {
		return config.variables.getProperty(varName);
	}

    /**
     * A null value is ignored, so an existing variable keeps its value; other values are stored as
     * their toString.
     */
    public static void setVariable(String name, Object value) {
    	if (value != null) {
    		config.variables.setProperty(name, value.toString());
    	}
	}
    
    public static String getAppHome() {
    	return config.appHome.getAbsolutePath();
    }
    
    public static TextFilter getFilter(String name) {
    	return config.filters.get(name);
    }
    
    public static void addFilter(TextFilter filter) {
    	// A filter with the same name replaces the one registered before it.
    	config.filters.put(filter.getName(), filter);
    }
    
    public static File getFile(String child) {
    	return new File(config.appHome, child);
    }
    
    /**
     * A "job" variable, when set, overrides jobId; with job=nightly the file is
     * data/nightly.status whatever jobId is passed.
     */
    private static File getStatusFile(String jobId) {
    	return getFile("data/" + StringUtils.defaultString(getVariable("job"), jobId) + ".status");
    }
    
    public static Config load(String jobId) {
    	// Merges into the current variables: keys found in the file overwrite, and all other keys
    	// are kept.
    	load(getStatusFile(jobId), config.variables);
    	return config;
    }

    /**
     * Creates the data directory first; a write failure is thrown to the caller.
     */
    public static void save(String jobId) throws IOException {
		OutputStream output = null;
		
		try {
			File file = getStatusFile(jobId);
			FileUtils.forceMkdir(file.getParentFile());
			output = new FileOutputStream(file);
			config.variables.store(output, "");
		} finally {
			IOUtils.closeQuietly(output);
		}
    }

    public static Map<String, Object> getOptions() {
    	return config.options;
    }
    
    public static void setOption(String option, Object value) {
    	config.options.put(option, value);
    }
    
    public static Object getOption(String option) {
    	return config.options.get(option);
    }
    
    public static boolean hasOption(String option) {
    	return config.options.containsKey(option);
    }

    /**
     * A missing file leaves props untouched, and a read error is swallowed, so callers cannot tell
     * a failed read from an absent file.
     */
    private static void load(File file, Properties props) {
		InputStream input = null;
		
		try {
			if (file.exists()) {
				input = new FileInputStream(file);
				props.load(input);
			}
		} catch (IOException e) {
			// ignored.
		} finally {
			IOUtils.closeQuietly(input);
		}
	}

}
