/*
 * One routing rule of type, routing key, operator and value, with Lombok accessors.
 */
package com.valsanor.github.scanner.connector.ws.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RoutingRuleInfoDto implements Serializable {
    private String type;
    private String routingKey;
    private String operator;
    private String value;


}
