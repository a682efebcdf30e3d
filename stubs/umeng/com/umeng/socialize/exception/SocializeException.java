package com.umeng.socialize.exception;

/** Stand-in for Umeng social's SocializeException. */
public class SocializeException extends RuntimeException {
    public SocializeException(String message) {
        super(message);
    }
}
