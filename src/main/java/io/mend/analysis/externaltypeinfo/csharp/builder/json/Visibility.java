package io.mend.analysis.externaltypeinfo.csharp.builder.json;

import com.google.gson.annotations.SerializedName;

/**
 * Gson maps "0" to "2" onto these constants, so keep each name bound to its number.
 */
public enum Visibility {
    @SerializedName("0") Protected,
    @SerializedName("1") ProtectedInternal,
    @SerializedName("2") Public
}
