/*
 * Exposes a lazy import node through a proxy that keeps an ArLazyImportImpl and delegates each
 * getter to it after a cast. The import node and the identifiers returned in each name pair are
 * converted to proxies. The entry analysis state and the path are returned exactly as the impl
 * gives them.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.AnalysisState;
import io.mend.analysis.TypeAnalysisValue;
import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.type.ArLazyImport;
import io.mend.analysis.ar.nodes.type.impl.ArLazyImportImpl;
import io.mend.analysis.imports.ImportUtils;

import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * This class represents {@link ArLazyImportImpl} as a proxy to the user
 */
public class ArLazyImportProxy extends ArTypeProxy implements ArLazyImport {

    private static final long serialVersionUID = -2378921418788784008L;

    public ArLazyImportProxy(ArLazyImportImpl impl) {
        super(impl);
    }

    @Override
    public <T, R> T accept(ArVisitor<T, R> visitor, R data) {
        return visitor.visit(this, data);
    }

    @Override
    public ArImport getImportNode() {
        ArLazyImportImpl node = (ArLazyImportImpl)getArNodeImpl();
        // The import node is wrapped with ArProxyUtils.implToProxy before it is returned.
        return ArProxyUtils.implToProxy(node.getImportNode());
    }

    @Override
    public AnalysisState<TypeAnalysisValue> getStateAtEntry() {
        ArLazyImportImpl node = (ArLazyImportImpl) getArNodeImpl();
        // The analysis state is returned without any proxy conversion.
        return node.getStateAtEntry();
    }

    @Override
    public Path getPathOrNull() {
        ArLazyImportImpl node = (ArLazyImportImpl) getArNodeImpl();
        return node.getPathOrNull();
    }

    @Override
    public Set<ImportUtils.IdentifierWithImportedName> getIdentifiersFor2ndStyleOrNullFor1stStyle() {
        ArLazyImportImpl node = (ArLazyImportImpl) getArNodeImpl();
        Set<ImportUtils.IdentifierWithImportedName> result = node.getIdentifiersFor2ndStyleOrNullFor1stStyle();
        // A null set is returned as null, so callers can still tell it apart from an empty set.
        if (null == result) {
            return null;
        }
        // Each pair is rebuilt with its identifier turned into a proxy and its name unchanged. The
        // results go into a new set from Collectors.toSet, so pairs that compare equal after
        // conversion are stored only once.
        return result.stream()
            .map(iwn -> new ImportUtils.IdentifierWithImportedName(
                ArProxyUtils.implToProxy(iwn.identifier()),
                iwn.name()
            )).collect(Collectors.toSet());
    }
}
