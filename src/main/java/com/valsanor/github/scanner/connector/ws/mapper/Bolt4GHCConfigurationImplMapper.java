/*
 * Maps an agent configuration response to a SastAgentConfigurationResponse built from the single
 * "sastToken" entry of its configuration map.
 */
package com.valsanor.github.scanner.connector.ws.mapper;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.ws.dto.AgentConfigurationResponseDto;
import com.valsanor.github.scanner.connector.ws.dto.BaseWsResponse;
import com.valsanor.github.scanner.model.BaseModel;
import com.valsanor.github.scanner.model.configuration.SastAgentConfigurationResponse;

import java.util.Map;

public class Bolt4GHCConfigurationImplMapper extends BaseModelMapper {

    public static final String SAST_TOKEN = "sastToken";

    @Override
    public BaseModel getModel(LogContext logContext, BaseWsResponse baseWsResponse) {
        // A null response passes the cast and yields null; a response of another type throws
        // ClassCastException.
        AgentConfigurationResponseDto wsResponse = (AgentConfigurationResponseDto) baseWsResponse;
        if (wsResponse == null) return null;

        Map<String, String> mapConfig = wsResponse.getConfiguration();
        // A non-empty map without "sastToken" still yields an object, built with a null token; a
        // null or empty map yields null.
        if (mapConfig != null && !mapConfig.isEmpty()) {
            return new SastAgentConfigurationResponse(mapConfig.get(SAST_TOKEN));
        } else {
            return null;
        }
    }
}
