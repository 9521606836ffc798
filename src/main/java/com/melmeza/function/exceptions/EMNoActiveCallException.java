/*
 * A checked exception type with no members of its own that marks a missing active call.
 */
package com.melmeza.function.exceptions;

/**
 * Thrown by the call operations (answer, reject) when there is no active call.
 */
public class EMNoActiveCallException extends EaseMobException {

    private static final long serialVersionUID = 1L;
}
