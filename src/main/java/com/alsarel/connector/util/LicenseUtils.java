/*
 * Checks that a connector service is covered by a license before it runs. verifyService skips the
 * check for FSG, DBG and REPROC and otherwise tests the verified license's subject with
 * Utils.isAvaliableLicense. verifyLicense tries a cnt.lic found by getDefaultLicenseFile, then
 * bin/verify.lic with bin/verify2.lic as fallback, and finally reads a key from the console and
 * saves it to the chosen file.
 */
package com.alsarel.connector.util;

import com.alsarel.commons.license.License;
import com.alsarel.commons.license.LicenseException;
import com.alsarel.commons.license.LicenseManager;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseUtils {
	private static Logger log = LoggerFactory.getLogger(LicenseUtils.class);
	
	private static final String SUBJECT = "KGY2";
	
	public static void verifyService(String service) throws LicenseException, IOException {
		if(!"FSG".equalsIgnoreCase(service)&&!"DBG".equalsIgnoreCase(service)&&!"REPROC".equalsIgnoreCase(service)) {
			License license = verifyLicense();
			log.info("--- license information ---\n{}", license.toString());
			
			if(license == null || !Utils.isAvaliableLicense(service, license.getSubject()))
				throw new LicenseException("Your license does not include " + service + " connector.");
		}
	}
	
	private static License verifyLicense() throws LicenseException, IOException {
		LicenseManager licenseManager = new LicenseManager();
		File licFile = LicenseUtils.getDefaultLicenseFile();
		
		if(licFile != null && licFile.exists()) {
			return licenseManager.verify(licFile, -1, SUBJECT);
		}
		else {
			if(licFile == null) {
				licFile = Config.getFile("bin/verify.lic");
			
				if(licFile.exists()) 
					return verifyLicense(licenseManager, licFile);
			}

			// Reached when cnt.lic's path is known but the file is absent, or when bin/verify.lic
			// is absent; the key is verified before it is written, so a rejected key throws and
			// nothing is saved.
			String licKey = Utils.readStringFromConsole("Enter license key");
			License lic = licenseManager.verify(licKey, -1, SUBJECT);
			FileUtils.writeStringToFile(licFile, licKey);
			return lic;
		}
	}
	
	private static License verifyLicense(LicenseManager licenseManager, File licFile) throws LicenseException {
		try {
			return licenseManager.verify(licFile, -1, SUBJECT);
		} 
		catch(LicenseException le) {
			// The second file's own exception propagates if it also fails.
			File licFile2 = Config.getFile("bin/verify2.lic");
			
			if(!licFile2.exists())
				throw le;
			
			return licenseManager.verify(licFile2, -1, SUBJECT);
		}
	}
	
	// Looks for licenses/cnt.lic next to the nearest enclosing "ext" directory of the app home
	private static File getDefaultLicenseFile() {
		if (Config.getAppHome().contains("ext")) {
			File appHomeFile = new File(Config.getAppHome());
			// For app home /opt/ext/app the walk stops at /opt/ext and yields
			// /opt/licenses/cnt.lic, or null when /opt/licenses is not a directory.
			while(( appHomeFile = appHomeFile.getParentFile()) != null ) {
				if ( "ext".equals(appHomeFile.getName()) ) {
					appHomeFile = new File(appHomeFile.getParentFile(), "licenses");
					return appHomeFile.isDirectory()? new File(appHomeFile, "cnt.lic"):null;
				}
			}
		}
		
		return null;
	}

}
