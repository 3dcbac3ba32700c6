/*
 * Response carrying a list of routing rules; the list is null unless set.
 */
package com.valsanor.github.scanner.connector.ws.dto;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class RoutingRulesResponseDto extends BaseWsResponse {
    private List<RoutingRuleInfoDto> rules;
}
