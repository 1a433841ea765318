// Stand-in for the Facebook Android SDK (com.facebook), whose sign-in and sharing service is not rebuilt: the error type of FacebookCallback.
package com.facebook;

public class FacebookException extends RuntimeException {
}
