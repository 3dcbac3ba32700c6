/*
 * Serializable description of one property on a type: its name, type FQN, static flag, whether get
 * and set exist, and further methods. Through IFieldInfo it is handled like a field.
 */
package io.mend.analysis.externaltypeinfo.csharp;

import io.mend.core.externaltypeinfo.IFieldInfo;
import io.mend.core.util.DoNotObfuscate;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

@DoNotObfuscate
public class JsonCSharpPropertyInfo implements Serializable, IFieldInfo
{
  private static final long serialVersionUID = -7243616097534049016L;

  public String name;
  public String typeFqn;
  public boolean isStatic;

  public boolean hasGet;
  public boolean hasSet;

  /**
   * Starts empty, so it is never null on a new instance.
   */
  public List<JsonCSharpMethodInfo> additionalMethods = new LinkedList<>();

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public String getName()
  {
    return name;
  }

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public boolean isStatic()
  {
    return isStatic;
  }

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public String getTypeFqn()
  {
    return typeFqn;
  }

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public String toString() {
    // Gives e.g. "property Length::/n:System/t:Int32". hasGet, hasSet and additionalMethods are
    // left out, so two properties that differ only there print the same text.
    return (isStatic ? "static " : "") 
      + "property " + name + "::" + typeFqn;
  }

//------------------------------------------------------------------------------------------------------------------------

}
