package com.valsanor.github.scanner.utils.cryptography.bbjwt;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.keyvault.KeyVault;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;
import com.valsanor.github.scanner.utils.httpClient.HttpClient;
import com.valsanor.github.scanner.utils.httpClient.HttpResponse;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gets a Bitbucket Cloud access token for the app installation of a scan request: a JWT signed
 * with the app's shared secret (from the key vault, under the request's secretName), issued by the
 * app key (scmApplicationId) for the installation's client key (scmInstallationId), exchanged at
 * Bitbucket's OAuth endpoint.
 */
public class BbJwtHelper {
    private static final Logger logger = LoggerFactory.getLogger(BbJwtHelper.class);
    private static final String ACCESS_TOKEN_URL = "https://bitbucket.org/site/oauth2/access_token";
    // the query string hash Bitbucket checks: method, path and (empty) query of the call
    private static final String ACCESS_TOKEN_CANONICAL_REQUEST = "POST&/site/oauth2/access_token&";
    private static final String JWT_GRANT = "grant_type=urn:bitbucket:oauth2:jwt";
    /**
     * The JWT is used once, right away, for the exchange below.
     */
    private static final long EXPIRATION_SECONDS = 180;
    /**
     * 40 000 ms, passed as both timeout arguments.
     */
    private static final int HTTP_TIMEOUT = 40 * 1000;

    private BbJwtHelper() {
    }

    /**
     * Returns the access token, or null when Bitbucket gives none.
     */
    public static String getBBAccessToken(LogContext logContext, SourceControlScanRequest scanRequest, KeyVault keyVault) throws Exception {
        String sharedSecret = keyVault.getSecret(ConfigurationMgr.getString("github.scanner.key.vault.url"), scanRequest.getSecretName());
        Instant now = Instant.now();
        String jwtToken = JWT.create()
                .withIssuer(scanRequest.getScmApplicationId())
                .withSubject(scanRequest.getScmInstallationId())
                .withIssuedAt(now)
                .withExpiresAt(now.plusSeconds(EXPIRATION_SECONDS))
                .withClaim("qsh", HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                        .digest(ACCESS_TOKEN_CANONICAL_REQUEST.getBytes(StandardCharsets.UTF_8))))
                .sign(Algorithm.HMAC256(sharedSecret));
        Map<String, String> headers = Map.of("Authorization", "JWT " + jwtToken, "Content-Type", "application/x-www-form-urlencoded");
        // bitbucket.access.token.url overrides the endpoint. The body is the JWT grant form.
        HttpResponse response = new HttpClient().sendPostRequest(ConfigurationMgr.getString("bitbucket.access.token.url", ACCESS_TOKEN_URL), headers, HTTP_TIMEOUT, HTTP_TIMEOUT, true, JWT_GRANT, logger, logContext);
        // The response code is compared as a string. Any status other than 200, or an empty body,
        // returns null.
        if (response.getResponseBody() == null || !"200".equals(response.getResponseCode())) {
            logger.error(LogScannerUtils.formatLogMessage(logContext, "Failed to get Bitbucket access token, response code {}"), response.getResponseCode());
            return null;
        }
        // Returns null when the JSON has no text access_token. Malformed JSON throws to the
        // caller.
        return new ObjectMapper().readTree(response.getResponseBody()).path("access_token").textValue();
    }
}
