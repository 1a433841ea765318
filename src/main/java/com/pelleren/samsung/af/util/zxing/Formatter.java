/*
 * Declares a package-private contract that maps one string to another.
 */
package com.pelleren.samsung.af.util.zxing;

interface Formatter {
    String format(String source);
}
