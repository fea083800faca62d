package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.util.List;

public interface ConnectionFactory {
    BinaryTransport connect(URI uri, ConnectOptions options, List<Pair<String, String>> headers);
}
