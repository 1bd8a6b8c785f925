package com.britelin.util;

/**
 *  Class loading helper
 */
public class c {

    /**
     *  New instance of the named class, null where it can't be loaded
     */
    public static Object do_(String className) {
	try {
	    return Class.forName(className).getDeclaredConstructor().newInstance();
	} catch (Throwable ex) {
	    return null;
	}
    }
}
