package com.britelin.pdom;

import com.britelin.ds.fds.SharedFileDataCache;

/**
 *  PDOMs last used, by URI and root segment
 */
public class SharedNodePageCache {

    static SharedFileDataCache pdoms
	= new SharedFileDataCache(16);

    public static void setSize(int size) {
	pdoms.resize(size);
    }
}
