/*
 * Turns an armored OpenPGP secret key ring and an armored encrypted message into plain text.
 * decryptByPgp parses both inputs and walks the message's public-key encrypted packets until one
 * is addressed to a key held in the ring. It unlocks that key with the passphrase, then unwraps
 * compression layers down to the literal data. It checks integrity before returning the text.
 * Every failure is logged and ends in null rather than an exception.
 */
package com.valsanor.github.scanner.utils.cryptography.decryption;

import com.valsanor.common.logging.LogContext;
import com.valsanor.common.logging.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.openpgp.PGPCompressedData;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPLiteralData;
import org.bouncycastle.openpgp.PGPPrivateKey;
import org.bouncycastle.openpgp.PGPPublicKeyEncryptedData;
import org.bouncycastle.openpgp.PGPSecretKey;
import org.bouncycastle.openpgp.PGPSecretKeyRingCollection;
import org.bouncycastle.openpgp.PGPUtil;
import org.bouncycastle.openpgp.bc.BcPGPObjectFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;
import org.bouncycastle.openpgp.operator.bc.BcPBESecretKeyDecryptorBuilder;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;
import org.bouncycastle.openpgp.operator.bc.BcPublicKeyDataDecryptorFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decrypts ASCII-armored OpenPGP messages with an ASCII-armored secret key.
 */
public class PgpDecryption {
    private static final Logger logger = LoggerFactory.getLogger(PgpDecryption.class);

    /**
     * Returns the decrypted text, or null when the key, the passphrase or the message does not fit.
     */
    public static String decryptByPgp(LogContext logContext, String armoredPrivateKey, String passphrase, String armoredText) {
        try {
            // getDecoderStream detects and strips ASCII armor, so binary input is read the same
            // way.
            PGPSecretKeyRingCollection secretKeys = new PGPSecretKeyRingCollection(
                PGPUtil.getDecoderStream(toStream(armoredPrivateKey)), new BcKeyFingerprintCalculator());
            BcPGPObjectFactory factory = new BcPGPObjectFactory(PGPUtil.getDecoderStream(toStream(armoredText)));
            Object object = factory.nextObject();
            // The encrypted data list may follow a marker packet
            PGPEncryptedDataList encryptedDataList = (PGPEncryptedDataList) (object instanceof PGPEncryptedDataList ? object : factory.nextObject());
            for (Object encryptedData : encryptedDataList) {
                if (!(encryptedData instanceof PGPPublicKeyEncryptedData)) {
                    continue;
                }
                PGPPublicKeyEncryptedData publicKeyEncryptedData = (PGPPublicKeyEncryptedData) encryptedData;
                // This matches the packet's recipient key ID against the ring. Packets for other
                // recipients are skipped, so a message encrypted to several keys decrypts as long
                // as one of those keys is held here.
                PGPSecretKey secretKey = secretKeys.getSecretKey(publicKeyEncryptedData.getKeyID());
                if (secretKey == null) {
                    continue;
                }
                // A null passphrase becomes an empty one. A wrong passphrase makes extraction
                // throw, which ends the whole call in null without trying later packets.
                PGPPrivateKey privateKey = secretKey.extractPrivateKey(new BcPBESecretKeyDecryptorBuilder(new BcPGPDigestCalculatorProvider())
                    .build(passphrase == null ? new char[0] : passphrase.toCharArray()));
                InputStream clearStream = publicKeyEncryptedData.getDataStream(new BcPublicKeyDataDecryptorFactory(privateKey));
                BcPGPObjectFactory plainFactory = new BcPGPObjectFactory(clearStream);
                Object message = plainFactory.nextObject();
                // This skips packets other than literal data. On a compressed packet it restarts
                // the factory over the decompressed stream, so nested compression is unwrapped as
                // well.
                while (message != null && !(message instanceof PGPLiteralData)) {
                    if (message instanceof PGPCompressedData) {
                        plainFactory = new BcPGPObjectFactory(((PGPCompressedData) message).getDataStream());
                    }
                    message = plainFactory.nextObject();
                }
                // This is a break, not a continue: the first packet that decrypts decides the
                // result. When that packet holds no literal data, the method logs and returns
                // null.
                if (message == null) {
                    break;
                }
                // The literal data is read completely before verify, because the integrity check
                // covers the whole decrypted stream.
                byte[] plainBytes = ((PGPLiteralData) message).getInputStream().readAllBytes();
                if (publicKeyEncryptedData.isIntegrityProtected() && !publicKeyEncryptedData.verify()) {
                    logger.error(LogUtils.formatLogMessage(logContext, "decryptByPgp - message failed the integrity check"));
                    return null;
                }
                return new String(plainBytes, StandardCharsets.UTF_8);
            }
            logger.error(LogUtils.formatLogMessage(logContext, "decryptByPgp - no matching secret key or literal data found"));
        } catch (Exception e) {
            logger.error(LogUtils.getExceptionErrorMessage(logContext, e, PgpDecryption.class.getName() + " - decryptByPgp - error while decrypting "));
        }
        return null;
    }

    /**
     * Armor is ASCII, so encoding it as UTF-8 leaves the bytes unchanged.
     */
    private static InputStream toStream(String armored) {
        return new ByteArrayInputStream(armored.getBytes(StandardCharsets.UTF_8));
    }
}
