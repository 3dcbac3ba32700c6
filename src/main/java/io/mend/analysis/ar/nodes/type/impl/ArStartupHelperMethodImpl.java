package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.type.ArStartupHelperMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.proxy.ArStartupHelperMethodProxy;

import lombok.Getter;

/**
 * A method made up for the analysis that invokes a real entry (and what it needs first). It lives
 * in the real entry's file, which registers it among its startup helper methods so that its nodes
 * join the file's node map.
 */
@Getter
public class ArStartupHelperMethodImpl extends ArMethodImpl implements ArStartupHelperMethod {

    /**
     * Fixed so serialized forms stay readable as long as the fields are unchanged.
     */
    private static final long serialVersionUID = 4470513371829063265L;

    private final ArType realType;

    public ArStartupHelperMethodImpl(String name, ArType realEntry, ArFileImpl arFile) {
        super(name);
        this.realType = realEntry;
        // The parent is set before registration, so the file receives a method that already points
        // back at it.
        setParent(arFile);
        // Constructing one registers it with the file; there is no separate add step.
        arFile.addToStartupHelperMethods(this);
    }

    @Override
    public ArNodeProxy createProxy() {
        return new ArStartupHelperMethodProxy(this);
    }
}
