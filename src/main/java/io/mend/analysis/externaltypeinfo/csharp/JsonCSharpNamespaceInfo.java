/*
 * Serializable record of one namespace: its FQN and the names of the namespaces and types it
 * contains. Through IMerger, two records for the same FQN combine both contained lists with
 * ExternalTypeInfoUtil.mergeBasedOnToString.
 */
package io.mend.analysis.externaltypeinfo.csharp;

import io.mend.core.externaltypeinfo.dto.IMerger;
import io.mend.core.externaltypeinfoutil.ExternalTypeInfoUtil;
import io.mend.core.util.DoNotObfuscate;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

@DoNotObfuscate
public class JsonCSharpNamespaceInfo implements Serializable, IMerger
{
  private static final long serialVersionUID = 175048313807593570L;
  
  public String fqn;

  public List<String> containedNamespaces = new LinkedList<>();
  public List<String> containedTypes = new LinkedList<>();

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return "namespace " + fqn;
  }

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public void merge(Object otherForSameFqn_) {
    // Any other kind of object is ignored without error. fqn is neither compared nor changed, so
    // callers must pass a record for the same FQN, as the parameter name says.
    if (otherForSameFqn_ instanceof JsonCSharpNamespaceInfo otherForSameFqn) {
      ExternalTypeInfoUtil.mergeBasedOnToString(containedNamespaces, otherForSameFqn.containedNamespaces);
      ExternalTypeInfoUtil.mergeBasedOnToString(containedTypes, otherForSameFqn.containedTypes);
    }
  }

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public boolean isMergeable(Object otherForSameFqn)
  {
    // Accepts every JsonCSharpNamespaceInfo, unlike JsonCSharpTypeInfo, which also compares type
    // parameter counts.
    return otherForSameFqn instanceof JsonCSharpNamespaceInfo;
  }

  //------------------------------------------------------------------------------------------------------------------------

}
