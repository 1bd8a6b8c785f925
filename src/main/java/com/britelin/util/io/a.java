package com.britelin.util.io;

import java.io.IOException;
import java.io.InputStream;

/**
 *  Stream helper
 */
public class a {

    /**
     *  Read a stream to its end as text, and close it
     */
    public static String if_(InputStream in) throws IOException {
	try {
	    return new String(in.readAllBytes());
	} finally {
	    in.close();
	}
    }
}
