/*
 * Wraps an annotation node implementation behind the ArAnnotation interface and keeps no fields of
 * its own. Each getter fetches the backing implementation on every call and returns its identifier
 * and argument list converted to proxies through ArProxyUtils.
 */
package io.mend.analysis.ar.nodes.cfg.proxy;

import io.mend.analysis.ar.nodes.ArNode;
import io.mend.analysis.ar.nodes.ArNodeImpl;
import io.mend.analysis.ar.nodes.ArProxyUtils;
import io.mend.analysis.ar.nodes.ArVisitor;
import io.mend.analysis.ar.nodes.cfg.ArAnnotation;
import io.mend.analysis.ar.nodes.cfg.ArIdentifier;
import io.mend.analysis.ar.nodes.cfg.impl.ArAnnotationImpl;

import java.util.List;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ArAnnotationProxy extends ArCfgNodeProxy implements ArAnnotation {

  private static final long serialVersionUID = 5977441085580383475L;

  public ArAnnotationProxy(final ArNodeImpl impl) {
    super(impl);
  }

  @Override
  public <T, R> T accept(final ArVisitor<T, R> visitor, final R data) {
    return visitor.visit(this, data);
  }

  @Override
  public ArIdentifier getIdentifier() {
    ArAnnotationImpl node = null;
    try {
      // getArBaseImpl can throw IllegalStateException; the catch logs the class and method name
      // and then rethrows the same exception, so callers still see the failure. The cast requires
      // the wrapped node to be an ArAnnotationImpl.
      node = (ArAnnotationImpl) getArBaseImpl();
    } catch (final IllegalStateException e) {
      log.error(
          "Concurrency: Failed to get getArBaseImpl for class: {} (in method getIdentifier)",
          this.getClass().getSimpleName());
      throw e;
    }
    return ArProxyUtils.implToProxy(node.getIdentifier());
  }

  @Override
  public List<ArNode> getArguments() {
    ArAnnotationImpl node = null;
    try {
      node = (ArAnnotationImpl) getArBaseImpl();
    } catch (final IllegalStateException e) {
      log.error(
          "Concurrency: Failed to get getArBaseImpl for class: {} (in method getArguments)",
          this.getClass().getSimpleName());
      throw e;
    }
    // The argument list is converted as a whole by implToProxyListOfArNodes rather than element by
    // element here.
    return ArProxyUtils.implToProxyListOfArNodes(node.getArguments());
  }
}
