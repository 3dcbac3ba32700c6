/*
 * GET request for the security alerts of one project: the token from the constructor or setter
 * fills the path template, and the reply is read as a wrapped list of alert DTOs.
 */
package com.lorlerix.jsdk.api.model.API2.request.projects;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.lorlerix.jsdk.api.model.API2.request.common.Api2BaseListRequest;
import com.lorlerix.jsdk.api.model.API2.request.common.Api2Paths;
import com.lorlerix.jsdk.api.model.API2.response.common.Api2ResponseWrapper;
import com.lorlerix.jsdk.api.model.API2.response.risks.MendSecurityAlertDto;

import java.util.List;

import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpMethod;

public class MendGetProjectSecurityAlertsRequest extends Api2BaseListRequest<MendSecurityAlertDto> {

    @JsonIgnore
    private String projectToken;

    @Override
    public HttpMethod getMethod() {
        return HttpMethod.GET;
    }

    @Override
    public String getPath() {
        // String.format writes a null token as the text "null", so the token must be set before
        // the path is built.
        return String.format(Api2Paths.PROJECT_SECURITY_ALERTS, projectToken);
    }

    @Override
    public ParameterizedTypeReference<Api2ResponseWrapper<List<MendSecurityAlertDto>>> getResponseType() {
        // Names the concrete DTO type so the captured generic type holds it, not the type variable
        // R captured by the inherited version.
        return new ParameterizedTypeReference<Api2ResponseWrapper<List<MendSecurityAlertDto>>>() { };
    }


    public String getProjectToken() {
        return projectToken;
    }

    @JsonIgnore
    public void setProjectToken(String projectToken) {
        this.projectToken = projectToken;
    }

    public MendGetProjectSecurityAlertsRequest(String projectToken){
        this.projectToken = projectToken;
    }
}
