/*
 * Generic holder of one ServiceProvider and one FallbackProvider that are read and written only
 * through static accessors taking the holder as an argument. Each setter returns the provider it
 * stored.
 */
package com.apptimize;

class ServiceHolder<T> {
    private ServiceHolder() {}

    /**
     * The only non-private constructor; the token is required to call it but is not stored.
     */
    ServiceHolder(HolderToken token) {
        this();
    }

    static ServiceProvider setPrimary(ServiceHolder holder, ServiceProvider provider) {
        holder.primary = provider;
        return provider;
    }

    static FallbackProvider setFallback(ServiceHolder holder, FallbackProvider provider) {
        holder.fallback = provider;
        return provider;
    }

    static FallbackProvider getFallback(ServiceHolder holder) {
        return holder.fallback;
    }

    static ServiceProvider getPrimary(ServiceHolder holder) {
        return holder.primary;
    }

    private FallbackProvider<T> fallback;
    private ServiceProvider<T> primary;
}
