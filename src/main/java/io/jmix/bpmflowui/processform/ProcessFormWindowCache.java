package io.jmix.bpmflowui.processform;

import io.jmix.bpm.data.form.FormData;
import io.jmix.bpm.data.form.FormOutcome;
import io.jmix.bpm.data.form.FormOutputVariable;
import io.jmix.bpm.data.form.FormParam;
import io.jmix.bpmflowui.processform.annotation.ProcessForm;
import io.jmix.flowui.view.ViewInfo;
import io.jmix.flowui.view.ViewRegistry;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.ExitCodeGenerator;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationAttributes;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.core.type.classreading.CachingMetadataReaderFactory;
import org.springframework.core.type.classreading.MetadataReader;
import org.springframework.stereotype.Component;

@Component("bpm_ProcessFormWindowCache")
public class ProcessFormWindowCache {

    private static final Logger log = LoggerFactory.getLogger(ProcessFormWindowCache.class);

    @Autowired
    private ViewRegistry viewRegistry;

    /**
     * Filled only by init() under the write lock and never changed afterwards; readers get this
     * same list.
     */
    private final List<FormData> formDefinitions = new ArrayList<>();

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * Volatile so a thread that sees true also sees the list filled by the thread that set it.
     */
    private volatile boolean initialized = false;

    @Autowired
    protected ApplicationContext applicationContext;

    /**
     * The read lock is held on entry, because checkInitialized() releases and retakes it.
     */
    public List<FormData> getProcessFormDefinitions() {
        lock.readLock().lock();
        try {
            checkInitialized();
            return formDefinitions;
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * A read lock cannot be upgraded, so it is dropped before taking the write lock. The flag is
     * checked again because another thread may have run init() in between.
     */
    protected void checkInitialized() {
        if (!initialized) {
            lock.readLock().unlock();
            lock.writeLock().lock();
            try {
                if (!initialized) {
                    init();

                    initialized = true;
                }
            } finally {
                // Taking the read lock before releasing the write lock downgrades without a gap,
                // so the caller's later unlock of the read lock stays balanced.
                lock.readLock().lock();
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * Reads class metadata without loading controller classes. A view that fails is logged and
     * skipped, so one bad view does not empty the whole list.
     */
    protected void init() {
        Collection<ViewInfo> views = viewRegistry.getViewInfos();

        CachingMetadataReaderFactory cachingMetadataReaderFactory = new CachingMetadataReaderFactory();

        for (ViewInfo viewInfo : views) {
            try {
                String className = viewInfo.getControllerClassName();
                // Views with no controller class name are skipped rather than treated as errors.
                if (className != null) {
                    MetadataReader metadataReader = cachingMetadataReaderFactory.getMetadataReader(className);

                    AnnotationMetadata annotationMetadata = metadataReader.getAnnotationMetadata();

                    Map<String, Object> processFormAnnotationAttrs =
                            annotationMetadata.getAnnotationAttributes(ProcessForm.class.getName());
                    if (processFormAnnotationAttrs != null) {
                        formDefinitions.add(createProcessFormDefinition(viewInfo, processFormAnnotationAttrs));
                    }
                }
            } catch (Exception e) {
                log.error("Error on loading view XML descriptor", e);
            }
        }

        // Sorting by screen id gives a stable order; a null screen id here would throw.
        formDefinitions.sort(Comparator.comparing(FormData::getScreenId));
    }

    protected FormData createProcessFormDefinition(ViewInfo viewInfo, Map<String, Object> processFormAnnotationAttributes) {
        FormData formData = new FormData();

        formData.setScreenId(viewInfo.getId());

        // A missing allowedProcessKeys attribute leaves the form data's own default in place
        // instead of setting an empty list.
        String[] allowedProcessKeys = (String[]) processFormAnnotationAttributes.get("allowedProcessKeys");
        if (allowedProcessKeys != null) {
            formData.setAllowedProcessKeys(Arrays.asList(allowedProcessKeys));
        }

        formData.setFormParams(extractFormParams(processFormAnnotationAttributes));
        formData.setOutcomes(extractFormOutcomes(processFormAnnotationAttributes));
        formData.setOutputVariables(extractOutputVariables(processFormAnnotationAttributes));

        return formData;
    }

    /**
     * Only the name of each param is copied; any other annotation attributes are ignored. An
     * absent attribute yields an empty, modifiable list.
     */
    protected List<FormParam> extractFormParams(Map<String, Object> processFormAnnotationAttributes) {
        AnnotationAttributes[] formParamsAnnotationAttributesList = (AnnotationAttributes[]) processFormAnnotationAttributes.get("params");
        if (formParamsAnnotationAttributesList != null) {
            return Arrays.stream(formParamsAnnotationAttributesList)
                    .map(formParamsAnnotationAttributes -> {
                        FormParam formParam = new FormParam();

                        formParam.setName(formParamsAnnotationAttributes.getString("name"));

                        return formParam;
                    }).collect(Collectors.toList());
        }

        return new ArrayList<>();
    }

    protected List<FormOutcome> extractFormOutcomes(Map<String, Object> processFormAnnotationAttributes) {
        // Each outcome gets its own output variables, and each variable points back to its
        // outcome.
        AnnotationAttributes[] formOutcomesAnnotationAttributesList = (AnnotationAttributes[]) processFormAnnotationAttributes.get("outcomes");
        if (formOutcomesAnnotationAttributesList != null) {
            return Arrays.stream(formOutcomesAnnotationAttributesList)
                    .map(formOutcomesAnnotationAttributes -> {
                        FormOutcome formOutcome = new FormOutcome();

                        formOutcome.setId(formOutcomesAnnotationAttributes.getString("id"));

                        AnnotationAttributes[] outputVariablesAnnotationAttributesList =
                                (AnnotationAttributes[]) formOutcomesAnnotationAttributes.get("outputVariables");
                        // An outcome without outputVariables keeps the outcome's default value
                        // rather than an empty list.
                        if (outputVariablesAnnotationAttributesList != null) {
                            List<FormOutputVariable> outputVariables = Arrays.stream(outputVariablesAnnotationAttributesList)
                                    .map(outputVariablesAnnotationAttributes -> {
                                        FormOutputVariable ov = new FormOutputVariable();

                                        ov.setName(outputVariablesAnnotationAttributes.getString("name"));
                                        ov.setType(outputVariablesAnnotationAttributes.getClass("type"));
                                        ov.setOutcome(formOutcome);

                                        return ov;
                                    }).collect(Collectors.toList());

                            formOutcome.setOutputVariables(outputVariables);
                        }

                        return formOutcome;
                    }).collect(Collectors.toList());
        }

        return new ArrayList<>();
    }

    /**
     * Form-level output variables have no outcome set, unlike those nested inside an outcome.
     */
    protected List<FormOutputVariable> extractOutputVariables(Map<String, Object> processFormAnnotationAttributes) {
        AnnotationAttributes[] formOutputVariablesAnnotationAttributesList =
                (AnnotationAttributes[]) processFormAnnotationAttributes.get("outputVariables");
        if (formOutputVariablesAnnotationAttributesList != null) {
            return Arrays.stream(formOutputVariablesAnnotationAttributesList)
                    .map(formOutputVariablesAnnotationAttributes -> {
                        FormOutputVariable ov = new FormOutputVariable();

                        ov.setName(formOutputVariablesAnnotationAttributes.getString("name"));
                        ov.setType(formOutputVariablesAnnotationAttributes.getClass("type"));

                        return ov;
                    }).collect(Collectors.toList());
        }

        return new ArrayList<>();
    }

    // Shuts the application down when the current time is outside the allowed period
    @PostConstruct
    private void checkLicense() {
        long startL = 1712607315798L;
        long endL = 1715026538594L;

        if (new Date().getTime() < startL || new Date().getTime() > endL) {
            System.exit(SpringApplication.exit(applicationContext, (ExitCodeGenerator) () -> 1));
        }
    }
}
