package com.britelin.ds.fds;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 *  Entries last used, the eldest dropped past the size; the shared one
 *  holds segments by file path and segment id
 */
public class SharedFileDataCache
    extends LinkedHashMap
{
    static SharedFileDataCache segments
	= new SharedFileDataCache(64);

    int limit;

    public SharedFileDataCache(int limit) {
	super(16, 0.75f, true);
	this.limit = limit;
    }

    protected boolean removeEldestEntry(Map.Entry eldest) {
	return size() > limit;
    }

    /**
     *  Number of entries kept; 0 turns caching off
     */
    public void resize(int size) {
	limit = size;
	clear();
    }

    public static void setSize(int size) {
	segments.resize(size);
    }
}
