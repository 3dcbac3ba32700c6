/*
 * Mutable, serializable carrier for one repository scan request. Lombok's @Data generates
 * accessors, equals, hashCode and toString from all instance fields. The constructor and a field
 * initializer start the three collections empty rather than null.
 */
package com.valsanor.github.scanner.connector.ws.dto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Request to scan a source control repository.
 */
@Data
public class SourceControlScanRequestDto implements Serializable {

	/**
	 * Version number
	 */
	private static final long serialVersionUID = -3364133086257109916L;
	private Integer id;
	private String requestOrigin;
	private String type;
	private String domainName;
	private Integer domainId;
	private Integer userId;
	private String userName;
	private String cloneUrl;
	private Date creationTime;
	private Integer priority;
	private String gitHookType;
	private String hookName;
	private String githubUser;
	private String repository;
	private String baseBranch;
	private String scanState;
	private String accessToken;
	private String projectToken;
	private String orgToken;
	private List<DownloadLinkAndFileNameDto> downloadLinks;
	private List<String> sastFeatureFlags;
	private String packageType;
	private String logContext;
	private Integer dequeueCount;
	private String requesterEmail;
	/**
	 * Raw bytes kept apart from the string map of scan parameters below; equals and hashCode
	 * compare its contents.
	 */
	private byte[] scanParams;

	/**
	 * Constructor for initializing the download link and feature flag lists.
	 */
	public SourceControlScanRequestDto(){
		// Starting empty lets callers add links or flags without a null check, though the
		// generated setters can still replace either list with null.
		this.downloadLinks = new ArrayList<>();
		this.sastFeatureFlags = new ArrayList<>();
	}
	/**
	 * Map containing parameters related to SCM scan.
	 */
	private Map<String, String> sourceControlScanParams = new HashMap<>();
}
