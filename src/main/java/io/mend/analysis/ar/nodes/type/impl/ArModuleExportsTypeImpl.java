/*
 * Represents the exports of one ArFile as an empty type node. Its range is taken from that file
 * when it is built, and it dispatches to its own visitor overload and proxy class.
 */
package io.mend.analysis.ar.nodes.type.impl;

import io.mend.analysis.ar.nodes.ArNodeProxy;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArModuleExportsType;
import io.mend.analysis.ar.nodes.type.proxy.ArModuleExportsTypeProxy;

import lombok.Getter;

@Getter
public class ArModuleExportsTypeImpl extends ArEmptyTypeImpl implements ArModuleExportsType {

    private static final long serialVersionUID = 2005523590437730182L;
    private final ArFile file;

    public ArModuleExportsTypeImpl(ArFile file) {
        this.file = file;
        // The file must be non-null because its range is read here. The range is read only once,
        // at construction.
        this.setArRange(file.getArRange());
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public ArNodeProxy createProxy() {
        return new ArModuleExportsTypeProxy(this);
    }


}
