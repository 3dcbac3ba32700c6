/*
 * URL path templates for API v2, all under one prefix; templates with %s are filled by
 * String.format, as request classes do in getPath.
 */
package com.lorlerix.jsdk.api.model.API2.request.common;

public class Api2Paths {

    private static final String API_V2_PREFIX = "/api/v2.0/";

    public static final String LOGIN =  API_V2_PREFIX + "login";

    //orgs
    public static final String ORGS = API_V2_PREFIX + "orgs";
    public static final String ORG = API_V2_PREFIX + "orgs/%s";
    public static final String ORG_PRODUCTS = API_V2_PREFIX + "orgs/%s/products";

    //update request
    public static final String UPDATE_REQUESTS = API_V2_PREFIX + "orgs/%s/updateRequest";
    /**
     * Two placeholders, filled in order: the org value first, then the update request value.
     */
    public static final String UPDATE_REQUEST = API_V2_PREFIX + "orgs/%s/updateRequest/%s";
    public static final String UPDATE_REQUEST_STATUS = API_V2_PREFIX + "orgs/%s/updateRequest/%s/status";

    //Products
    public static final String PRODUCT = API_V2_PREFIX + "products/%s";
    public static final String PRODUCT_PROJECTS = API_V2_PREFIX + "products/%s/projects";


    //Projects
    public static final String PROJECT = API_V2_PREFIX + "projects/%s";
    /**
     * Each project template takes one value, e.g. formatting PROJECT_VITALS with "abc" gives
     * /api/v2.0/projects/abc/vitals.
     */
    public static final String PROJECT_VITALS = API_V2_PREFIX + "projects/%s/vitals";
    public static final String PROJECT_LIBRARIES = API_V2_PREFIX + "projects/%s/libraries";
    public static final String PROJECT_HIERARCHY = API_V2_PREFIX + "projects/%s/hierarchy";
    public static final String PROJECT_SECURITY_ALERTS = API_V2_PREFIX + "projects/%s/alerts/security";

}
