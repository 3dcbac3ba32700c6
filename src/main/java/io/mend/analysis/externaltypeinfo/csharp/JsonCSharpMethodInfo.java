/*
 * Serializable description of one method: its name, return type FQN, ordered parameter list, and
 * static and extension flags. Two generic-related fields start as null and are returned as they
 * are. It serves IMethodInfo callers, and isExtensionMethod is an extra accessor outside that
 * interface.
 */
package io.mend.analysis.externaltypeinfo.csharp;

import io.mend.core.externaltypeinfo.IMethodInfo;
import io.mend.core.util.DoNotObfuscate;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

@DoNotObfuscate
public class JsonCSharpMethodInfo implements Serializable, IMethodInfo
{
  private static final long serialVersionUID = -5065898178852810744L;

  public String name;
  public String returnTypeFqn;
  /**
   * Starts empty, which toString depends on, since it streams this list and would throw on null.
   */
  public List<JsonCSharpMethodParameterInfo> parameters = new LinkedList<>();
  public boolean isStatic;
  public boolean isExtensionMethod;

  public String genericSignatureOrNull;
  public List<String> typeParamNamesOrNull;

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
  public String getReturnTypeFqnOrNull()
  {
    return returnTypeFqn;
  }

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public String getGenericSignatureOrNull()
  {
    return genericSignatureOrNull;
  }

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public List<String> getTypeParamNamesOrNull()
  {
    return typeParamNamesOrNull;
  }

//------------------------------------------------------------------------------------------------------------------------

  public boolean isExtensionMethod() {
    return isExtensionMethod;
  }

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public String toString() {
    // A static Parse with one parameter (typeFqn "/n:System/t:String", parameterName "s")
    // returning "/n:System/t:Int32" prints "static method Parse(/n:System/t:String
    // s):/n:System/t:Int32". isParams, hasDefault, the extension flag and the generic data are not
    // included.
    return (isStatic ? "static " : "") 
      + "method " + name + "(" + String.join(",", parameters.stream().map((JsonCSharpMethodParameterInfo param) -> param.typeFqn + " " + param.parameterName).toList()) + "):" + returnTypeFqn;
  }

//------------------------------------------------------------------------------------------------------------------------

}
