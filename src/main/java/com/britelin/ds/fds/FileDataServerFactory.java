package com.britelin.ds.fds;

import com.britelin.ds.DataServer;
import com.britelin.ds.DataServerFactory;

import java.io.IOException;

/**
 *  Data servers over files, scheme fds:
 */
public class FileDataServerFactory
    extends DataServerFactory
{
    boolean openFileReadonly;
    boolean compressSegments;
    boolean cacheFileData;
    boolean lockFile;

    public void setOpenFileReadonly(boolean b) {
	openFileReadonly = b;
    }

    public void setCompressSegments(boolean b) {
	compressSegments = b;
    }

    public void setCacheFileData(boolean b) {
	cacheFileData = b;
    }

    public void setLockFile(boolean b) {
	lockFile = b;
    }

    public String getDataServerScheme() {
	return "fds:";
    }

    /**
     *  Data server for the file the uri names, with or without its scheme
     */
    public DataServer newDataServer(String uri, boolean create)
	throws IOException
    {
	String scheme
	    = getDataServerScheme();
	return new i(uri.startsWith(scheme) ? uri.substring(scheme.length()) : uri, create, this);
    }
}
