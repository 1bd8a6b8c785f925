/*
 * Keeps segments in one random-access file: writeSegment appends a record and returns its offset
 * as id, readSegment seeks back to that offset, and commit rewrites the header with the root
 * offset. Compression, caching and locking follow the factory's flags on each call. With caching
 * on, reads and writes share SharedFileDataCache.segments under the key path#id, which holds
 * undeflated bytes.
 */
package com.britelin.ds.fds;

import com.britelin.ds.DataServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 *  File data server: an 8-byte header holding the root segment's
 *  offset, then segments appended as int length, state byte (0 freed,
 *  1 used, 2 used and deflated) and bytes; a segment's id is its offset
 */
public class i
    implements DataServer
{
    /**
     *  Statistics
     */
    static long bytesRead;
    static long bytesWritten;
    static long segmentsRead;
    static long segmentsWritten;
    static long segmentsAllocated;
    static long segmentsFreed;

    /**
     * The counters are static, so these getters report totals over every instance in the JVM.
     */
    public static long if_() {
	return bytesRead;
    }

    public static long a() {
	return bytesWritten;
    }

    public static long do_() {
	return segmentsRead;
    }

    public static long int_() {
	return segmentsWritten;
    }

    public static long for_() {
	return segmentsAllocated;
    }

    public static long new_() {
	return segmentsFreed;
    }

    String path;
    RandomAccessFile file;
    FileDataServerFactory factory;

    /**
     *  Open the file, or create it empty
     */
    i(String path, boolean create, FileDataServerFactory factory)
	throws IOException
    {
	// Without create, a missing file fails here rather than being made empty by the rw open below.
	if (!create && !new File(path).exists()) {
	    throw new FileNotFoundException(path);
	}
	this.path = path;
	this.factory = factory;
	file = new RandomAccessFile(path, factory.openFileReadonly ? "r" : "rw");
	// Creating drops any old content and writes a zero header, so getRoot reports no root and the
	// first segment gets id 8.
	if (create) {
	    file.setLength(0);
	    file.writeLong(0);
	}
    }

    public byte[] readSegment(long id)
	throws IOException
    {
	String key
	    = path + "#" + id;
	byte[] data
	    = factory.cacheFileData ? (byte[]) SharedFileDataCache.segments.get(key) : null;
	if (data == null) {
	    file.seek(id);
	    // The record is a 4-byte length, the state byte, then the stored bytes, so a 20-byte
	    // stored segment counts as 25 bytes read.
	    data = new byte[file.readInt()];
	    boolean deflated
		= (file.readByte() == 2);
	    file.readFully(data);
	    bytesRead += data.length + 5;
	    segmentsRead++;
	    if (deflated) {
		data = new InflaterInputStream(new ByteArrayInputStream(data)).readAllBytes();
	    }
	    if (factory.cacheFileData) {
		SharedFileDataCache.segments.put(key, data);
	    }
	}
	return data;
    }

    public long writeSegment(byte[] data)
	throws IOException
    {
	byte[] stored
	    = data;
	if (factory.compressSegments) {
	    ByteArrayOutputStream bytes
		= new ByteArrayOutputStream();
	    DeflaterOutputStream deflater
		= new DeflaterOutputStream(bytes);
	    deflater.write(data);
	    deflater.close();
	    stored = bytes.toByteArray();
	}
	// The id is the old file length: on a new 8-byte file a 20-byte uncompressed segment gets id
	// 8, and the next one gets id 33.
	long id
	    = file.length();
	file.seek(id);
	file.write(ByteBuffer.allocate(stored.length + 5)
		   .putInt(stored.length)
		   .put((byte) (factory.compressSegments ? 2 : 1))
		   .put(stored)
		   .array());
	bytesWritten += stored.length + 5;
	segmentsWritten++;
	segmentsAllocated++;
	// The cache gets the uncompressed data, so a later cached read skips inflating.
	if (factory.cacheFileData) {
	    SharedFileDataCache.segments.put(path + "#" + id, data);
	}
	return id;
    }

    public void freeSegment(long id)
	throws IOException
    {
	// Only the state byte after the 4-byte length changes; the record keeps its space until
	// truncate.
	file.seek(id + 4);
	file.writeByte(0);
	segmentsFreed++;
    }

    public long getRoot()
	throws IOException
    {
	file.seek(0);
	return file.readLong();
    }

    /**
     *  Write the header and sync, the file locked meanwhile where set
     */
    public void commit(long root)
	throws IOException
    {
	FileLock lock
	    = factory.lockFile ? file.getChannel().lock() : null;
	try {
	    file.seek(0);
	    file.writeLong(root);
	    // The sync runs while the lock is held, and the finally releases the lock even when the
	    // write fails.
	    file.getFD().sync();
	} finally {
	    if (lock != null) {
		lock.release();
	    }
	}
    }

    public void truncate()
	throws IOException
    {
	// The 8-byte header is kept along with its root offset until the next commit, and the next
	// segment is written at offset 8.
	file.setLength(8);
    }
}
