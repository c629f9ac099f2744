/*
 * Declares a final class with no declared fields or methods.
 */
package com.torsaria.oamdl.net;

public final class EmptyHolder {
}
