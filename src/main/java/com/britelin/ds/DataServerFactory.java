package com.britelin.ds;

import java.io.IOException;
import java.util.Hashtable;

/**
 *  Hands out data servers for the URIs of a scheme
 */
public abstract class DataServerFactory {

    /**
     *  Registered factories by scheme, colon included
     */
    static Hashtable factories
	= new Hashtable();

    public static void registerFactory(DataServerFactory factory) {
	factories.put(factory.getDataServerScheme(), factory);
    }

    /**
     *  The factory registered for the uri's scheme, or null
     */
    public static DataServerFactory getFactory(String uri) {
	int colon
	    = uri.indexOf(':');
	return (colon < 0) ? null : (DataServerFactory) factories.get(uri.substring(0, colon + 1));
    }

    public abstract String getDataServerScheme();

    public abstract DataServer newDataServer(String uri, boolean create)
	throws IOException;
}
