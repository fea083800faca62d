package com.apptimize;

// The fallback source of a ServiceHolder's service (type only).
interface FallbackProvider<T> {
}
