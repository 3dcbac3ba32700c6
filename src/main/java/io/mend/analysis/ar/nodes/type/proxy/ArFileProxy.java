/*
 * Exposes a file node through a proxy that keeps an ArFileImpl and delegates each call to it after
 * a cast. Lists and single types returned by the impl are converted to proxies with ArProxyUtils,
 * and sets of method names are returned as copies. Setters change the impl first and then pass it
 * to ArFileCache.update, so the cache sees the new value. The proxy keeps one field of its own, a
 * lazily filled flag saying whether the file has any startup helper method variable;
 * isStartupHelperMethodVariable reads it and addStartupHelperMethodVariable sets it.
 */
package io.mend.analysis.ar.nodes.type.proxy;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.type.ArFile;
import io.mend.analysis.ar.nodes.type.ArMethod;
import io.mend.analysis.ar.nodes.type.ArType;
import io.mend.analysis.ar.nodes.type.impl.ArFileImpl;
import io.mend.analysis.utils.cache.ArFileCache;
import io.mend.core.Language;

import java.util.List;
import java.util.Set;

public class ArFileProxy extends ArTypeProxy implements ArFile {

    private static final long serialVersionUID = -7233514667639990013L;

    // lazily cached from the impl
    private Boolean hasAnyStartupHelperMethodVariable;

    public ArFileProxy(final ArFileImpl impl) {
        super(impl);
    }

    @Override
    public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
        return visitor.visit(this, data);
    }

    @Override
    public Language getLanguage() {
        return getArNodeImpl().getLanguage();
    }

    @Override
    public void setFilepath(final String filepath) {
        ArFileImpl node = (ArFileImpl) getArNodeImpl();
        node.setFilepath(filepath);
        // Updating the cache after setFilepath means the cache receives the node with its new
        // path.
        ArFileCache.getInstance().update(node);
    }

    @Override
    public List<ArType> computeDirectlyContainedArTypes() {
        ArFileImpl node = (ArFileImpl) getArNodeImpl();
        return ArProxyUtils.implToProxyListOfArTypes(node.computeDirectlyContainedArTypes());
    }

    @Override
    public ArType getArTypeAtPosition(final int row, final int column) {
        ArFileImpl node = (ArFileImpl) getArNodeImpl();
        return ArProxyUtils.implToProxy(node.getArTypeAtPosition(row, column));
    }

    @Override
    public List<ArMethod> findMethodsByName(String methodName) {
        ArFileImpl node = (ArFileImpl) getArNodeImpl();
        return ArProxyUtils.implToProxyListOfArMethods(node.findMethodsByName(methodName));
    }

    @Override
    public String getFilepath() {
        ArFileImpl node = (ArFileImpl)getArNodeImpl();
        return node.getFilepath();
    }

    @Override
    public List<ArFile> getImportedAllFiles() {
        ArFileImpl node = (ArFileImpl) getArNodeImpl();
        return ArProxyUtils.implToProxyListOfArFiles(node.getImportedAllFiles());
    }

    @Override
    public Set<String> getExternalMethodsUsedByFile() {
        ArFileImpl node = (ArFileImpl) getArNodeImpl();
        // Set.copyOf returns an unmodifiable copy, so changes the caller makes cannot reach the
        // impl's set. It throws if the set contains a null element.
        return Set.copyOf(node.getExternalMethodsUsedByFile());
    }

    @Override
    public Set<String> getMethodsDeclaredByFile() {
        ArFileImpl node = (ArFileImpl) getArNodeImpl();
        return Set.copyOf(node.getMethodsDeclaredByFile());
    }

    @Override
    public void setSourceRootOrNull(final String sourceRootOrNull) {
        ArFileImpl node = (ArFileImpl) getArNodeImpl();
        node.setSourceRootOrNull(sourceRootOrNull);
        // This call passes the file that the impl reports as its own, while setFilepath and
        // addStartupHelperMethodVariable pass the impl itself.
        ArFileCache.getInstance().update(node.getArFileOrNull());
    }

    @Override
    public String getSourceRootOrNull() {
        ArFileImpl node = (ArFileImpl)getArNodeImpl();
        return node.getSourceRootOrNull();
    }

    @Override
    public List<ArNode> getNodeList() {
        ArFileImpl node = (ArFileImpl) getArNodeImpl();
        return ArProxyUtils.implToProxyListOfArNodes(node.getNodeList());
    }

    @Override
    public void addStartupHelperMethodVariable(String variableName) {
        ArFileImpl arFile = (ArFileImpl) getArNodeImpl();
        arFile.addStartupHelperMethodVariable(variableName);
        // Once a variable has been added the flag is true, so later lookups on this proxy skip
        // asking the impl whether any variable exists.
        hasAnyStartupHelperMethodVariable = true;
        ArFileCache.getInstance().update(arFile);
    }

    @Override
    public boolean isStartupHelperMethodVariable(String variableName) {
        // Null means the flag has not been filled yet. The first call fills it from the impl, and
        // later calls reuse the stored value.
        if (null == hasAnyStartupHelperMethodVariable) {
            hasAnyStartupHelperMethodVariable = ((ArFileImpl) getArNodeImpl()).hasAnyStartupMethodVariable();
        }
        // When the file has no such variables the answer is false for any name, without a lookup
        // by name on the impl.
        if (!hasAnyStartupHelperMethodVariable) {
            return false;
        }
        return ((ArFileImpl)getArNodeImpl()).isStartupHelperMethodVariable(variableName);
    }
}
