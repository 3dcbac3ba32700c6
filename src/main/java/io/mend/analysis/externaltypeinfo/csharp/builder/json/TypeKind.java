package io.mend.analysis.externaltypeinfo.csharp.builder.json;

import com.google.gson.annotations.SerializedName;

/**
 * Gson reads these from the strings "0" to "3"; reordering or renumbering changes decoding.
 */
public enum TypeKind {
    @SerializedName("0") Class,
    @SerializedName("1") Interface,
    @SerializedName("2") Enum,
    @SerializedName("3") Delegate
}
