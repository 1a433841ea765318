/*
 * Declares a class with no fields or methods.
 */
package com.pelleren.samsung.af.helper;

public class KeyboardIconHelper {
}
