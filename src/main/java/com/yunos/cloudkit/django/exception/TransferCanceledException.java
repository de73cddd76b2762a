/*
 * Unchecked exception type that declares no message, constructor or fields of its own.
 */
package com.yunos.cloudkit.django.exception;

public class TransferCanceledException extends RuntimeException {

}
