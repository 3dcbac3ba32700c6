/*
 * Serializable description of one event on a type: its name, type FQN, static flag, which of add,
 * remove and invoke exist, and further methods. It implements IFieldInfo, so callers can treat an
 * event like a field. toString gives e.g. "static event Changed::/n:System/t:EventHandler",
 * leaving out the three flags and the extra methods.
 */
package io.mend.analysis.externaltypeinfo.csharp;

import io.mend.core.externaltypeinfo.IFieldInfo;
import io.mend.core.util.DoNotObfuscate;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

@DoNotObfuscate
public class JsonCSharpEventInfo implements Serializable, IFieldInfo
{
  /**
   * Fixed so Java serialization keeps reading earlier stored instances; changing it makes them
   * unreadable.
   */
  private static final long serialVersionUID = 4739976024770964691L;

  public String name;
  public String typeFqn;
  public boolean isStatic;

  public boolean hasAdd;
  public boolean hasRemove;
  public boolean hasInvoke;

  /**
   * Starts as an empty list, so a new instance never holds null here.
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
    return (isStatic ? "static " : "") 
      + "event " + name + "::" + typeFqn;
  }

//------------------------------------------------------------------------------------------------------------------------

}
