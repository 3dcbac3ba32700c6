/*
 * Maps an agent configuration response onto a Bolt4GitHubConfigurationImpl. It copies the private
 * key, user, SCM URL, SCM API URL and application id from the response's string map and derives a
 * disabled flag.
 */
package com.valsanor.github.scanner.connector.ws.mapper;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.ws.dto.AgentConfigurationResponseDto;
import com.valsanor.github.scanner.connector.ws.dto.BaseWsResponse;
import com.valsanor.github.scanner.model.BaseModel;
import com.valsanor.github.scanner.model.configuration.Bolt4GitHubConfigurationImpl;

import java.util.Map;

public class Bolt4GitHubConfigurationImplMapper extends BaseModelMapper {
    private static final String PRIVATE_KEY = "privateKey";
    private static final String USER_NAME = "user";
    private static final String SCM_URL = "scmUrl";
    private static final String SCM_API_URL = "scmApiUrl";
    private static final String APPLICATION_ID = "applicationId";
    private static final String DISABLED = "disabled";

    @Override
    public BaseModel getModel(LogContext logContext, BaseWsResponse baseWsResponse) {
        // A null response passes the cast and returns null, while any other response type throws
        // ClassCastException.
        AgentConfigurationResponseDto wsResponse = (AgentConfigurationResponseDto) baseWsResponse;
        if(wsResponse == null) return null;

        Bolt4GitHubConfigurationImpl config = null;
        Map<String, String> mapConfig = wsResponse.getConfiguration();

        // A null or empty map gives null; a non-empty map gives a config whose fields are null for
        // each absent key.
        if (mapConfig != null && !mapConfig.isEmpty()) {
            config = new Bolt4GitHubConfigurationImpl();
            config.setPrivateKey(mapConfig.get(PRIVATE_KEY));
            config.setUserName((mapConfig.get(USER_NAME)));
            config.setScmUrl((mapConfig.get(SCM_URL)));
            config.setScmApiUrl(mapConfig.get(SCM_API_URL));
            config.setApplicationId(mapConfig.get(APPLICATION_ID));
            // Only the exact, case-sensitive "true" sets disabled; for example "True" yields
            // false.
            config.setDisabled("true".equals(mapConfig.get(DISABLED)));
        }
        return config;
    }
}
