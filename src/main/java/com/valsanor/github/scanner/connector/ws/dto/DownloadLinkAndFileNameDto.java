/*
 * Describes one downloadable file by its link, name and type, plus optional decryption details
 * used when the file is encrypted.
 */
package com.valsanor.github.scanner.connector.ws.dto;

public class DownloadLinkAndFileNameDto extends BaseWsResponse {

    private String downloadLink;
    private String fileName;
    private String type;
    private String passPhrase;
    private String keyDecryptionAlgorithm;
    private String fileDecryptionAlgorithm;
    private String encryptedKey;
    /**
     * A primitive, so it defaults to false unless it is set.
     */
    private boolean encrypted;

    /**
     * Leaves every field null and encrypted false.
     */
    public DownloadLinkAndFileNameDto() {
    }

    /**
     * Leaves the four decryption fields null and encrypted false, which suits files that are not
     * encrypted.
     */
    public DownloadLinkAndFileNameDto(String downloadLink, String fileName, String type) {
        this.downloadLink = downloadLink;
        this.fileName = fileName;
        this.type = type;
    }

    /**
     * Delegates to the three-argument constructor for link, name and type, then sets the
     * decryption details. The encrypted flag is stored as given, whether or not the other
     * decryption values are filled in.
     */
    public DownloadLinkAndFileNameDto(String downloadLink, String fileName, String type, String passPhrase, String keyDecryptionAlgorithm, String fileDecryptionAlgorithm, String encryptedKey, boolean encrypted) {
        this(downloadLink, fileName, type);
        this.passPhrase = passPhrase;
        this.keyDecryptionAlgorithm = keyDecryptionAlgorithm;
        this.fileDecryptionAlgorithm = fileDecryptionAlgorithm;
        this.encryptedKey = encryptedKey;
        this.encrypted = encrypted;
    }

    public String getDownloadLink() {
        return downloadLink;
    }

    public void setDownloadLink(String downloadLink) {
        this.downloadLink = downloadLink;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPassPhrase() {
        return passPhrase;
    }

    public void setPassPhrase(String passPhrase) {
        this.passPhrase = passPhrase;
    }

    public String getKeyDecryptionAlgorithm() {
        return keyDecryptionAlgorithm;
    }

    public void setKeyDecryptionAlgorithm(String keyDecryptionAlgorithm) {
        this.keyDecryptionAlgorithm = keyDecryptionAlgorithm;
    }

    public String getFileDecryptionAlgorithm() {
        return fileDecryptionAlgorithm;
    }

    public void setFileDecryptionAlgorithm(String fileDecryptionAlgorithm) {
        this.fileDecryptionAlgorithm = fileDecryptionAlgorithm;
    }

    public String getEncryptedKey() {
        return encryptedKey;
    }

    public void setEncryptedKey(String encryptedKey) {
        this.encryptedKey = encryptedKey;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }
}
