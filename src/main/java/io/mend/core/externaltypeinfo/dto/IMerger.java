/*
 * Lets an object absorb another, after isMergeable confirms compatibility.
 */
package io.mend.core.externaltypeinfo.dto;

public interface IMerger {
    void merge(Object objectToMerge);
    boolean isMergeable(Object objectToMerge);    
}
