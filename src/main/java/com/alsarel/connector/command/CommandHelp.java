/*
 * Shared helpers for the commands: print a help text resource stored next to a class, recognize
 * the help flags, and print version attributes from the jar manifest.
 */
package com.alsarel.connector.command;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.apache.commons.io.IOUtils;

public class CommandHelp {

	public static void printHelp(Class<?> clz, String help) throws IOException {
		// The resource name is resolved relative to the package of clz, so each command keeps its
		// help file beside its class.
		try (InputStream is = clz.getResourceAsStream(help)) {
			System.out.println(IOUtils.toString(is));
		}
	}

	public static boolean isPrintHelp(String option) {
		return "-h".equals(option) || "-?".equals(option) || "-help".equals(option);
	}

	/**
	 * Every error is swallowed, and nothing is printed when no manifest is found.
	 */
	public static void printVersion(Class<?> clz) {
		try {
			Manifest manifest = getManifest(clz);
			if (manifest != null) {
				Attributes attr = manifest.getMainAttributes();
				String version = attr.getValue("Implementation-Title")
						+ " version: " + attr.getValue("Implementation-Version") 
						+ ", revision: "  + attr.getValue("Implementation-Build"); 
				System.out.println(version);
			} 
		} catch (Exception e) {			}
	}

	private static Manifest getManifest(Class<?> clz) throws MalformedURLException, IOException {
		String resource = clz.getName().replace(".", "/") + ".class";
		URL url = clz.getClassLoader().getResource(resource);
		if (url == null)
			return null;
		String cp = url.toString();
		// Only a jar: URL has a manifest to read, so a class loaded from a directory yields null.
		if (!cp.startsWith("jar"))
			return null;
		// The class URL is cut just after the '!' separator. For example,
		// jar:file:/a/c.jar!/com/x/Main.class becomes jar:file:/a/c.jar!/META-INF/MANIFEST.MF.
		String path = cp.substring(0, cp.lastIndexOf('!') + 1) + "/META-INF/MANIFEST.MF";
		try (InputStream is = new URL(path).openStream()) {
			return new Manifest(is);
		}
	}
	
}
