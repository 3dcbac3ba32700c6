package io.mend.analysis.dataports;

/**
 * Identifies a piece of data by variable name and scope; used as a map key, so implementations
 * need value equality.
 */
public interface IDataPortData {

    String name();

    int scopeId();

    /**
     * Optional associated protocol. If none is associated, it's the empty string.
     *
     * @return the protocol that the data is relevant for.
     */
    String protocol();

    /**
     * Is only used for protocols that have meaningful FA states for the purpose of data flow.
     *
     * @return the FA node ID, or zero if no protocols are involved or irrelevant.
     */
    int faState();

}
