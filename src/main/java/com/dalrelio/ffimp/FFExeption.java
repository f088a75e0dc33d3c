package com.dalrelio.ffimp;

/**
 * Thrown when a file cannot be decoded, most often because it has no audio stream. It is a
 * checked Exception and deliberately not an IOException: callers catch both in one multi-catch.
 */
public class FFExeption extends Exception {

    public FFExeption(String message) {
        super(message);
    }
}
