/*
 * Holds the name of one collection type and its items field, and recognises that type by an exact
 * class-name match.
 */
package io.mend.analysis.types;

import io.mend.analysis.ar.nodes.type.ArClass;

public class CollectionsConfiguration {

    public static final String COLLECTION_TYPE_NAME = "WSCollection";
    public static final String COLLECTION_ITEMS_FIELD = "items";

    public static boolean isWSCollection(ArClass arClass){
        return COLLECTION_TYPE_NAME.equals(arClass.getName());
    }
}
