/*
 * Contract for one stream handler: init once, then consume input until processAvailableInput
 * returns true.
 */
package io.mend.analysis.cpp.core.clang;

public interface ICppOneErrorStreamProcessor {

    String getName();

    void init();

    /**
     * @return to terminate
     */
    boolean processAvailableInput();

}
