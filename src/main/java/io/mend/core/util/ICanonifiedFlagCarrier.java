package io.mend.core.util;

/**
 * An object that a canonifier tells when it becomes the canonical instance.
 */
public interface ICanonifiedFlagCarrier {

    /**
     * Called when this instance becomes the canonical one for its value.
     */
    void setCanonified();
}
