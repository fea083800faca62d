package com.apptimize;

// Tags a package constructor that stands for a private one; always passed as null.
final class ConstructorMarker {
    private ConstructorMarker() {
    }
}
