/*
 * Serializable description of one method parameter. Lombok's all-args constructor takes the fields
 * in declaration order (name, type FQN, isParams, hasDefault), so reordering them changes what
 * existing callers pass.
 */
package io.mend.analysis.externaltypeinfo.csharp;

import io.mend.core.util.DoNotObfuscate;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@DoNotObfuscate
@AllArgsConstructor
@NoArgsConstructor
public class JsonCSharpMethodParameterInfo implements Serializable
{
  private static final long serialVersionUID = -1106471994821713610L;

  public String parameterName;
  public String typeFqn;
  public boolean isParams;
  public boolean hasDefault;

//------------------------------------------------------------------------------------------------------------------------

}
