/*
 * Contract for turning a web service response into a domain model, with a LogContext passed along;
 * ModelMapperFactory looks up implementations by target class.
 */
package com.valsanor.github.scanner.connector.ws.mapper;

import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.ws.dto.BaseWsResponse;
import com.valsanor.github.scanner.model.BaseModel;

public abstract class BaseModelMapper {
    public abstract BaseModel getModel(LogContext logContext, BaseWsResponse baseWsResponse);
}
