/*
 * Three probability levels, each with a lowercase display value; PROPERTY_KEY names the property
 * holding one.
 */
package io.mend.core.util;

import lombok.Getter;

@Getter
public enum ProbabilityLevel {
	NA("n/a"), LOW("low"), HIGH("high");
	private String value;
	public static final String PROPERTY_KEY = "probabilityLevel";

	ProbabilityLevel(String value){
		this.value = value;
	}
}
