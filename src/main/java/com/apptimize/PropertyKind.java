package com.apptimize;

// The kind of value a binding has, as the dashboard shows it.
enum PropertyKind {
    NUMERIC,
    BOOLEAN,
    COLOR,
    DRAWABLE
}
