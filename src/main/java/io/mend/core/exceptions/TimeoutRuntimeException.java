/*
 * Unchecked exception with no added state; callers tell it apart only by its type.
 */
package io.mend.core.exceptions;

public class TimeoutRuntimeException extends RuntimeException {

}
