/*
 * Entry point of a scanner process that loads configuration, sets up logging, polls a remote
 * service until it hands out a scan request, runs that scan and exits with the scan's status code.
 * main drives the order: configuration, logging, credential cleanup, then startSourceControlScan,
 * which starts a health-check HTTP server, builds and configures the WsConnector (including proxy
 * handling), waits for a request and delegates to ScanRunner. Static state links the polling loop
 * and the health endpoint: lastScanRequestTime and isJVMHealthy are written by the scan path and
 * read by healthCheck.
 */
package com.valsanor.github.scanner;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.joran.JoranConfigurator;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import com.valsanor.common.logging.LogUtils;
import com.valsanor.github.scanner.connector.ws.service.WsConnector;
import com.valsanor.github.scanner.connector.ws.service.impl.WsConnectorImpl;
import com.valsanor.github.scanner.model.SourceControlScanRequest;
import com.valsanor.github.scanner.utils.EnvironmentVariables;
import com.valsanor.github.scanner.utils.LogScannerUtils;
import com.valsanor.github.scanner.utils.SCSLogContext;
import com.valsanor.github.scanner.utils.cleaner.CleanerUtils;
import com.valsanor.github.scanner.utils.configuration.ConfigurationMgr;
import com.valsanor.github.scanner.utils.configuration.EnvConfigImpl;
import com.valsanor.github.scanner.utils.httpClient.HttpClient;
import com.valsanor.github.scanner.utils.httpClient.PlainHttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import net.minidev.json.JSONObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

public class MainApp {

    private static final String LOGBACK_DEDICATE_CONFIG_XML = "logbackGitHubScanner.xml";
    private static final String LOG_COLLECTOR_SERVER_DEFAULT = "127.0.0.1";
    /**
     * Kept as a double so the division in getMemoryUsage is done in floating point before the
     * result is truncated to int.
     */
    private static final double BYTES_TO_MEGABYTES = 1024 * 1024;
    private static final String LOG_COLLECTOR_SERVER_KEY = "LOG_COLLECTOR_SERVER";
    /**
     * 30 seconds between polls; combined with logging only when retries is a multiple of 30, the
     * wait message appears about every 900 seconds (15 minutes).
     */
    private static final int DELAY_BETWEEN_NEXT_CHECK_AVAILABLE_MESSAGE_IN_MILLISECOND = 30000;
    public static final String PROXY_FOR_ALL_DEFAULT = "false";
    public static final String PROXY_PROTOCOL_DEFAULT = "http";
    private static Logger logger = null;
    private static String logFilePath;
    /**
     * Static so the health-check endpoint can report how long ago a request arrived; stays null
     * until a poll inside the retry loop returns a non-null request.
     */
    private static Date lastScanRequestTime = null;
    /**
     * Cleared in main when an OutOfMemoryError is caught, after which healthCheck answers with
     * status 500.
     */
    private static boolean isJVMHealthy = true;

    /**
     * Default service address, replaced in initWssConnector from configuration and later handed to
     * ScanRunner, so initWssConnector must run before the runner is built.
     */
    private String wssUrl = "https://saas.whitesourcesoftware.com";
    private String wssAccessKey = "";

    public static void main(String[] args) {
        SCSLogContext logContext = new SCSLogContext();
        try {
            // Configuration has to be loaded first because configureLogging and isWriteLogsToFile
            // both read from ConfigurationMgr.
            ConfigurationMgr.loadConfiguration(args);
            // The static logger is assigned only inside configureLogging, so any failure before
            // this point exits with status 1 without a log entry.
            configureLogging(logContext); // should be the first, we want to log everything
            ConfigurationMgr.init(logContext);
            if (isWriteLogsToFile()) {
                createLogAppender(logContext);
            }

            logContext.setRequestCtx("");
            logContext.setRequestId("");

            // Credential environment variables are removed once configuration is initialised, so
            // later code in the process cannot read them from the environment.
            EnvironmentVariables.deleteEnvVars(EnvConfigImpl.getCredentialsEnvVars(), logger);
            logFilePath = LogScannerUtils.configureScannerLogging(logContext.getContextId());

            ScannerInfo scannerInfo = new ScmScannerInfo();
            try{
                MainApp mainApp = new MainApp();
                logger.info(LogScannerUtils.formatLogMessage(logContext, "SCM scanner version {}"), scannerInfo.getScannerVersion());
                // The scan's return value becomes the process exit code; 1 is also returned when
                // no request could be obtained.
                int status = mainApp.startSourceControlScan(logContext);
                System.exit(status);
            }catch (Exception ex) {
                if (logger != null) {
                    logger.error(LogUtils.formatLogMessage(logContext, "Unexpected exception {}"), ex);
                }
                System.exit(1);
            }catch(OutOfMemoryError ex){
                if (logger != null) {
                    logger.error(LogUtils.formatLogMessage(logContext, "OutOfMemoryError: "), ex);
                    isJVMHealthy = false;
                    System.exit(1);
                }
            }finally {
                CleanerUtils.deleteTempFiles(logContext);
                CleanerUtils.clearLoggingAppender();
                CleanerUtils.resetUa();
            }
        } catch (Exception e) {
            if (logger != null) {
                logger.error(LogUtils.formatLogMessage(logContext, "initializaiton failed {}"), e);
            }
            System.exit(1);
        }
    }

    private static void configureLogging(SCSLogContext logContext) {
        // Set before the first LoggerFactory call so logback reads the dedicated configuration
        // file during its initialisation.
        System.setProperty("logback.configurationFile", LOGBACK_DEDICATE_CONFIG_XML);
        setLoggerCollector();

        if (ConfigurationMgr.isDefined("scm.scanner.logback.path")) {
            overrideLogbackConfig(logContext);
        }

        logger = LoggerFactory.getLogger(MainApp.class);
    }

    private static void overrideLogbackConfig(SCSLogContext logContext) {
        // Resetting the context drops every appender and logger setting already loaded, which is
        // why a fallback configuration is applied if the custom file fails.
        LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        context.reset();
        String path = ConfigurationMgr.getString("scm.scanner.logback.path");

        try {
            //assuming path is external file
            configurator.doConfigure(path);
        } catch (Exception e ) {
            try {
                //load default configuration from the classpath
                InputStream stream = MainApp.class.getClassLoader().getResourceAsStream(LOGBACK_DEDICATE_CONFIG_XML);
                configurator.doConfigure(stream);
            } catch (Exception ex) {
                // ignored, the original failure is logged below
            }
            // The logger is fetched again here because the static field is not yet assigned when
            // this runs from configureLogging and the context was just reset.
            logger = LoggerFactory.getLogger(MainApp.class);
            logger.error(LogScannerUtils.formatLogMessage(logContext, "error occurred while loading custom logback configuration {}"), e);
            logger.warn(LogScannerUtils.formatLogMessage(logContext, "failed to customize logback, using default configuration"));
        }
    }

    private static void setLoggerCollector() {
        // The collector address falls back to the loopback default and is published as the
        // LOG_COLLECTOR_SERVER system property.
        String udpLogServer = ConfigurationMgr.getString("scm.scanner.log.collector.server", LOG_COLLECTOR_SERVER_DEFAULT);
        System.setProperty(LOG_COLLECTOR_SERVER_KEY , udpLogServer);
    }

    private static boolean isWriteLogsToFile() {
        boolean result = false;

        String writeLogsString = ConfigurationMgr.getString("write.logs.to.file");
        // Only a case-insensitive "true" enables file logging; a missing value or any other text
        // leaves it off.
        if (writeLogsString != null && writeLogsString.equalsIgnoreCase("true")) {
            result = true;
        }

        return result;
    }

    private static void createLogAppender(SCSLogContext logContext) {

        LoggerContext logCtx = (LoggerContext) LoggerFactory.getILoggerFactory();
        PatternLayoutEncoder logEncoder = new PatternLayoutEncoder();
        logEncoder.setContext(logCtx);
        logEncoder.setPattern("%d{yyyy-MM-dd} %d{kk:mm:ss.SSS/zzz} [%level] %logger - %msg%n");
        // The encoder is started before it is attached, because the appender needs a running
        // encoder when it starts.
        logEncoder.start();

        // Create and initialize the appender
        RollingFileAppender logFileAppender = new RollingFileAppender();
        logFileAppender.setContext(logCtx);
        logFileAppender.setEncoder(logEncoder);
        logFileAppender.setName("logFile");
        // The file name embeds the log context's string form, and append is off, so an existing
        // file of that name is overwritten.
        logFileAppender.setFile("./logs/scm-scanner" + logContext + ".log");
        logFileAppender.setAppend(false);

        // Time based log cycling and retention policy
        TimeBasedRollingPolicy logFilePolicy = new TimeBasedRollingPolicy();
        logFilePolicy.setContext(logCtx);
        logFilePolicy.setParent(logFileAppender);
        // The hourly date pattern makes the policy roll the file each hour; with a history of 30
        // that keeps roughly the last 30 hours.
        logFilePolicy.setFileNamePattern("logs/scm-scanner-%d{yyyy-MM-dd_HH}.log");
        logFilePolicy.setMaxHistory(30);  // keeping the last 30 hourly log files
        logFilePolicy.start();

        logFileAppender.setRollingPolicy(logFilePolicy);
        logFileAppender.start();

        // Attaching to the root logger sends output from every logger that inherits root's
        // appenders into this file as well.
        Logger root = LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        ((ch.qos.logback.classic.Logger) root).addAppender(logFileAppender);
    }

    public int startSourceControlScan(SCSLogContext logContext) {
        // The HTTP server starts before polling so the health check answers while the process is
        // waiting for work.
        initHttpServer();

        WsConnector wssConnector = initWssConnector(logContext);

        SourceControlScanRequest scanRequest = getScanRequest(logContext, wssConnector);
        // A null request means the wait loop was interrupted; the scan is abandoned with status 1.
        if (scanRequest == null) {
            return 1;
        }

        // External logging is tied to the request's own log context, which is only known once a
        // request has been received.
        String externalLogPath = LogScannerUtils.configureExternalLogging(logContext.getContextId(), scanRequest.getLogContext());
        logger.debug(LogScannerUtils.formatLogMessage(logContext, "externalLogPath = {}, exits ? {}"), externalLogPath, new File(externalLogPath).exists());

        ScanRunner scanRunner = new ScanRunner(wssUrl, logFilePath, externalLogPath);
        return scanRunner.handleScanRequest(logContext, wssConnector, scanRequest);
    }

    private SourceControlScanRequest getScanRequest(SCSLogContext logContext, WsConnector wssConnector) {
        // The first poll uses attempt number 0; later polls pass the running retry count, and any
        // response without an id counts as no request.
        SourceControlScanRequest scanRequest = wssConnector.getRequestToHandle(logContext, 0);
        int retries = 0;
        while (scanRequest == null || scanRequest.getId() == null) {
            if (retries % 30 == 0) {
                logger.debug(LogUtils.formatLogMessage(logContext, "No available request " + retries + ": Trying again... "));
            }
            retries++;
            try {
                Thread.sleep(DELAY_BETWEEN_NEXT_CHECK_AVAILABLE_MESSAGE_IN_MILLISECOND);
            } catch (InterruptedException e) {
                logger.error(LogUtils.formatLogMessage(logContext, "Thread was interrupted. Terminating..."), e);
                // Interruption ends the wait and returns null instead of retrying.
                return null;
            }
            scanRequest = wssConnector.getRequestToHandle(logContext, retries);
            if(scanRequest != null){
                lastScanRequestTime = new Date();
            }
        }
        return scanRequest;
    }

    private void initHttpServer() {
        // This instance is handed to the server on port 9393; the Path annotation on healthCheck
        // marks it for the /health-check route.
        PlainHttpServer plainHttpServer = new PlainHttpServer(this, 9393, logger);
        plainHttpServer.init();
        plainHttpServer.start();
    }

    private WsConnector initWssConnector(SCSLogContext logContext) {
        WsConnector wssConnector = new WsConnectorImpl();
        wssAccessKey = ConfigurationMgr.getString("scm.scanner.wss.access.key", "12345678");
        wssUrl = ConfigurationMgr.getString("scm.scanner.wss.url",wssUrl);
        String environmentIdentifier = ConfigurationMgr.getString("scm.scanner.environment.identifier");
        // defaultString turns a missing prefix into an empty string, so the identifier is the
        // prefix followed by the configured environment identifier, e.g. prefix "S_" and "env1"
        // give "S_env1".
        String sastPrefix = StringUtils.defaultString(ConfigurationMgr.getString("ws.sast.scan.prefix"));
        environmentIdentifier = sastPrefix.concat(environmentIdentifier);

        //for authenticate proxy
        final String proxyUser = ConfigurationMgr.getString("proxy.user", null);
        final String proxyPassword = ConfigurationMgr.getString("proxy.password", null);

        //for proxy for all
        final String proxyHost = ConfigurationMgr.getString("proxy.host", null);
        final String proxyPort = ConfigurationMgr.getString("proxy.port", null);
        boolean enableProxyForAll = Boolean.parseBoolean(ConfigurationMgr.getString("proxy.for.all", PROXY_FOR_ALL_DEFAULT));
        logger.debug(LogUtils.formatLogMessage(logContext, "Communicating with " + wssUrl));

        wssConnector.init(wssUrl, wssAccessKey, environmentIdentifier, proxyHost, proxyPort, proxyUser, proxyPassword);

        // Set Authenticator
        if (StringUtils.isNotBlank(proxyUser)) {
            if (enableProxyForAll){
                HttpClient.setTotalProxyAuthenticator(proxyUser, proxyPassword);
            } else {
                HttpClient.setWSSProxyAuthenticator(proxyUser, proxyPassword, wssUrl);
            }
        }
        //Set proxy properties for all forms of communication
        if (enableProxyForAll) {
            if (StringUtils.isNotBlank(proxyHost)) {
                        // Replaces the JVM-wide selector so every URI, not only the service URL,
                        // is routed through one HTTP proxy built from the configured host and
                        // port.
                        ProxySelector.setDefault(new ProxySelector() {
                            public java.util.List<java.net.Proxy> select(URI uri) {
                                return Arrays.asList(new Proxy(Proxy.Type.HTTP,
                                        InetSocketAddress.createUnresolved(proxyHost, Integer.valueOf(proxyPort))));                            }

                            // Failures are not acted on; the method only rejects null arguments.
                            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                                if (uri == null || sa == null || ioe == null) {
                                    throw new IllegalArgumentException("Arguments can't be null.");
                                }
                            }
                        });
            }
        }
        return wssConnector;
    }
    @PlainHttpServer.Path("/health-check")
    public Pair<Integer, String> healthCheck() throws IOException {
        JSONObject healthCheckInfo = new JSONObject();

        // Once an OutOfMemoryError has been recorded, the endpoint reports 500 without collecting
        // any other figures.
        if(!isJVMHealthy){
            return Pair.of(HttpStatus.INTERNAL_SERVER_ERROR.value(),"OutOfMemoryError occurred");
        }

        long maxHeapSizeBytes = Runtime.getRuntime().maxMemory();
        ScmScannerInfo scmScannerInfo = new ScmScannerInfo();

        // Maximum heap in whole megabytes, e.g. 2147483648 bytes / 1024 / 1024 = 2048.
        healthCheckInfo.put("maxHeapSizeMB", maxHeapSizeBytes / 1024 / 1024);
        healthCheckInfo.put("Scanner Version", scmScannerInfo.getScannerVersion());
        healthCheckInfo.put("Memory Usage",getMemoryUsage());
        healthCheckInfo.put("Seconds Since Last Scan Request",getSecondsSinceLastScan());

        String response = healthCheckInfo.toString();
        return Pair.of(HttpStatus.OK.value(),response);
    }

    private int getMemoryUsage(){
        Runtime runtime = Runtime.getRuntime();
        // Used heap is allocated minus free memory, e.g. 536870912 bytes / 1048576 = 512 MB, with
        // any fraction truncated by the int cast.
        return  (int) ((runtime.totalMemory() - runtime.freeMemory()) / BYTES_TO_MEGABYTES);
    }

    private int getSecondsSinceLastScan(){
        Date currentTime = new Date();

        if(lastScanRequestTime == null){
            // -1 signals that no request has been received since the process started.
            return -1;
        }

        long timeDifferenceMillis = currentTime.getTime() - lastScanRequestTime.getTime();
        // Milliseconds are truncated to whole seconds, e.g. 90500 ms gives 90.
        return (int)(timeDifferenceMillis / 1000);
    }
}
