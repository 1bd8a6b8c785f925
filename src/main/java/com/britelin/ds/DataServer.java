package com.britelin.ds;

import java.io.IOException;

/**
 *  Storage of segments, one of them the root
 */
public interface DataServer {

    byte[] readSegment(long id) throws IOException;

    /**
     *  Allocates a new segment holding data, and returns its id
     */
    long writeSegment(byte[] data) throws IOException;

    void freeSegment(long id) throws IOException;

    /**
     *  The root segment's id, 0 where there is none
     */
    long getRoot() throws IOException;

    void commit(long root) throws IOException;

    /**
     *  Drops every segment
     */
    void truncate() throws IOException;
}
