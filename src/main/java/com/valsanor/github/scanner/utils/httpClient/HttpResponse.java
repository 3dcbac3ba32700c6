package com.valsanor.github.scanner.utils.httpClient;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Status code (as text, e.g. "200") and body of an HTTP answer.
 */
@Getter
@AllArgsConstructor
public class HttpResponse {
    /**
     * Text because the client builds it with String.valueOf, e.g. "200".
     */
    private String responseCode;
    /**
     * Null when an answer carried no body.
     */
    private String responseBody;
}
