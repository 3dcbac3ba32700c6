/*
 * Import proxy built on the invocation proxy, so it inherits that class's cached result-identifier
 * handling. Its own getters for the imported path, name, file path and the file-level-code flag
 * read the ArImportImpl on each call and return the values unchanged.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArImport;
import io.mend.analysis.ar.nodes.cfg.impl.ArImportImpl;

/**
 * Proxy for (proper) AR 'import' nodes wrapping imports appearing in code ([[ArImport]]).
 *
 * <p>Do not confuse this with 'virtual import states' represented by
 * [[ArImportIntoState]].
 *
 */
public class ArImportProxy extends ArInvocationProxy implements ArImport {

  private static final long serialVersionUID = -1086697162466248441L;

  public ArImportProxy(final ArImportImpl impl) {
    super(impl);
  }

  @Override
  public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
    return visitor.visit(this, data);
  }

  @Override
  public String getImportedFilepathOrNull() {
    final ArImportImpl node = (ArImportImpl) this.getArNodeImpl();
    return node.getImportedFilepathOrNull();
  }

  @Override
  public String getName() {
    final ArImportImpl node = (ArImportImpl) this.getArNodeImpl();
    // Unlike the name in ArIdentifierProxy, this name is not cached; each call reads the
    // implementation.
    return node.getName();
  }

  @Override
  public String getFilepathOrNull() {
    final ArImportImpl node = (ArImportImpl) this.getArNodeImpl();
    return node.getFilepathOrNull();
  }

  @Override
  public boolean forceFileLevelCodeOnActivation() {
    final ArImportImpl node = (ArImportImpl) this.getArNodeImpl();
    return node.forceFileLevelCodeOnActivation();
  }
}
