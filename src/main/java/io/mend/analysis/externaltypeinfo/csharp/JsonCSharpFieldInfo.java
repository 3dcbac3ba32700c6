/*
 * Serializable description of one field on a type, offered through IFieldInfo as its name, type
 * FQN and static flag.
 */
package io.mend.analysis.externaltypeinfo.csharp;

import io.mend.core.externaltypeinfo.IFieldInfo;
import io.mend.core.util.DoNotObfuscate;

import java.io.Serializable;

@DoNotObfuscate
public class JsonCSharpFieldInfo implements Serializable, IFieldInfo
{
  private static final long serialVersionUID = -2908464256972240889L;
  
  public String name;
  public String typeFqn;
  public boolean isStatic;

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
    // Gives e.g. "static field Count::/n:System/t:Int32", or the same text without "static " for
    // an instance field; all three fields appear in it.
    return (isStatic ? "static " : "") + "field " + name + "::" + typeFqn;
  }

//------------------------------------------------------------------------------------------------------------------------

}
