/*
 * Runs one prioritization request through a service chosen by the request's language, then adds
 * timing and memory figures to the result. runService builds a new Spring context.
 * getPrioritizeService registers the config class mapped to the language, refreshes the context
 * and fetches the service bean mapped to the same language. The result's ScanMetrics then get the
 * total elapsed time and the JVM memory. The two static maps are filled once at class load and
 * only read afterwards, so a language needs an entry in both for the lookup to find its config and
 * bean.
 */
package com.soltavex.prioritize.common.service;

import com.google.common.base.Stopwatch;
import com.soltavex.prioritize.common.dto.PrioritizeRequest;
import com.soltavex.prioritize.common.dto.PrioritizeResult;
import com.soltavex.prioritize.common.exception.InvalidDependencyException;
import com.soltavex.prioritize.common.model.Language;
import com.soltavex.prioritize.common.model.ScanMetrics;
import com.soltavex.prioritize.language.cpp.CppPrioritizeService;
import com.soltavex.prioritize.language.cpp.CppPrioritizeServiceConfig;
import com.soltavex.prioritize.language.dotnet.DotnetPrioritizeService;
import com.soltavex.prioritize.language.dotnet.DotnetPrioritizeServiceConfig;
import com.soltavex.prioritize.language.java.JavaPrioritizeService;
import com.soltavex.prioritize.language.java.JavaPrioritizeServiceConfig;
import com.soltavex.prioritize.language.js.JSPrioritizeService;
import com.soltavex.prioritize.language.js.JSPrioritizeServiceConfig;
import com.soltavex.prioritize.language.python.PythonPrioritizeService;
import com.soltavex.prioritize.language.python.PythonPrioritizeServiceConfig;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public class PrioritizeServiceRunner {

    private static final Logger logger = LoggerFactory.getLogger(PrioritizeServiceRunner.class);

    /**
     * Maps each language to the Spring configuration class registered into the per-call context;
     * its keys match serviceClassMap key for key.
     */
    private static final Map<Language, Class<?>> serviceConfigMap = new HashMap<>();
    /**
     * Maps each language to the bean type fetched from the refreshed context. That bean must be
     * defined by the matching config class and must implement PrioritizeService for the cast in
     * getPrioritizeService to succeed.
     */
    private static final Map<Language, Class<?>> serviceClassMap = new HashMap<>();

    static {
        serviceConfigMap.put(Language.JAVA, JavaPrioritizeServiceConfig.class);
        serviceConfigMap.put(Language.JAVA_SCRIPT, JSPrioritizeServiceConfig.class);
        serviceConfigMap.put(Language.PYTHON, PythonPrioritizeServiceConfig.class);
        serviceConfigMap.put(Language.DOTNET, DotnetPrioritizeServiceConfig.class);
        serviceConfigMap.put(Language.CPP, CppPrioritizeServiceConfig.class);

        serviceClassMap.put(Language.JAVA, JavaPrioritizeService.class);
        serviceClassMap.put(Language.JAVA_SCRIPT, JSPrioritizeService.class);
        serviceClassMap.put(Language.PYTHON, PythonPrioritizeService.class);
        serviceClassMap.put(Language.DOTNET, DotnetPrioritizeService.class);
        serviceClassMap.put(Language.CPP, CppPrioritizeService.class);
    }

    public PrioritizeResult runService(final PrioritizeRequest prioritizeRequest) throws InvalidDependencyException, IOException {
        // The stopwatch starts before the context is built, so the recorded duration covers Spring
        // startup, the analysis and context shutdown.
        final Stopwatch timer = Stopwatch.createStarted();
        logger.info("Start prioritize service");
        logMemoryStart();
        // A new Spring context is built on every call and is closed once prioritize returns.
        PrioritizeResult prioritizeResult;
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            PrioritizeService<?> prioritizeService = getPrioritizeService(prioritizeRequest, context);
            prioritizeResult = prioritizeService.prioritize(prioritizeRequest);
        }
        logger.info("End prioritize service");
        logMemoryEnd();
        // This is read after the try block, so the context close is included in the total; for
        // example 75000 ms is logged by logDuration as 00:01:15.000.
        long totalDurationMillis = timer.elapsed().toMillis();
        logDuration(totalDurationMillis);
        ScanMetrics scanMetrics = prioritizeResult.getScanMetrics();
        // The totals are stamped on the result only after the service has returned, so they cover
        // the whole run rather than just the analysis.
        scanMetrics.setTotalDurationMillis(totalDurationMillis);
        scanMetrics.setTotalMemoryUsageMb(totalMemoryUsageMb());

        return prioritizeResult;
    }

    private static PrioritizeService<?> getPrioritizeService(PrioritizeRequest prioritizeRequest,
            AnnotationConfigApplicationContext context) {
        Language language = prioritizeRequest.getLanguage();
        Class<?> serviceConfig = serviceConfigMap.get(language);
        Class<?> serviceClass = serviceClassMap.get(language);
        // register must come before refresh, because AnnotationConfigApplicationContext processes
        // registered configuration classes only when refreshed, and getBean needs a refreshed
        // context.
        context.register(serviceConfig);
        context.refresh();
        return (PrioritizeService<?>) context.getBean(serviceClass);
    }

    private static void logMemoryStart() {
        logger.debug("Memory at reachability analysis start: {}MB", totalMemoryUsageMb());
    }

    private static void logMemoryEnd() {
        logger.debug("Memory at reachability analysis end: {}MB", totalMemoryUsageMb());
    }

    /**
     * Takes Runtime.totalMemory, the memory currently held by the JVM, and divides it by 1048576
     * (2^20) with integer division; for example 536870912 bytes gives 512, and any remainder is
     * dropped.
     */
    private static long totalMemoryUsageMb() {
        return Runtime.getRuntime().totalMemory() / 1048576;
    }

    private static void logDuration(long durationMillis) {
        logger.info("Reachability analysis duration: {}", DurationFormatUtils.formatDurationHMS(durationMillis));
    }

}
