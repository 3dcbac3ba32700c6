/*
 * Picks a mapper by the requested model class and returns that mapper's result cast to the class.
 * The registry is a static map filled once when the class loads, so every instance shares the same
 * five mappers.
 */
package com.valsanor.github.scanner.connector.ws.mapper;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.ws.dto.BaseWsResponse;
import com.valsanor.github.scanner.model.BaseModel;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.configuration.Bolt4BBConfigurationImpl;
import com.valsanor.github.scanner.model.configuration.Bolt4GitHubConfigurationImpl;
import com.valsanor.github.scanner.model.configuration.Bolt4GitLabConfigurationImpl;
import com.valsanor.github.scanner.model.configuration.SastAgentConfigurationResponse;

import java.util.HashMap;
import java.util.Map;

public class ModelMapperFactory {
    private static Map<Class, BaseModelMapper> mappers = new HashMap<>();

    static {
        mappers.put(SourceControlScanRequest.class, new SourceControlScanRequestMapper());
        mappers.put(Bolt4BBConfigurationImpl.class, new Bolt4BBConfigurationImplMapper());
        mappers.put(Bolt4GitHubConfigurationImpl.class, new Bolt4GitHubConfigurationImplMapper());
        mappers.put(Bolt4GitLabConfigurationImpl.class, new Bolt4GitLabConfigurationImplMapper());
        // Here the key and the mapper name differ: Bolt4GHCConfigurationImplMapper produces
        // SastAgentConfigurationResponse.
        mappers.put(SastAgentConfigurationResponse.class, new Bolt4GHCConfigurationImplMapper());
    }

    public <T extends BaseModel> T getModel (LogContext logContext, BaseWsResponse wsResponse, Class<T> tClass) {
        // A class with no entry gives a null mapper, and the next line then throws
        // NullPointerException.
        BaseModelMapper mapper =  mappers.get(tClass);
        // The cast is unchecked; a null result from a mapper, as the configuration mappers return
        // for an empty map, passes through as null.
        return (T)mapper.getModel(logContext, wsResponse);
    }
}
