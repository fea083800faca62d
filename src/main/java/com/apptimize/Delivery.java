package com.apptimize;

/** How a request is delivered: stored at once, or with the next batch flush. */
enum Delivery {
    IMMEDIATE,
    BATCHED
}
