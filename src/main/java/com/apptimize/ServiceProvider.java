package com.apptimize;

// The primary source of a ServiceHolder's service (type only).
interface ServiceProvider<T> {
}
