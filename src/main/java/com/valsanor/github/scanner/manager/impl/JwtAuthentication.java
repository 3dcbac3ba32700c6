package com.valsanor.github.scanner.manager.impl;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.utils.LogScannerUtils;

import java.io.StringReader;
import java.security.PrivateKey;
import java.security.interfaces.RSAPrivateKey;
import java.time.Instant;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Signs the JWT a GitHub App presents to get installation access tokens.
 */
public class JwtAuthentication {
    private static final Logger logger = LoggerFactory.getLogger(JwtAuthentication.class);
    // GitHub accepts at most ten minutes; the token is dated a minute back against clock drift
    private static final long CLOCK_DRIFT_SECONDS = 60;
    /**
     * Issued 60 s back and expiring 540 s ahead, a 600 s span that is exactly the ten-minute
     * maximum.
     */
    private static final long EXPIRATION_SECONDS = 9 * 60;

    private JwtAuthentication() {
    }

    /**
     * Returns an RS256 JWT issued by the application, signed with its PEM private key (PKCS#1 or
     * PKCS#8), or null when the key can't be read.
     */
    public static String generateJwtToken(LogContext logContext, String privateKeyPem, String applicationId) {
        try {
            // One instant feeds both claims, so the span is always exactly 600 s.
            Instant now = Instant.now();
            // Signing needs only the private key, so RSA256 gets null for the public one.
            return JWT.create()
                    .withIssuer(applicationId)
                    .withIssuedAt(now.minusSeconds(CLOCK_DRIFT_SECONDS))
                    .withExpiresAt(now.plusSeconds(EXPIRATION_SECONDS))
                    .sign(Algorithm.RSA256(null, readPrivateKey(privateKeyPem)));
        } catch (Exception e) {
            // Any failure, including a non-RSA or password-protected key, yields null, so callers
            // must check for it.
            logger.error(LogScannerUtils.getExceptionErrorMessage(logContext, e, "Failed to generate JWT token"));
            return null;
        }
    }

    private static RSAPrivateKey readPrivateKey(String privateKeyPem) throws Exception {
        try (PEMParser pemParser = new PEMParser(new StringReader(privateKeyPem))) {
            Object pemObject = pemParser.readObject();
            JcaPEMKeyConverter converter = new JcaPEMKeyConverter();
            // A PKCS#1 "BEGIN RSA PRIVATE KEY" block parses to a PEMKeyPair and a PKCS#8 "BEGIN
            // PRIVATE KEY" block to a PrivateKeyInfo; any other object fails the cast.
            PrivateKey privateKey = pemObject instanceof PEMKeyPair
                    ? converter.getKeyPair((PEMKeyPair) pemObject).getPrivate()
                    : converter.getPrivateKey((PrivateKeyInfo) pemObject);
            // An EC or other non-RSA key throws ClassCastException here.
            return (RSAPrivateKey) privateKey;
        }
    }
}
