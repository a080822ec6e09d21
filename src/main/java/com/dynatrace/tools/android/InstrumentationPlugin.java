/*
 * Wires class and manifest instrumentation into each variant of an Android module. apply finds the
 * extension, reads the session-replay and flavor properties, registers one DynatraceTransformer
 * and adds the agent dependencies. The rest waits for afterEvaluate, when the user's
 * configurations are known. For each application variant it then attaches the matching
 * configuration to the transform task, declares the task's cache inputs and outputs, and hooks
 * either a manifest instrumentor or a strict-mode error action onto the variant's process-manifest
 * task.
 */
package com.dynatrace.tools.android;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.api.BaseVariantOutput;
import com.dynatrace.android.instrumentation.sensor.agent.InstrumentationFlavor;
import com.dynatrace.tools.android.api.VerificationUtil;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorApk;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorAppBundle;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorMultiApk;
import com.dynatrace.tools.android.manifest.StrictErrorAction;
import com.dynatrace.tools.android.util.Utils;
import com.google.common.base.CaseFormat;

import java.io.File;
import java.util.Optional;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.artifacts.Configuration;
import org.gradle.api.artifacts.DependencySet;
import org.gradle.api.plugins.ObjectConfigurationAction;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskInputs;
import org.gradle.api.tasks.TaskOutputs;

public class InstrumentationPlugin implements Plugin<Project> {

    /**
     * These are Gradle project property names: the flavor is read from the root project, while the
     * two replay switches are read from the current project.
     */
    private static final String INSTRUMENTATION_FLAVOR = "dynatrace.instrumentationFlavor";
    private static final String ENABLE_SESSION_REPLAY = "dynatrace.enableSessionReplay";
    private static final String LOAD_REPLAY_LIB = "dynatrace.addSessionReplayDependency";

    static void applyPlugin(ObjectConfigurationAction plugins) {
        plugins.plugin(InstrumentationPlugin.class);
    }

    private static String generateTransformTaskNamePrefix(Transform transform) {
        // Builds the name prefix of the transform task that the Android Gradle plugin creates for this transform
        String taskName = "transform";

        // Each content type is turned from UPPER_UNDERSCORE into UpperCamel, and the results are
        // sorted and joined by "And". So CLASSES gives "Classes", and the prefix becomes
        // "transformClassesWithDynatraceTransformerFor". The caller appends the capitalized
        // variant name.
        if (!transform.getInputTypes().isEmpty()) {
            taskName += transform.getInputTypes().stream()
                    .map(it -> CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, it.name()))
                    .sorted()
                    .collect(Collectors.joining("And"));
        }

        taskName += "With" + Utils.capitalize(transform.getName()) + "For";
        return taskName;
    }

    /**
     * A root-project extension wins even when the module declares its own. The result is null only
     * when neither project has one, and apply turns that into a GradleException.
     */
    static DynatraceExtension determineExtension(Project project) {
        // If configuration is in root project, return that
        DynatraceExtension extension = project.getRootProject().getExtensions().findByType(DynatraceExtension.class);
        if (extension != null) {
            return extension;
        }

        // Else return from current project
        return project.getExtensions().findByType(DynatraceExtension.class);
    }

    @Override
    public void apply(final Project project) {
        // getByType throws when the module has no application extension.
        AppExtension appExtension = project.getExtensions().getByType(AppExtension.class);

        DynatraceExtension extension = determineExtension(project);
        if (extension == null) {
            throw new GradleException("No Dynatrace extension found");
        }

        // A missing property gives null, which parseBoolean maps to false, so session replay is
        // off by default.
        boolean isSessionReplayEnabled = Boolean.parseBoolean((String) project.findProperty(ENABLE_SESSION_REPLAY));

        InstrumentationFlavor instrumentationFlavor;

        try {
            instrumentationFlavor =
                    new InstrumentationFlavorParser().parse((String) project.getRootProject().findProperty(INSTRUMENTATION_FLAVOR));
        } catch (IllegalArgumentException exception) {
            throw new GradleException("Can't parse value from property '" + INSTRUMENTATION_FLAVOR +"'", exception);
        }

        DynatraceTransformer dynaTransform =
                new DynatraceTransformer(extension, appExtension, isSessionReplayEnabled, instrumentationFlavor);
        // Registered once, during apply. This same instance later receives each variant's
        // configuration through configureTransformTask.
        appExtension.registerTransform(dynaTransform);

        // Print task is available regardless if Dynatrace is configured
        project.getTasks().register("printVariantAffiliation", PrintVariantAffiliationTask.class, task -> {
            task.setGroup("transformation");
            task.setDescription("Prints which Dynatrace variant configuration is used for each variant");
        });

        // Dependencies are only needed for app modules
        boolean isApk = project.getPlugins().hasPlugin("com.android.application");
        if (isApk) {
            Configuration apiConfiguration = project.getConfigurations().getByName("api");
            //Automatic injection of the agent dependency
            apiConfiguration.withDependencies(it -> it.add(project.getDependencies().create(DynatracePlugin.agentDependency())));
            if (Boolean.parseBoolean((String) project.findProperty(LOAD_REPLAY_LIB))) {
                // The replay agent uses the same Version.getVersion value. It is added only when
                // the property equals "true", ignoring case.
                apiConfiguration.withDependencies(it -> it.add(project.getDependencies().create("com.dynatrace.agent:android-replay-agent:" + Version.getVersion())));
            }
        }

        // Deferred because the extension's configuration container is filled only once the build
        // script has been evaluated.
        project.afterEvaluate(it -> {
            if (extension.isStrictMode() && extension.getConfigurations().isEmpty()) {
                throw new GradleException("No configuration for the Dynatrace Android Gradle plugin found! Please copy the " +
                        "configuration block from the instrumentation wizard to the proper location.");
            }

            if (extension.isPluginEnabled()) {
                extension.getConfigurations().configureEach(configuration -> {
                    // configureEach also covers configurations added later, and every
                    // configuration is checked, including ones that match no variant.
                    VerificationUtil.verifyVariantConfiguration("Invalid configuration '" + configuration.getName() + "': ",
                            configuration, isSessionReplayEnabled);
                });
            }

            String transformTaskPrefix = generateTransformTaskNamePrefix(dynaTransform);
            AGPVersion agpVersion = Utils.determineAndVerifyAGPVersion();

            appExtension.getApplicationVariants().configureEach(variant -> {
                Optional<VariantConfiguration> variantConfig;
                // A disabled plugin still configures every transform task with an empty config, so
                // the incremental-state output and the cache opt-out are declared for those tasks
                // too.
                if (!extension.isPluginEnabled()) {
                    variantConfig = Optional.empty();
                } else {
                    variantConfig = VariantConfigurationUtil.determineVariantConfiguration(extension, variant.getName());
                }

                // The task name is the prefix plus the capitalized variant name, e.g.
                // "transformClassesWithDynatraceTransformerForFreeDebug". named throws if no such
                // task exists.
                project.getTasks().named(transformTaskPrefix + Utils.capitalize(variant.getName()))
                        .configure(configureTransformTask(appExtension, variant, dynaTransform, variantConfig));

                // Modules without the application plugin stop here: they get the transform task
                // setup but no manifest handling.
                if (!isApk) return;

                if (variantConfig.isPresent()) {
                    VariantConfiguration variantConfiguration = variantConfig.get();
                    // A configuration that matches but is disabled leaves the manifest task
                    // unchanged, and no strict-mode error action is added either.
                    if (variantConfiguration.isEnabled()) {
                        project.getTasks().named("process" + Utils.capitalize(variant.getName()) + "Manifest")
                                .configure(configureManifestTask(variant, agpVersion, variantConfiguration.getDebug().isFailOnWarnings()));
                    }
                } else {
                    // The error action is attached only in strict mode with the plugin enabled;
                    // otherwise unmatched variants build without manifest changes.
                    if (extension.isStrictMode() && extension.isPluginEnabled()) {
                        project.getTasks().named("process" + Utils.capitalize(variant.getName()) + "Manifest")
                                .configure(configureManifestTaskError(variant.getName()));
                    }
                }

            });
        });
    }

    private Action<? super Task> configureTransformTask(
            AppExtension appExtension,
            ApplicationVariant variant,
            DynatraceTransformer transformTask,
            Optional<VariantConfiguration> variantConfig) {
        return it -> {
            TaskInputs inputs = it.getInputs();
            TaskOutputs outputs = it.getOutputs();

            boolean isAutomaticEnabled = false;
            if (variantConfig.isPresent()) {
                VariantConfiguration config = variantConfig.get();

                // This put happens at task configuration time, before transform runs, and it is
                // what determineConfiguration later looks up by variant name.
                transformTask.addVariantSpecificConfiguration(variant.getName(), config);

                // Variant configuration
                inputs.property("variantConfiguration", VariantConfigurationUtil.copy(config));
                // The copied configuration above is a task input, so edits to it rerun the
                // transform. Its enabled flag decides whether caching stays allowed below.
                isAutomaticEnabled = config.isEnabled();
            }

            // Boot classpath is tracked by file name only
            inputs.files(appExtension.getBootClasspath())
                    .withPropertyName("bootClasspath")
                    .withPathSensitivity(PathSensitivity.NAME_ONLY);

            // The incremental state file (always present, even if plugin is disabled for a variant)
            outputs.file(new File(it.getTemporaryDir(), "transform.ser"))
                    .withPropertyName("incrementalState");

            // Outputs of variants without an enabled configuration, including every variant when
            // the plugin is disabled, are never stored in or loaded from the build cache.
            if (!isAutomaticEnabled) {
                // Disable caching for variants which should not be instrumented
                outputs.cacheIf(__ -> false);
            }
        };
    }

    private Action<? super Task> configureManifestTask(
            ApplicationVariant variant,
            AGPVersion agpVersion,
            boolean failsOnWarning
    ){
        return it -> {
            // failsOnWarning is an input, so switching it reruns the manifest task even when the
            // manifest itself is unchanged.
            it.getInputs().property("failsOnWarning", failsOnWarning);
            variant.getOutputs().configureEach(outputVariant -> {
                // Slashes, dollar signs and backslashes are removed from the output directory
                // name, so "free/debug/" becomes "freedebug". Each output of the variant gets its
                // own doLast action.
                String variantName = outputVariant.getDirName().replaceAll("[/$\\\\]", "");
                // Versions 3.1 and 3.2 use the APK instrumentor, 3.3 through 4.0 use the
                // app-bundle one, which also receives the version, and any other version uses the
                // multi-APK one.
                switch (agpVersion) {
                    case V3_1:
                    case V3_2:
                        it.doLast(new ManifestInstrumentorApk(variantName, failsOnWarning));
                        break;
                    case V3_3:
                    case V3_4:
                    case V3_5:
                    case V3_6:
                    case V4_0:
                        it.doLast(new ManifestInstrumentorAppBundle(variantName, agpVersion, failsOnWarning));
                        break;
                    default:
                        it.doLast(new ManifestInstrumentorMultiApk(variantName, failsOnWarning));
                        break;
                }
            });
        };
    }

    /**
     * Configure this task if Dynatrace is enabled, but strict mode is on and no configuration was specified
     * Serves as an indicator of why the manifest is not instrumented
     */
    private Action<? super Task> configureManifestTaskError(String variantName){
        return it -> {
            // Because the variant name is an input property, the task's input fingerprint differs
            // from that of a run without this error action.
            it.getInputs().property("strictModeError", variantName);
            it.doLast(new StrictErrorAction(variantName));
        };
    }
}
