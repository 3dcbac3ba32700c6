/*
 * Collects PSBInfo entries in a list that starts empty, with a log URL that defaults to an empty
 * string.
 */
package com.valsanor.scanner.registry.models;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class PSBResult {
    List<PSBInfo> result = new ArrayList<>();
    String logUrl;

    public PSBResult() {
        this.logUrl = "";
    }
    public PSBResult(String logUrl){
        this.logUrl = logUrl;
    }
}
