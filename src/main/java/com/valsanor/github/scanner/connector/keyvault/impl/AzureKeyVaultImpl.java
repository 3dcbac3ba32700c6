/*
 * Reads a secret value from an Azure Key Vault with a client-secret credential for an app
 * registration. The application id and password come from the constructor arguments or, with the
 * no-argument constructor, from configuration. The two-argument getSecret passes those stored
 * values on, while the four-argument form takes them per call. Each lookup builds a new credential
 * and SecretClient, so nothing is cached between calls.
 */
package com.valsanor.github.scanner.connector.keyvault.impl;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.azure.security.keyvault.secrets.SecretClient;
import com.azure.security.keyvault.secrets.SecretClientBuilder;
import com.azure.security.keyvault.secrets.models.KeyVaultSecret;
import com.valsanor.github.scanner.connector.keyvault.KeyVault;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;

/**
 * Azure implementation of the {@link KeyVault} interface
 */
public class AzureKeyVaultImpl implements KeyVault {

    /**
     * Passed as the default to the tenant configuration lookup in getSecret.
     */
    private static final String DEFAULT_AZURE_TENANT_ID = "<azure-tenant-id>";

    private String applicationId;
    private String appPassword;

    public AzureKeyVaultImpl(String applicationId, String appPassword) {
        this.applicationId = applicationId;
        this.appPassword = appPassword;
    }

    public AzureKeyVaultImpl() {
        // Configuration is read once, at construction, so later changes to these keys do not reach
        // an existing instance.
        this.applicationId = ConfigurationMgr.getString("github.scanner.key.vault.application.id");
        this.appPassword = ConfigurationMgr.getString("github.scanner.key.vault.application.password");
    }

    @Override
    public String getSecret(String vaultUrl, String secretName) {
        return getSecret(vaultUrl, secretName, applicationId, appPassword);
    }

    @Override
    public String getSecret(String vaultUrl, String secretName, String applicationId, String appPassword) {
        // The parameters shadow the fields, so only the values passed to this call are used. The
        // tenant is read from configuration on every call.
        ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                .clientId(applicationId).clientSecret(appPassword)
                .tenantId(ConfigurationMgr.getString("github.scanner.key.vault.tenant.id", DEFAULT_AZURE_TENANT_ID))
                .build();
        SecretClient secretClient = new SecretClientBuilder().vaultUrl(vaultUrl).credential(clientSecretCredential).buildClient();
        // No exception is caught here, so an SDK failure such as a missing secret reaches the
        // caller.
        KeyVaultSecret secret = secretClient.getSecret(secretName);
        return secret.getValue();
    }
}
