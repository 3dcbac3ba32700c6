package com.valsanor.github.scanner.model.configuration;

import com.valsanor.github.scanner.model.BaseModel;

/**
 * Base of the agent configurations the backend holds per organization.
 */
public class AgentConfiguration extends BaseModel {
    /**
     * A primitive, so false unless set.
     */
    private boolean disabled;

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
