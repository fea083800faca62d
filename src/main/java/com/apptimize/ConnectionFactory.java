/*
 * Creates a BinaryTransport for a URI, a listener and a list of header name-value pairs.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface ConnectionFactory {
    BinaryTransport connect(URI uri, TransportListener listener, List<Pair<String, String>> headers);
}
