/*
 * Mutable single-value holder like Ptr, but for any type, not only Serializable ones.
 */
package io.mend.core.util;

public class Ptr2<T>
{
  private T m_Member;

  public Ptr2(T member)
  {
    m_Member = member;
  }

  public T get()
  {
    return m_Member;
  }

  public void set(T member)
  {
    m_Member = member;
  }
}
