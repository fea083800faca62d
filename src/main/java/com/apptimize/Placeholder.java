/*
 * A class with no fields, constructors or methods of its own.
 */
package com.apptimize;

class Placeholder {
}
