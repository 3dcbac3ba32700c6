/*
 * Serializable description of one type, exposed through ITypeInfo. It holds the type's FQN,
 * supertype FQNs, fields, properties, events, methods, type parameter names and inner type names.
 * Properties and events implement IFieldInfo, so getProperties and getEvents hand them out as
 * field-like lists next to getFields. Through IMerger, isMergeable accepts another record only if
 * it has the same type parameter count, and merge combines the supertype and member lists of two
 * records for one FQN.
 */
package io.mend.analysis.externaltypeinfo.csharp;

import io.mend.core.externaltypeinfo.IFieldInfo;
import io.mend.core.externaltypeinfo.IMethodInfo;
import io.mend.core.externaltypeinfo.ITypeInfo;
import io.mend.core.externaltypeinfo.dto.IMerger;
import io.mend.core.externaltypeinfoutil.ExternalTypeInfoUtil;
import io.mend.core.util.DoNotObfuscate;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

@DoNotObfuscate
public class JsonCSharpTypeInfo implements Serializable, IMerger, ITypeInfo
{
  private static final long serialVersionUID = 8239335848587599374L;
  
  public String fqn;
  /**
   * The list fields start empty, so getters and merge never meet null on a new instance.
   */
  public List<String> supertypeFqns = new LinkedList<>();
  public List<JsonCSharpFieldInfo> fields = new LinkedList<>();
  public List<JsonCSharpPropertyInfo> properties = new LinkedList<>();
  public List<JsonCSharpEventInfo> events = new LinkedList<>();
  public List<JsonCSharpMethodInfo> methods = new LinkedList<>();
  /**
   * Unlike the other lists, this one starts as null; isMergeable counts null as zero parameters.
   */
  public List<String> typeParamNamesOrNull;
  public List<String> staticInnerTypeNames = new LinkedList<>();
  public List<String> nonStaticInnerTypeNames = new LinkedList<>();

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public List< ? extends IFieldInfo > getFields()
  {
    // The getters return the live lists, not copies, so changes made through them alter this
    // record.
    return fields;
  }

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public List< ? extends IMethodInfo > getMethods()
  {
    return methods;
  }

//------------------------------------------------------------------------------------------------------------------------

  public List< ? extends IFieldInfo> getProperties()
  {
    // Not part of ITypeInfo (no @Override). The wildcard lets callers read the list as IFieldInfo
    // but not add to it.
    return properties;
  }

//------------------------------------------------------------------------------------------------------------------------

  public List< ? extends IFieldInfo> getEvents()
  {
    return events;
  }

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public List<String> getSupertypeFqns()
  {
    return supertypeFqns;
  }

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public List<String> getNonStaticInnerTypeNames()
  {
    return nonStaticInnerTypeNames;
  }

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public List<String> getStaticInnerTypeNames()
  {
    return staticInnerTypeNames;
  }

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public List<String> getTypeParamNamesOrNull()
  {
    return typeParamNamesOrNull;
  }

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public String toString()
  {
    return "type " + fqn;
  }

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public void merge(Object otherForSameFqn_) {
    // Five lists are combined. fqn, typeParamNamesOrNull and both inner type name lists keep this
    // record's values, and an argument of another class is ignored.
    if (otherForSameFqn_ instanceof JsonCSharpTypeInfo otherForSameFqn) {
      // merge supertypeFqns
      ExternalTypeInfoUtil.mergeBasedOnToString(supertypeFqns, otherForSameFqn.supertypeFqns);
      // merge fields
      ExternalTypeInfoUtil.mergeBasedOnToString(fields, otherForSameFqn.fields);
      // merge properties
      ExternalTypeInfoUtil.mergeBasedOnToString(properties, otherForSameFqn.properties);
      // merge events
      ExternalTypeInfoUtil.mergeBasedOnToString(events, otherForSameFqn.events);
      // merge methods
      ExternalTypeInfoUtil.mergeBasedOnToString(methods, otherForSameFqn.methods);
    }
  }

//------------------------------------------------------------------------------------------------------------------------

  @Override
  public boolean isMergeable(Object otherForSameFqn_)
  {
    if (otherForSameFqn_ instanceof JsonCSharpTypeInfo otherForSameFqn) {
      // only mergeable if both have the same number of type parameters
      int thisParamCount = (null == typeParamNamesOrNull) ? 0 : typeParamNamesOrNull.size();
      int otherParamCount = (null == otherForSameFqn.typeParamNamesOrNull) ? 0 : otherForSameFqn.typeParamNamesOrNull.size();
      return thisParamCount == otherParamCount;
    }

    // An object of any other class is not mergeable.
    return false;
  }

//------------------------------------------------------------------------------------------------------------------------

}
