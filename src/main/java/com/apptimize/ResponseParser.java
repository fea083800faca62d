/*
 * Base for parsers that turn a response stream into a T; it holds the ConfigFetcher and four
 * public request fields that start as null.
 */
package com.apptimize;

import java.io.InputStream;

abstract class ResponseParser<T> {
    final ConfigFetcher configFetcher;

    ResponseParser(ConfigFetcher configFetcher) {
        this.configFetcher = configFetcher;
        this.endpoint = null;
        this.apiKey = null;
        this.contentType = null;
        this.path = null;
    }

    public abstract T parse(InputStream stream);

    public String endpoint;
    public String apiKey;
    public String contentType;
    public String path;

}
