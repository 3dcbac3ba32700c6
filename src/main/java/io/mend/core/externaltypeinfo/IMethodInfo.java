package io.mend.core.externaltypeinfo;

import java.util.List;
import java.util.Map;

public interface IMethodInfo {

    String getName();
    boolean isStatic();
    String getReturnTypeFqnOrNull();
    String getGenericSignatureOrNull();

    /* this list is not of FQNs, only the names of declared type parameters, such as in these examples:
     <TThrowable extends Throwable> → TThrowable
     <T extends Serializable, U> → T, U
     */
    List<String> getTypeParamNamesOrNull();
    
    /*
        Param index to callback index bindings
        E.g., Map with following mapping - {1->0,2->1, 3+>2} -> {0->1, 1->2, 2->3}
    */
    default Map<Integer, Map<Integer, Integer>> getCallbackBindings() {
        return null;
    }
}
