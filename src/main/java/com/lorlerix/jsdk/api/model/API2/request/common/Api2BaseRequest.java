/*
 * Holds the paging, sorting, optional-column and filter settings shared by API v2 requests and
 * turns them into a URL query string. Callers set values through the setters and add methods, then
 * getQueryString gathers only the ones that were set, encodes each value and joins them into one
 * string. Subclasses supply the HTTP method and path.
 */
package com.lorlerix.jsdk.api.model.API2.request.common;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.http.HttpMethod;
import org.springframework.util.StringUtils;

public abstract class Api2BaseRequest {

    public static final String PAGE = "page";
    public static final String PAGE_SIZE = "pageSize";
    public static final String SEARCH = "search";
    public static final String SORT = "sort";
    public static final String OPTIONAL_COLUMNS = "optionalColumns";

    private static final String SEARCH_DELIMITER = ";";
    private static final String KEY_VALUE_DELIMITER = ":";

    /**
     * Page and pageSize are kept as strings and stay null until set, which is how getQueryString
     * decides to leave them out.
     */
    @JsonIgnore
    protected String page;
    @JsonIgnore
    protected String pageSize;
    @JsonIgnore
    protected Set<String> optionalColumns;
    /**
     * Keyed by field name, so a second filter on the same key replaces the first.
     */
    @JsonIgnore
    protected Map<String, OperatorValuePair> filterMap;
    @JsonIgnore
    protected String sortingColumn;
    @JsonIgnore
    protected SortType sortOrder;

    public void setPageSize(int pageSize) {
        this.pageSize = String.valueOf(pageSize);
    }

    public void setPage(int page) {
        this.page = String.valueOf(page);
    }

    public void addOptionalColumn(String optionalColumn) {
        if(optionalColumns == null){
            optionalColumns = new HashSet<>();
        }
        // A set, so adding the same column twice sends it once, and HashSet gives no fixed order
        // in the joined list.
        optionalColumns.add(optionalColumn);
    }

    public void setSort(SortType sortOrder, String sortingColumn) {
        this.sortOrder = sortOrder;
        this.sortingColumn = sortingColumn;
    }

    public void addFilter(String key, Operator operator, String value) {
        if(filterMap == null){
            filterMap = new HashMap<>();
        }
        filterMap.put(key, new OperatorValuePair(operator,value));
    }

    public abstract HttpMethod getMethod();
    public abstract String getPath();

    public String getQueryString() {
        Map<String, String> params = new HashMap<>();
        if (StringUtils.hasLength(page)){
            params.put(PAGE, page);
        }
        if (StringUtils.hasLength(pageSize)){
            params.put(PAGE_SIZE, pageSize);
        }

        if (optionalColumns != null && !optionalColumns.isEmpty()){
            params.put(OPTIONAL_COLUMNS, String.join(",",optionalColumns));
        }
        if (StringUtils.hasLength(sortingColumn) && sortOrder != null){
            // Descending is sent as a minus prefix, e.g. DESC on "name" gives sort=-name, and
            // ascending sends the bare column; without both column and order no sort is sent.
            params.put(SORT, (sortOrder == SortType.DESC ? "-" : "") + sortingColumn);
        }

        if(filterMap != null && !filterMap.isEmpty()) {
            StringBuilder filterStrBuilder = new StringBuilder();
            // Each filter becomes key:OPERATOR:value plus a semicolon, so one filter name LIKE abc
            // yields "name:LIKE:abc;".
            filterMap.forEach((k,v) -> filterStrBuilder.append(k)
                    .append(KEY_VALUE_DELIMITER).append(v.getOperator().name())
                    .append(KEY_VALUE_DELIMITER).append(v.getValue())
                    .append(SEARCH_DELIMITER));
            // Drops the trailing semicolon; the map is non-empty here, so at least one was
            // appended.
            params.put(SEARCH, filterStrBuilder.substring(0,filterStrBuilder.length() - 1));
        }
        return buildUrlParamsString(params);
    }


    private String buildUrlParamsString(Map<String, String> params) {
        StringBuilder result = new StringBuilder();
        if (params != null && !params.isEmpty()){
            result.append("?");
            // HashMap iteration leaves parameter order unfixed; only values are encoded, and keys
            // are written as they are.
            for (Map.Entry<String, String> param : params.entrySet()) {
                result.append(param.getKey());
                result.append("=");
                result.append(urlEncode(param.getValue()));
                result.append("&");
            }
            return result.substring(0, result.length() - 1);
        }
        return "";
    }

    private String urlEncode(String stringToEncode) {
        if (stringToEncode == null){
            return "";
        }
        String encodedString;
        try {
            // URLEncoder writes a space as plus and a literal plus as %2B, so this swap only
            // touches spaces: "a b" becomes "a%20b".
            encodedString = URLEncoder.encode(stringToEncode, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            encodedString = stringToEncode;
        }
        return encodedString;
    }

    public enum SortType {
        ASC, DESC
    }

    public enum Operator{
        EQUALS, LIKE, REGEX, IN, GT, BETWEEN
    }
}
