package com.yunos.cloudkit.django.exception;

/**
 * A call to the file server that could not be made or that the server refused.
 */
public class DjangoClientException extends Exception {

    public DjangoClientException(String message) {
        super(message);
    }
}
