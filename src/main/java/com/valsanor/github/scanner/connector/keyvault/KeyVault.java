package com.valsanor.github.scanner.connector.keyvault;

/**
 * An interface that responsible to the Key vault
 */
public interface KeyVault {

	/**
	 * Looks up a secret using credentials the implementation already holds.
	 */
	String getSecret(String vaultUrl, String secretName);

	/**
	 * Looks up a secret with the given application credentials instead of the stored ones.
	 */
	String getSecret(String vaultUrl, String secretName, String applicationId, String appPassword);

}
