package com.britelin.pdom;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerFactory;

/**
 *  Creates and opens PDOMs
 */
public class PDOMFactory {

    DataServerFactory dataServerFactory;
    boolean maintainStructureIndex;

    /**
     *  Registers dsf, which also serves URIs with no scheme
     */
    public PDOMFactory(DataServerFactory dsf) {
	dataServerFactory = dsf;
	DataServerFactory.registerFactory(dsf);
    }

    public void setMaintainStructureIndex(boolean b) {
	maintainStructureIndex = b;
    }

    DataServer newDataServer(String uri, boolean create)
	throws Exception
    {
	DataServerFactory dsf
	    = DataServerFactory.getFactory(uri);
	return ((dsf == null) ? dataServerFactory : dsf).newDataServer(uri, create);
    }

    /**
     *  A new empty PDOM in a new file
     */
    public PDOM createFromURI(String uri)
	throws Exception
    {
	return new PDOM(uri, newDataServer(uri, true), 0, maintainStructureIndex);
    }

    /**
     *  The stored PDOM, from the cache where it is there
     */
    public PDOM openFromURI(String uri)
	throws Exception
    {
	DataServer server
	    = newDataServer(uri, false);
	long root
	    = server.getRoot();
	PDOM pdom
	    = (PDOM) SharedNodePageCache.pdoms.get(uri + "#" + root);
	return (pdom != null) ? pdom : new PDOM(uri, server, root, false);
    }
}
