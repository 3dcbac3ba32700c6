/*
 * Builds the text of a Gradle build-script block as a list of lines, declaring mavenCentral() plus
 * one maven repository per host rule, and optionally a matching ivy repository, each with its URL
 * and credentials. The isKotlin flag picks Kotlin DSL syntax over Groovy for the URL, credentials
 * and authentication lines. Calls nest outward: credential lines for each rule go into repository
 * blocks, those go into repositories { }, and that goes under the caller's block key. Credential
 * values are escaped for quotes, backslashes and dollar signs, URLs only for dollar signs, so they
 * survive inside double-quoted script strings.
 */
package com.valsanor.scanner.registry.utils.registryHandlers.gradle;

import com.valsanor.common.logging.LogContext;
import com.valsanor.scanner.registry.models.HostRule;

import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GradleCredentialsBlocksCreator {
    private static final Logger logger = LoggerFactory.getLogger(GradleCredentialsBlocksCreator.class);


    private static final String AUTHORIZATION = "Authorization";

    private static final String HTTP_HEADER_CREDENTIALS = "HttpHeaderCredentials";

    private static final String HTTP_HEADER_AUTHENTICATION = "HttpHeaderAuthentication";

    private static final String BASIC_AUTHENTICATION = "BasicAuthentication";

    private static final String CREATE = "create";

    private static final String BASIC = "basic";

    private static final String HEADER = "header";

    private static final String BEARER = "Bearer";

    /**
     * Regex pattern that matches a literal dollar sign.
     */
    private static final String UNESCAPED_DOLLAR = "\\$";

    /**
     * Replacement text that yields a backslash followed by a dollar sign, since replaceAll reads
     * backslash escapes in the replacement.
     */
    private static final String ESCAPED_DOLLAR = "\\\\\\$";

    /**
     * Wraps the repositories block as blockKey {, the repository lines, then a closing }.
     */
    public List<String> prepareCredentialsManagementBlock(LogContext logContext, List<HostRule> hostRules, boolean isKotlin, boolean isContainsIvy, String blockKey) {
        List<String> lines = new LinkedList<>();

        List<String> repositoriesBlock = prepareRepositoriesBlock(logContext, hostRules, isKotlin, isContainsIvy);

        lines.add(blockKey + " {");

        lines.addAll(repositoriesBlock);

        lines.add("}");

        return lines;

    }



    public List<String> prepareRepositoriesBlock(LogContext logContext, List<HostRule> hostRules, boolean isKotlin, boolean isContainsIvy) {


        List<String> repositories = new LinkedList<>();

        repositories.add("repositories {");

        repositories.add("mavenCentral()");


        List<String> registriesCredintials = prepareRegistriesCredintials(logContext, hostRules, isKotlin, isContainsIvy);


        repositories.addAll(registriesCredintials);


        repositories.add("}");


        return repositories;


    }


    /**
     * Emits lines for each host rule in list order, and an empty list for no rules; when
     * isContainsIvy is set, the same credential lines are repeated in an ivy block right after
     * each maven block.
     */
    public List<String> prepareRegistriesCredintials(LogContext logContext, List<HostRule> hostRules, boolean isKotlin, boolean isContainsIvy) {

        List<String> registriesLines = new LinkedList<>();


        for (HostRule hostRule : hostRules) {
            registriesLines.add("maven {");

            List<String> credentials = prepareCredentialsBlock(logContext, hostRule, isKotlin);

            registriesLines.addAll(credentials);


            registriesLines.add("}");


            if (isContainsIvy) {
                registriesLines.add("ivy {");

                registriesLines.addAll(credentials);

                registriesLines.add("}");
            }


        }


        return registriesLines;


    }


    /**
     * A non-blank token takes priority; basic auth needs both user name and password to be
     * non-blank. With neither, the three credential lines are added as empty strings and no
     * authentication block follows.
     */
    private List<String> prepareCredentialsBlock(LogContext logContext, HostRule hostRule, boolean isKotlin) {


        List<String> credentials = new LinkedList<>();

        String url = buildUrlLine(hostRule.getMatchHost(), isKotlin);

        credentials.add(url);


        String credentialsLine = "";

        String name = "";

        String tokenOrPassword = "";

        List<String> authBlock = new LinkedList<>();


        String token = hostRule.getToken();

        if (StringUtils.isNotBlank(token)) {
            credentialsLine = buildCredentialsLine(false, isKotlin);
            // The header lines pass true for isKotlin, so they use the key = value form in both
            // DSLs; token abc gives value = "Bearer abc".
            name = buildCredentialsValuesLine("name", AUTHORIZATION, true);
            tokenOrPassword = buildCredentialsValuesLine("value", BEARER + " " + token, true);
            authBlock = buildAuthenticationBlock(logContext, HTTP_HEADER_AUTHENTICATION, HEADER, isKotlin);

        } else if (StringUtils.isNotBlank(hostRule.getUserName()) && StringUtils.isNotBlank(hostRule.getPassword())) {
            credentialsLine = buildCredentialsLine(true, isKotlin);
            name = buildCredentialsValuesLine("username", hostRule.getUserName(), isKotlin);
            tokenOrPassword = buildCredentialsValuesLine("password", hostRule.getPassword(), isKotlin);
            authBlock = buildAuthenticationBlock(logContext, BASIC_AUTHENTICATION, BASIC, isKotlin);

        }


        credentials.add(credentialsLine);
        credentials.add(name);
        credentials.add(tokenOrPassword);
        credentials.add("}");
        credentials.addAll(authBlock);


        return credentials;


    }


    private String buildUrlLine(String hostUrl, boolean isKotlin) {


        // Only dollar signs are escaped in the URL; quotes and backslashes are kept as given.
        if (hostUrl.contains("$")) {
            hostUrl = escapeEachDollarSign(hostUrl);
        }

        if (isKotlin) {
            return "url = uri(\"" + hostUrl + "\")";

        }


        return "url \"" + hostUrl + "\"";

    }


    private String buildCredentialsValuesLine(String key, String value, boolean isKotlin) {


        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again, and the dollar step runs last for the same reason. A password
        // pa"s$ becomes pa\"s\$.
        value = value.replace("\\", "\\\\").replace("\"", "\\\"");

        if (value.contains("$")) {
            value = escapeEachDollarSign(value);
        }

        if (isKotlin) {
            return key + " = " + "\"" + value + "\"";
        }
        return key + " " + "\"" + value + "\"";


    }


    private String escapeEachDollarSign(String strWithDollarSign) {

        return strWithDollarSign.replaceAll(UNESCAPED_DOLLAR, ESCAPED_DOLLAR);

    }


    /**
     * Basic auth uses a plain credentials { line, while header auth names its credential type, as
     * HttpHeaderCredentials::class in Kotlin or as the bare class name in Groovy.
     */
    private String buildCredentialsLine(boolean isBasicAuth, boolean isKotlin) {

        if (isBasicAuth) {
            return "credentials {";
        } else {

            String common = "credentials" + "(" + HTTP_HEADER_CREDENTIALS;
            if (isKotlin) {
                return common + "::" + "class" + ")" + " {";
            } else {
                return common + ")" + " {";
            }

        }

    }


    /**
     * Kotlin gives create<BasicAuthentication>("basic") and Groovy gives
     * basic(BasicAuthentication), each wrapped in authentication { }.
     */
    private List<String> buildAuthenticationBlock(LogContext logContext, String authClass, String authType, boolean isKotlin) {


        List<String> authLines = new LinkedList<>();

        authLines.add("authentication {");


        if (isKotlin) {
            authLines.add(CREATE + "<" + authClass + ">" + "(\"" + authType + "\")");
        } else {
            authLines.add(authType + "(" + authClass + ")");

        }


        authLines.add("}");


        return authLines;

    }


}
