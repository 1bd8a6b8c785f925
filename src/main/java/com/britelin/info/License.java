/*
 * Reports fixed product strings and licence fields loaded once, when the class initializes, from a
 * properties file. The licence and licensee getters all read that one shared Properties object,
 * keyed by short names such as type, key and contact.
 */
package com.britelin.info;

import java.io.FileInputStream;
import java.util.Properties;

/**
 *  Product and licence information
 */
public class License {

    /**
     *  Licence read from the file named by the system property
     *  britelin.license, else from britelin.license; empty without one
     */
    static Properties license
	= new Properties();
    static {
	try (FileInputStream in
	     = new FileInputStream(System.getProperty("britelin.license", "britelin.license"))) {
	    license.load(in);
	} catch (Exception ex) {
	    // No licence file: every licence field stays empty
	}
    }

    static String get(String key) {
	// A missing key reads as an empty string, never null.
	return license.getProperty(key, "");
    }

    /**
     *  Product
     */
    public static String getProductName() {
	// The product fields are constants and do not depend on the licence file.
	return "Britelin-DB";
    }

    public static String getProductVersion() {
	return "1.0";
    }

    public static String getProductVendor() {
	return "Britelin";
    }

    public static String getProductCopyright() {
	return "Copyright (c) Britelin";
    }

    /**
     *  Licence
     */
    public static String getLicenseType() {
	return get("type");
    }

    public static String getLicenseKey() {
	return get("key");
    }

    public static String getLicenseCreationDate() {
	return get("creation-date");
    }

    public static String getLicenseExpirationDate() {
	// Unlike the other licence getters, this one bypasses get, so a file without expiration-date
	// yields null rather than an empty string.
	return license.getProperty("expiration-date");
    }

    /**
     *  Licensee
     */
    public static String getLicenseeContactPerson() {
	return get("contact");
    }

    public static String getLicenseeOrganization() {
	return get("organization");
    }

    public static String getLicenseeAddress() {
	return get("address");
    }

    public static String getLicenseeContactPhone() {
	return get("phone");
    }

    public static String getLicenseeContactEmail() {
	return get("email");
    }
}
