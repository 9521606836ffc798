/*
 * A checked exception type with no members of its own for a chat service that is not ready.
 */
package com.melmeza.function.exceptions;

/**
 * Thrown when a call is placed while the chat service is not ready.
 */
public class EMServiceNotReadyException extends EaseMobException {

    private static final long serialVersionUID = 1L;
}
