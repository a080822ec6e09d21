/*
 * Adds a build-pipeline transform that takes the compiled classes of the project, its subprojects
 * and external libraries, and passes each invocation to AgpTransformer with a per-variant
 * configuration. The plugin class fills the variant map through addVariantSpecificConfiguration
 * while it configures each transform task. Those calls must come before transform runs, because
 * determineConfiguration only reads the map. The enabled and strict flags are also reported as
 * parameter inputs, so flipping either one invalidates earlier transform results.
 */
package com.dynatrace.tools.android;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.AppExtension;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.api.Configuration;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.transformation.AgpTransformer;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transformation task for the Android application project.
 */
class DynatraceTransformer extends Transform {

    private static final Logger logger = LoggerFactory.getLogger("DynatraceTransformer");

    private final DynatraceExtension extension;
    private final AppExtension appExtension;
    /**
     * Keyed by variant name, e.g. "freeDebug". Entries are written while tasks are configured and
     * read in determineConfiguration. A second put for the same name replaces the first.
     */
    private final Map<String, VariantConfiguration> variantSpecificConfiguration;
    private final boolean isSessionReplayEnabled;
    private final InstrumentationFlavor instrumentationflavor;

    DynatraceTransformer(DynatraceExtension extension, AppExtension appExtension,
                         boolean isSessionReplayEnabled, InstrumentationFlavor instrumentationflavor) {

        this.extension = extension;
        this.appExtension = appExtension;
        variantSpecificConfiguration = new HashMap<>();
        this.isSessionReplayEnabled = isSessionReplayEnabled;
        this.instrumentationflavor = instrumentationflavor;
    }

    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        // Only compiled class content is requested from the pipeline.
        return ImmutableSet.of(QualifiedContent.DefaultContentType.CLASSES);
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        return ImmutableSet.of(
                QualifiedContent.Scope.PROJECT,
                QualifiedContent.Scope.EXTERNAL_LIBRARIES,
                QualifiedContent.Scope.SUB_PROJECTS);
    }

    @Override
    public Set<QualifiedContent.Scope> getReferencedScopes() {
        // Provided-only classes can be read by this transform but are neither consumed nor written
        // by it.
        return ImmutableSet.of(QualifiedContent.Scope.PROVIDED_ONLY);
    }

    @SuppressWarnings("UnstableApiUsage") //Inputs are passed
    @Override
    public Map<String, Object> getParameterInputs() {
        // The Android Gradle plugin treats these values as inputs of the transform task, so
        // toggling either flag makes the task out of date.
        Map<String, Object> map = new HashMap<>();
        map.put("isPluginEnabled", extension.isPluginEnabled());
        map.put("isStrictMode", extension.isStrictMode());
        return map;
    }

    @Override
    public void transform(TransformInvocation transformInvocation) throws IOException {
        // The task's temporary directory is passed as the working path; InstrumentationPlugin
        // declares transform.ser inside this same directory as a task output.
        File temporaryDir = transformInvocation.getContext().getTemporaryDir();
        new AgpTransformer(
                determineConfiguration(transformInvocation),
                appExtension.getBootClasspath(),
                isSessionReplayEnabled,
                instrumentationflavor)
                .transform(transformInvocation,
                        temporaryDir.toPath(),
                        transformInvocation.isIncremental());
    }

    public void addVariantSpecificConfiguration(String variantName, VariantConfiguration configuration) {
        this.variantSpecificConfiguration.put(variantName, configuration);
    }

    Configuration determineConfiguration(TransformInvocation transformInvocation) {
        // When the plugin is disabled, null is returned before any variant lookup or strict check,
        // so strict mode cannot fail a disabled build here.
        if (!extension.isPluginEnabled()) {
            logger.debug("Dynatrace Android Gradle plugin is disabled");
            return null;
        }

        String variantName = transformInvocation.getContext().getVariantName();
        VariantConfiguration variantConfiguration = variantSpecificConfiguration.get(variantName);
        if (variantConfiguration != null) {
            logger.debug("Variant '{}' will use configuration '{}'", variantName, variantConfiguration.getName());
            return variantConfiguration;
        } else if (variantName.endsWith("AndroidTest")) {
            logger.debug("Deactivate transformation for androidTest artifacts");
        } else {
            if (extension.isStrictMode()) {
                // Strict mode turns a missing entry into a build failure, e.g. variant "release"
                // when only a "debug" configuration was registered.
                throw new IllegalArgumentException("Variant '" + variantName + "' has no matching configuration");
            } else {
                logger.debug("Variant '{}' has no matching configuration", variantName);
            }
        }
        return null;
    }

    @Override
    public String getName() {
        return "dynatraceTransformer";
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean isIncremental() {
        return true;
    }

}
