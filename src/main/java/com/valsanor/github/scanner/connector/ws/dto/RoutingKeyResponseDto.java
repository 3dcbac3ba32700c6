/*
 * Response carrying one routing key; Lombok generates its getter and setter.
 */
package com.valsanor.github.scanner.connector.ws.dto;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class RoutingKeyResponseDto extends BaseWsResponse {

    private String routingKey;

}
