/*
 * Maps an agent configuration response onto a Bolt4BBConfigurationImpl by reading the access
 * token, user, SCM URL and disabled flag from the response's string map.
 */
package com.valsanor.github.scanner.connector.ws.mapper;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.ws.dto.AgentConfigurationResponseDto;
import com.valsanor.github.scanner.connector.ws.dto.BaseWsResponse;
import com.valsanor.github.scanner.model.BaseModel;
import com.valsanor.github.scanner.model.configuration.Bolt4BBConfigurationImpl;

import java.util.Map;

public class Bolt4BBConfigurationImplMapper extends BaseModelMapper {
    private static final String PERSONAL_ACCESS_TOKEN = "accessToken";
    private static final String USER_NAME = "user";
    private static final String SCM_URL = "scmUrl";
    private static final String DISABLED = "disabled";

    @Override
    public BaseModel getModel(LogContext logContext, BaseWsResponse baseWsResponse) {
        // A null response passes the cast and yields null; a response of any other type throws
        // ClassCastException here.
        AgentConfigurationResponseDto wsResponse = (AgentConfigurationResponseDto) baseWsResponse;
        if(wsResponse == null) return null;

        Bolt4BBConfigurationImpl config = null;
        Map<String, String> mapConfig = wsResponse.getConfiguration();

        // A null or empty map returns null rather than a config with every field unset.
        if (mapConfig != null && !mapConfig.isEmpty()) {
            config = new Bolt4BBConfigurationImpl();
            // A key missing from a non-empty map leaves the matching field null.
            config.setPersonalAccessToken(mapConfig.get(PERSONAL_ACCESS_TOKEN));
            config.setUserName(mapConfig.get(USER_NAME));
            config.setScmUrl(mapConfig.get(SCM_URL));
            // Only the exact string "true" disables; for example "TRUE", "yes" or a missing key
            // all give false.
            config.setDisabled("true".equals(mapConfig.get(DISABLED)));
        }
        return config;
    }
}
