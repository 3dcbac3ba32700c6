/*
 * Maps an agent configuration response onto a Bolt4GitLabConfigurationImpl holding just an access
 * token, SCM URL and disabled flag; unlike Bolt4BBConfigurationImplMapper, it reads no user entry.
 */
package com.valsanor.github.scanner.connector.ws.mapper;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.ws.dto.AgentConfigurationResponseDto;
import com.valsanor.github.scanner.connector.ws.dto.BaseWsResponse;
import com.valsanor.github.scanner.model.BaseModel;
import com.valsanor.github.scanner.model.configuration.Bolt4GitLabConfigurationImpl;

import java.util.Map;

public class Bolt4GitLabConfigurationImplMapper extends BaseModelMapper {
    private static final String PERSONAL_ACCESS_TOKEN = "accessToken";
    private static final String SCM_URL = "scmUrl";
    private static final String DISABLED = "disabled";

    @Override
    public BaseModel getModel(LogContext logContext, BaseWsResponse baseWsResponse) {
        // A null response returns null; any other response type throws ClassCastException on the
        // cast.
        AgentConfigurationResponseDto wsResponse = (AgentConfigurationResponseDto) baseWsResponse;
        if(wsResponse == null) return null;

        Bolt4GitLabConfigurationImpl config = null;
        Map<String, String> mapConfig = wsResponse.getConfiguration();

        // A null or empty map returns null; otherwise each missing key becomes a null field.
        if (mapConfig != null && !mapConfig.isEmpty()) {
            config = new Bolt4GitLabConfigurationImpl();
            config.setPersonalAccessToken(mapConfig.get(PERSONAL_ACCESS_TOKEN));
            config.setScmUrl(mapConfig.get(SCM_URL));
            // Only the exact string "true" gives true; for example "false", "1" or an absent key
            // all give false.
            config.setDisabled("true".equals(mapConfig.get(DISABLED)));
        }
        return config;
    }
}
