/*
 * Mutable serializable holder for one value; get returns whatever was last passed to the
 * constructor or to set, including null.
 */
package io.mend.core.util;

import java.io.Serializable;

public class Ptr<T extends Serializable>
        implements Serializable {
  private static final long serialVersionUID = -1321483273122826550L;

  private T m_Member;

  public Ptr(T member) {
    m_Member = member;
  }

  public T get() {
    return m_Member;
  }

  public void set(T member) {
    m_Member = member;
  }
}
