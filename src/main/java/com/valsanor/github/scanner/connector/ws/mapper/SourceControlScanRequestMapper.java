/*
 * Converts the web-service response that carries the next source-control scan request into a
 * SourceControlScanRequest model. getModel casts the generic response and copies the base request
 * fields directly. It then reads a string-keyed map of source-control parameters: plain strings
 * are copied when their key is present, some values are parsed as booleans or an integer, and
 * several hold JSON that one shared Jackson mapper turns into typed objects. A JSON parse failure
 * is logged and leaves that field unset. Flags with no value fall back to per-flag defaults
 * through getBoolean, and setLlmParams fills the LLM-related fields last.
 */
package com.valsanor.github.scanner.connector.ws.mapper;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valsanor.common.logging.LogContext;
import com.valsanor.github.scanner.connector.ws.dto.BaseWsResponse;
import com.valsanor.github.scanner.connector.ws.dto.DownloadLinkAndFileNameDto;
import com.valsanor.github.scanner.connector.ws.dto.GetNextSourceControlScanRequestResponseDto;
import com.valsanor.github.scanner.connector.ws.dto.SourceControlScanRequestDto;
import com.valsanor.github.scanner.model.DownloadLinkAndFileName;
import com.valsanor.github.scanner.model.SkipScanningStageConfiguration;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.model.host.rule.DependencyManagerSettingsFileDTO;
import com.valsanor.github.scanner.model.host.rule.HostRuleDTO;
import com.valsanor.github.scanner.model.sast.SastScanConfig;
import com.valsanor.github.scanner.utils.LogScannerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SourceControlScanRequestMapper extends BaseModelMapper {
	
	/**
	 * One mapper is shared by every instance and every call. Unknown JSON properties are ignored,
	 * so a parameter value with extra fields still deserializes into the known fields instead of
	 * failing.
	 */
	private static ObjectMapper mapper = new ObjectMapper().configure(
			DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	
	/**
	 * Used only to report parameter values that could not be parsed, tagged with the caller's log
	 * context.
	 */
	private Logger logger = LoggerFactory.getLogger(SourceControlScanRequestMapper.class);

	/**
	 * Returns null when the response or its inner request is null; otherwise it always builds a
	 * new model. The response must be a GetNextSourceControlScanRequestResponseDto, or the cast
	 * throws ClassCastException. The parameter map from getSourceControlScanParams must be
	 * non-null, because it is read with no null check.
	 */
	@Override
	public SourceControlScanRequest getModel(LogContext logContext, BaseWsResponse baseWsResponse) {
		// A null response passes through the cast unchanged and is caught by the check below.
		GetNextSourceControlScanRequestResponseDto wsResponse = (GetNextSourceControlScanRequestResponseDto) baseWsResponse;
		if (wsResponse == null) {
            return null;
        }
		SourceControlScanRequestDto wsScanResponse = wsResponse.getRequest();
		if (wsScanResponse == null) {
	         return null;
	     }
		SourceControlScanRequest model = new SourceControlScanRequest();
		 // The numeric id is stored as a string only when present; a null id leaves the model's id
		 // unset.
		 if (wsScanResponse.getId() != null) {
	            model.setId(wsScanResponse.getId().toString());
	     }
		 // mapping base scan request parameters
		 model.setRequestOrigin(wsScanResponse.getRequestOrigin());
		 model.setType(wsScanResponse.getType());
		 model.setDomainName(wsScanResponse.getDomainName());
		 // Converted to a string on the same terms as the id; a null domain id is not copied.
		 if(wsScanResponse.getDomainId()!= null) {
			 model.setDomainId(wsScanResponse.getDomainId().toString());
		 }
		 model.setUserId(wsScanResponse.getUserId());
		 model.setUserName(wsScanResponse.getUserName());
		 model.setCloneUrl(wsScanResponse.getCloneUrl());
		 model.setCreationTime(wsScanResponse.getCreationTime());
		 model.setPriority(wsScanResponse.getPriority());
		 model.setGitHookType(wsScanResponse.getGitHookType());
		 model.setHookName(wsScanResponse.getHookName());
		 model.setGithubUser(wsScanResponse.getGithubUser());
		 // The source-control parameter map can later replace this value. If the map has a
		 // "repository" key, the setter runs again below and its value wins.
		 model.setRepository(wsScanResponse.getRepository());
		 model.setScanState(wsScanResponse.getScanState());
		 model.setAccessToken(wsScanResponse.getAccessToken());
		 model.setProjectToken(wsScanResponse.getProjectToken());
		 model.setOrgToken(wsScanResponse.getOrgToken()); 
		 model.setScanParams(wsScanResponse.getScanParams()); 
		 // Only a non-null list is converted; an empty list yields an empty model list rather than
		 // null.
		 if (wsScanResponse.getDownloadLinks() != null) 
			{
			 model.setDownloadLinks(convertDownloadLinks(wsScanResponse.getDownloadLinks())); 
			}
		 model.setPackageType(wsScanResponse.getPackageType());
		 model.setLogContext(wsScanResponse.getLogContext());
		 model.setDequeueCount(wsScanResponse.getDequeueCount());
		 model.setRequesterEmail(wsScanResponse.getRequesterEmail());
		 
		 // mapping source control scan request parameters
		 if (wsScanResponse.getSourceControlScanParams().containsKey("gitHubApplicationId")) {
			 // containsKey is used rather than a null check, so a key mapped to null still calls
			 // the setter and stores null.
			 model.setScmApplicationId(wsScanResponse.getSourceControlScanParams().get("gitHubApplicationId"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("gitHubInstallationId")) {
			 model.setScmInstallationId(wsScanResponse.getSourceControlScanParams().get("gitHubInstallationId"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("scmApplicationId")) {
			 model.setScmApplicationId(wsScanResponse.getSourceControlScanParams().get("scmApplicationId"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("scmInstallationId")) {
			 model.setScmInstallationId(wsScanResponse.getSourceControlScanParams().get("scmInstallationId"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("secretName")) {
			 model.setSecretName(wsScanResponse.getSourceControlScanParams().get("secretName"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("owner")) {
			 model.setOwner(wsScanResponse.getSourceControlScanParams().get("owner"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("repository")) {
			 model.setRepository(wsScanResponse.getSourceControlScanParams().get("repository"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("commitId")) {
			 model.setCommitId(wsScanResponse.getSourceControlScanParams().get("commitId"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("commitUrl")) {
			 model.setCommitUrl(wsScanResponse.getSourceControlScanParams().get("commitUrl"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("checkRunId")) {
			 model.setCheckRunId(wsScanResponse.getSourceControlScanParams().get("checkRunId"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("userOrgToken")) {
			 model.setUserOrgToken(wsScanResponse.getSourceControlScanParams().get("userOrgToken"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("userKey")) {
			 model.setUserKey(wsScanResponse.getSourceControlScanParams().get("userKey"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("configMode")) {
			 model.setConfigMode(wsScanResponse.getSourceControlScanParams().get("configMode"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("configProperties")) {
			 model.setConfigProperties(wsScanResponse.getSourceControlScanParams().get("configProperties"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("sastScan")) {
			 // parseBoolean gives true only for "true" in any letter case; "yes", "1" or null all
			 // give false.
			 model.setSastScan(Boolean.parseBoolean(wsScanResponse.getSourceControlScanParams().get("sastScan"))); 
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("routingKey")) {
			 model.setRoutingKey(wsScanResponse.getSourceControlScanParams().get("routingKey"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("encryptedPassphrase")) {
			 model.setEncryptedPassphrase(wsScanResponse.getSourceControlScanParams().get("encryptedPassphrase"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("encryptedIv")) {
			 model.setEncryptedIv(wsScanResponse.getSourceControlScanParams().get("encryptedIv"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("encrypted")) {
			 model.setEncrypted(Boolean.parseBoolean(wsScanResponse.getSourceControlScanParams().get("encrypted"))); 
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("bucketName")) {
			 model.setBucketName(wsScanResponse.getSourceControlScanParams().get("bucketName"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("folderName")) {
			 model.setFolderName(wsScanResponse.getSourceControlScanParams().get("folderName"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("fileName")) {
			 model.setFilename(wsScanResponse.getSourceControlScanParams().get("fileName"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("prId")) {
			 model.setPrId(wsScanResponse.getSourceControlScanParams().get("prId"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("setupOrgToken")) {
			 model.setSetupOrgToken(wsScanResponse.getSourceControlScanParams().get("setupOrgToken"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("iaCFramework")) {
			 model.setIaCFramework(wsScanResponse.getSourceControlScanParams().get("iaCFramework"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("enableIaC")) {
			 // The plain equals is case-sensitive, so "TRUE" gives false here, unlike the
			 // parseBoolean flags, which accept it.
			 model.setEnableIaC("true".equals(wsScanResponse.getSourceControlScanParams().get("enableIaC")));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("logRepoCloneUrl")) {
			 model.setLogRepoCloneUrl(wsScanResponse.getSourceControlScanParams().get("logRepoCloneUrl"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("logRepoBranchName")) {
			 model.setLogRepoBranchName(wsScanResponse.getSourceControlScanParams().get("logRepoBranchName"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("logRepoInstallationId")) {
			 model.setLogRepoInstallationId(wsScanResponse.getSourceControlScanParams().get("logRepoInstallationId"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("javaVersion")) {
			 model.setJavaVersion(wsScanResponse.getSourceControlScanParams().get("javaVersion"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("baseBranch")) {
			 model.setBaseBranch(wsScanResponse.getSourceControlScanParams().get("baseBranch"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("defaultBranch")) {
			 model.setDefaultBranch(wsScanResponse.getSourceControlScanParams().get("defaultBranch"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("incrementalScan")) {
			 model.setIncrementalScan(Boolean.parseBoolean(wsScanResponse.getSourceControlScanParams().get("incrementalScan"))); 
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("enableSecretsScan")) {
			 model.setEnableSecretsScan(Boolean.parseBoolean(wsScanResponse.getSourceControlScanParams().get("enableSecretsScan"))); 
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("snippetSize")) {
			 // A value that is not a decimal integer, or is null, makes parseInt throw
			 // NumberFormatException. Nothing here catches it, so the whole getModel call fails.
			 model.setSnippetSize(Integer.parseInt(wsScanResponse.getSourceControlScanParams().get("snippetSize"))); 
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("cloneSubmodules")) {
			 model.setCloneSubmodules(Boolean.parseBoolean(wsScanResponse.getSourceControlScanParams().get("cloneSubmodules"))); 
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("collectionName")) {
			 model.setCollectionName(wsScanResponse.getSourceControlScanParams().get("collectionName"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("mainOrgUserEmail")) {
			 model.setMainOrgUserEmail(wsScanResponse.getSourceControlScanParams().get("mainOrgUserEmail"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("mainOrgUserKey")) {
			 model.setMainOrgUserKey(wsScanResponse.getSourceControlScanParams().get("mainOrgUserKey"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("useGHCPersistedClone")) {
			 model.setUseGHCPersistedClone(Boolean.parseBoolean(wsScanResponse.getSourceControlScanParams().get("useGHCPersistedClone"))); 
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("customizationRepoUrl")) {
			 model.setCustomizationRepoUrl(wsScanResponse.getSourceControlScanParams().get("customizationRepoUrl"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("customizationRepoBranchName")) {
			 model.setCustomizationRepoBranchName(wsScanResponse.getSourceControlScanParams().get("customizationRepoBranchName"));
		 }	
		 if (wsScanResponse.getSourceControlScanParams().containsKey("customizationRepoInstallationId")) {
			 model.setCustomizationRepoInstallationId(wsScanResponse.getSourceControlScanParams().get("customizationRepoInstallationId"));
		 }	
		 // The JSON-valued parameters are read with get, so a missing key and a key mapped to null
		 // both skip parsing and leave the field unset.
		 String sastScanConfigValue = wsScanResponse.getSourceControlScanParams().get("sastScanConfig");
	        if (sastScanConfigValue != null) {
	            try {
	            	// The anonymous TypeReference keeps the target type for Jackson; the value
	            	// must be a JSON object matching SastScanConfig.
	            	SastScanConfig sastScanConfig = mapper.readValue(sastScanConfigValue,
	                        new TypeReference<SastScanConfig>() {});
	                model.setSastScanConfig(sastScanConfig);
	            } catch (JsonProcessingException e) {
	            	// Only JsonProcessingException is caught: the error is logged with the context
	            	// and mapping continues without a SAST config.
	            	logger.error(LogScannerUtils.formatLogMessage(logContext, "error processing SAST scan config"), e);
	            }
	        }
	        
	        String featureFlags = wsScanResponse.getSourceControlScanParams().get("sastFeatureFlags");
	        if (featureFlags != null) {
	            try {
	                // Expects a JSON array of strings, for example ["flagA","flagB"]; a non-array
	                // value goes to the catch below.
	                List<String> sastFeatureFlags =  mapper.readValue(featureFlags, new TypeReference<List<String>>() {});
	                model.setSastFeatureFlags(sastFeatureFlags);
	            } catch (JsonProcessingException e) {
	            	logger.error(LogScannerUtils.formatLogMessage(logContext, "error processing SAST feature flags"), e);
	            }
	        }
	        
	        String hostRulesNode = wsScanResponse.getSourceControlScanParams().get("hostRules");
	        if (hostRulesNode != null) {
	            try {
	                // Expects a JSON array of host-rule objects. This block catches every
	                // Exception, not just JSON errors, so any failure here only logs and leaves
	                // hostRules unset.
	                List<HostRuleDTO> hostRules = mapper.readValue(hostRulesNode,
	                        new TypeReference<List<HostRuleDTO>>() {});
	                model.setHostRules(hostRules);
	            } catch (Exception e) {
	            	logger.error(LogScannerUtils.formatLogMessage(logContext, "error processing hostRules"), e);
				}
	        }
	        if (wsScanResponse.getSourceControlScanParams().get("scanTags") != null) {
				try {
					// Expects a JSON object whose values are strings, for example {"env":"prod"},
					// read into a string-to-string map.
					Map<String, String> scanTags = mapper.readValue(
							wsScanResponse.getSourceControlScanParams().get("scanTags"),
							new TypeReference<Map<String, String>>() {
							});
					model.setScanTags(scanTags);
				} catch (Exception e) {
					logger.error(LogScannerUtils.formatLogMessage(logContext, "error processing scanTags"), e);
				}
			}
	        
	        String skipScanningStageNode = wsScanResponse.getSourceControlScanParams().get("skipScanningStage");
	        if (skipScanningStageNode != null) {
	            try {
	            	// Parsed like the SAST config; only JSON errors are caught and logged, and the
	            	// field then stays unset.
	            	SkipScanningStageConfiguration skipScanningStage = mapper.readValue(skipScanningStageNode,
	                        new TypeReference<SkipScanningStageConfiguration>() {});
	                model.setSkipScanningStage(skipScanningStage);
	            } catch (JsonProcessingException e) {
	            	logger.error(LogScannerUtils.formatLogMessage(logContext, "error processing skipScanningStage config"), e);
	            }
	        }
			if (wsScanResponse.getSourceControlScanParams().get("versioning") != null) {
				try {
					// Same shape as scanTags: a JSON object of string values, and any exception is
					// logged and skipped.
					Map<String, String> versioning = mapper.readValue(
							wsScanResponse.getSourceControlScanParams().get("versioning"),
							new TypeReference<Map<String, String>>() {
							});
					model.setVersioning(versioning);
				} catch (Exception e) {
					logger.error(LogScannerUtils.formatLogMessage(logContext,"error processing versioning"),e);
				}

			}
			
			String dependencyManagerFilesNode = wsScanResponse.getSourceControlScanParams().get("dependencyManagerFiles");
	        if (dependencyManagerFilesNode != null) {
	            try {
	                // Expects a JSON array of settings-file objects; any exception is logged and
	                // the list stays unset.
	                List<DependencyManagerSettingsFileDTO> dependencyManagerFiles = mapper.readValue(dependencyManagerFilesNode,
	                        new TypeReference<List<DependencyManagerSettingsFileDTO>>() {});
	                model.setDependencyManagerFiles(dependencyManagerFiles);
	            } catch (Exception e) {
	            	logger.error(LogScannerUtils.formatLogMessage(logContext, "error processing dependencyManagerFiles"), e);
				}
	        }
	        // These plain string keys follow the same present-then-copy rule as the ones above,
	        // including copying an explicit null.
	        if (wsScanResponse.getSourceControlScanParams().containsKey("domainUuid")) {
				model.setDomainUuid(wsScanResponse.getSourceControlScanParams().get("domainUuid"));
			}
	        if (wsScanResponse.getSourceControlScanParams().containsKey("projectName")) {
				model.setProjectName(wsScanResponse.getSourceControlScanParams().get("projectName"));
			}
	        if (wsScanResponse.getSourceControlScanParams().containsKey("applicationName")) {
				model.setApplicationName(wsScanResponse.getSourceControlScanParams().get("applicationName"));
			}
	        if (wsScanResponse.getSourceControlScanParams().containsKey("userServiceEmail")) {
	            model.setUserServiceEmail(wsScanResponse.getSourceControlScanParams().get("userServiceEmail"));
	        }
	        if (wsScanResponse.getSourceControlScanParams().containsKey("userServiceKey")) {
	            model.setUserServiceKey(wsScanResponse.getSourceControlScanParams().get("userServiceKey"));
	        }
	        if (wsScanResponse.getSourceControlScanParams().containsKey("persistVersionPSB")) {
	            model.setPersistVersionPSB(wsScanResponse.getSourceControlScanParams().get("persistVersionPSB"));
	        }
	        
	        if (wsScanResponse.getSourceControlScanParams().containsKey("reachabilityLanguages")) {
				model.setReachabilityLanguages(
						wsScanResponse.getSourceControlScanParams().get("reachabilityLanguages"));
			}
	        
	        if (wsScanResponse.getSourceControlScanParams().containsKey("preferredScanEngine")) {
	            model.setPreferredScanEngine(wsScanResponse.getSourceControlScanParams().get("preferredScanEngine"));
	        }

	        if (wsScanResponse.getSourceControlScanParams().containsKey("strictMode")) {
	            model.setStrictMode(wsScanResponse.getSourceControlScanParams().get("strictMode"));
	        }
	        
	        // boolean flags with defaults when absent
	        model.setEnableReachability(
					getBoolean(wsScanResponse, "enableReachability", false));
	  
	        // Defaults differ per flag; for example, a missing preScanBuilderEnabled gives true,
	        // while "false" or any other non-"true" text gives false.
	        model.setPreScanBuilderEnabled(getBoolean(wsScanResponse,
					"preScanBuilderEnabled", true));
	        
	        model.setSourceFileScanningEnabled(getBoolean(wsScanResponse,
					"sourceFileScanningEnabled", true));
			
	        model.setPsbIgnoreLockFile(
					getBoolean(wsScanResponse, "psbIgnoreLockFile", true));
			
	        model.setUpdateLatestEngines(
					getBoolean(wsScanResponse, "updateLatestEngines", true));
			
	        model.setReachabilityDryRun(
					getBoolean(wsScanResponse, "reachabilityDryRun", false));
					
	        model.setDetailedScaResultsInfo(
					getBoolean(wsScanResponse, "detailedScaResultsInfo", true));
					
	        model.setLocksVerification(getBoolean(wsScanResponse,
					"locksVerification", false));
	        
	        // The map key carries an "is" prefix that the setter name lacks, so both names must be
	        // changed together.
	        model.setScaWrapperScan(getBoolean(wsScanResponse,
					"isScaWrapperScan", true));
					
	        // Like the other flags here, this one is always set, using false when the key is
	        // missing or null.
	        model.setShouldConfigNugetFeedsWithEnvVars(getBoolean(wsScanResponse,
					"shouldConfigNugetFeedsWithEnvVars", false));
	        
	        // Runs after every other field is mapped; it touches only the LLM-related fields, so
	        // its position does not change earlier values.
	        setLlmParams(model, wsScanResponse);
		return model;
	}
	/**
	 * Always stores the llmScan flag, which defaults to false. Only when it is true are the four
	 * extra strings copied, and each may be null if its key is missing; otherwise those fields are
	 * left untouched.
	 */
	private void setLlmParams(SourceControlScanRequest model, SourceControlScanRequestDto wsScanResponse) {
		boolean isLlmScan = getBoolean(wsScanResponse, "llmScan", false);
		model.setLlmScan(isLlmScan);
    	if(isLlmScan) {
    		model.setBeforeCommitId(getString(wsScanResponse, "beforeCommitId"));
    		model.setProjectUuid(getString(wsScanResponse, "projectUuid"));
    		model.setBranchName(getString(wsScanResponse, "branchName"));
    		model.setAdminEmail(getString(wsScanResponse, "adminEmail"));
    	}
		
	}
	/**
	 * Returns the raw parameter value, or null when the key is missing or mapped to null; it does
	 * no parsing or trimming.
	 */
	private String getString(SourceControlScanRequestDto wsScanResponse, String key) {
		Map<String, String> sourceControlScanParams = wsScanResponse.getSourceControlScanParams();
		return sourceControlScanParams.get(key);
	}
	/**
	 * A missing key or a null value returns the default. Any other value goes through
	 * parseBoolean, so text other than "true" gives false even when the default is true; for
	 * example, "maybe" for a default-true flag yields false.
	 */
	private static boolean getBoolean(SourceControlScanRequestDto wsScanResponse, String key, boolean defaultValue) {
		Map<String, String> sourceControlScanParams = wsScanResponse.getSourceControlScanParams();
		if(sourceControlScanParams.get(key) != null) {
			return Boolean.parseBoolean(sourceControlScanParams.get(key));
		} else {
			return defaultValue;
		}
	}
	/**
	 * The caller passes only a non-null list. Each entry is copied field by field into a new model
	 * object, keeping the input order; a null entry would throw NullPointerException.
	 */
	private List<DownloadLinkAndFileName> convertDownloadLinks(
			List<DownloadLinkAndFileNameDto> downloadLinks) {
		List<DownloadLinkAndFileName> links = new ArrayList<>();
		for (DownloadLinkAndFileNameDto linkDto : downloadLinks) {
			DownloadLinkAndFileName link = new DownloadLinkAndFileName();
			link.setDownloadLink(linkDto.getDownloadLink());
			link.setFileName(linkDto.getFileName());
			link.setType(linkDto.getType());
			links.add(link);
		}
		return links;
	}

}
