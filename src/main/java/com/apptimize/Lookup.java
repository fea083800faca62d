package com.apptimize;

// Gives the value of a named property of the thing being matched.
interface Lookup {
    Object lookup(String name);
}
