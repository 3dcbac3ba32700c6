/*
 * Spring file vulnerability repository that puts the JavaScript FQN converter into the inherited
 * converter field.
 */
package com.soltavex.prioritize.language.js;

import com.soltavex.prioritize.file.FileVulRepository;

import org.springframework.stereotype.Component;

@Component
public class JSFileVulRepository extends FileVulRepository {

    public JSFileVulRepository(JSFileVulInfoConverter converter) {
        this.converter = converter;
    }
}
