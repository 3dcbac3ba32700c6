/*
 * Empty Spring configuration class with no bean definitions or settings of its own.
 */
package com.soltavex.prioritize.common.service;

import org.springframework.context.annotation.Configuration;

@Configuration
public class PrioritizeServiceConfig {

}
