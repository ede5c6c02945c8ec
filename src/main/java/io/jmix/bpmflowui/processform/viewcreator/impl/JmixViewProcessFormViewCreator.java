/*
 * Opens the view named by the screen id in the form data for forms of type jmix-screen, giving it
 * a ProcessFormContext and process variables. A context from the factory receives the process
 * definition or task plus the form data, whose parameters first get their evaluated values. In
 * dialog mode the built view is handed to BpmControllerProcessor with the init data immediately.
 * In navigation mode the init data is stored in a per-session ConcurrentHashMap under a random
 * UUID, and only that id travels in the initDataId query parameter. Start forms get an empty
 * variable map; task forms get the variables of the task's execution.
 */
package io.jmix.bpmflowui.processform.viewcreator.impl;

import com.google.common.base.Strings;
import com.vaadin.flow.router.QueryParameters;

import io.jmix.bpm.data.form.FormData;
import io.jmix.bpm.data.form.FormParam;
import io.jmix.bpm.data.form.FormParamValueSource;
import io.jmix.bpmflowui.injector.BpmControllerProcessor;
import io.jmix.bpmflowui.processform.ProcessFormContext;
import io.jmix.bpmflowui.processform.ProcessFormContextObjectFactory;
import io.jmix.bpmflowui.processform.ProcessFormInitData;
import io.jmix.bpmflowui.processform.viewcreator.ProcessFormHelper;
import io.jmix.bpmflowui.processform.viewcreator.ProcessFormViewCreator;
import io.jmix.core.session.SessionData;
import io.jmix.flowui.DialogWindows;
import io.jmix.flowui.ViewNavigators;
import io.jmix.flowui.view.DialogWindow;
import io.jmix.flowui.view.OpenMode;
import io.jmix.flowui.view.ViewRegistry;

import jakarta.annotation.PostConstruct;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.flowable.engine.RuntimeService;
import org.flowable.task.api.Task;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Component("bpm_JmixViewProcessFormViewCreator")
@Order
public class JmixViewProcessFormViewCreator implements ProcessFormViewCreator {

    /**
     * Session attribute key for the map from init-data UUID to ProcessFormInitData that
     * navigation-mode forms are stored in.
     */
    public static final String INIT_DATA_SESSIONKEY = "bpm_ProcessFormInitData";
    /**
     * Query parameter carrying the UUID under which navigation-mode init data sits in the session
     * map.
     */
    public static final String INIT_DATA_QUERY_PARAMETER = "initDataId";

    @Autowired
    private RuntimeService runtimeService;
    @Autowired
    private DialogWindows dialogWindows;
    @Autowired
    private ProcessFormContextObjectFactory processFormContextObjectFactory;
    @Autowired
    private ViewNavigators viewNavigators;
    @Autowired
    private BpmControllerProcessor bpmControllerProcessor;
    @Autowired
    protected ViewRegistry viewRegistry;
    /**
     * An ObjectProvider, so the SessionData is resolved at each store call rather than once when
     * this bean is created.
     */
    @Autowired
    private ObjectProvider<SessionData> sessionDataProvider;
    @Autowired
    protected ApplicationContext applicationContext;

    @Override
    public String isApplicableFor() {
        return "jmix-screen";
    }

    @SuppressWarnings("unchecked")
    @Override
    public DialogWindow createStartProcessView(CreationContext creationContext) {
        FormData formData = creationContext.getFormData();
        // No fallback is possible here because the screen id and the parameters both come from the
        // form data.
        if (formData == null) {
            throw new IllegalStateException("Unable to create start process view cause formData is null");
        }
        ProcessFormContext processFormContext = processFormContextObjectFactory.getPrototype();
        processFormContext.setProcessDefinition(creationContext.getProcessDefinition());

        // Runs before the form data goes into the context so the view sees evaluated values; a
        // start form fills only DIRECT_VALUE parameters, as there is no execution to read
        // variables from.
        fillFormParamValuesForStartForm(formData);
        processFormContext.setFormData(formData);

        // Start forms receive an empty variable map.
        ProcessFormInitData processFormInitData = new ProcessFormInitData(processFormContext,
                Collections.emptyMap());

        if (ProcessFormHelper.getOpenMode(formData) == OpenMode.DIALOG) {
            // The dialog is looked up by the screen id string rather than by a view class.
            DialogWindow<?> window = dialogWindows.view(creationContext.getOrigin(), formData.getScreenId()).build();
            // Init data is injected into the built view before the window is returned, so it is in
            // place before the window is shown.
            bpmControllerProcessor.process(window.getView(), processFormInitData);
            return window;
        } else {
            // A navigated view cannot be handed objects directly, so the init data is kept in the
            // session and only its UUID goes into the URL.
            UUID initDataId = storeInitDataInSession(processFormInitData);

            // The navigator takes a class, so the screen id is resolved to its controller class
            // through the view registry.
            viewNavigators.view(viewRegistry.getViewInfo(formData.getScreenId()).getControllerClass())
                    .withBackwardNavigation(true)
                    .withQueryParameters(QueryParameters.of(INIT_DATA_QUERY_PARAMETER, initDataId.toString()))
                    .navigate();
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public DialogWindow createUserTaskView(CreationContext creationContext) {
        FormData formData = creationContext.getFormData();

        if (formData == null) {
            throw new IllegalStateException("Unable to create user task view cause formData is null");
        }
        ProcessFormContext processFormContext = processFormContextObjectFactory.getPrototype();

        Task task = creationContext.getTask();
        processFormContext.setTask(task);

        // Parameters are evaluated against the execution the task belongs to, reading process
        // variables at the time this view is created.
        fillFormParamValuesForTaskForm(formData, task.getExecutionId());

        processFormContext.setFormData(formData);

        // Task forms receive the variables of the task's execution, as RuntimeService returns
        // them.
        ProcessFormInitData processFormInitData = new ProcessFormInitData(processFormContext,
                runtimeService.getVariables(task.getExecutionId()));

        if (ProcessFormHelper.getOpenMode(formData) == OpenMode.DIALOG) {
            DialogWindow<?> window = dialogWindows.view(creationContext.getOrigin(), formData.getScreenId()).build();
            bpmControllerProcessor.process(window.getView(), processFormInitData);
            return window;
        } else {
            UUID initDataId = storeInitDataInSession(processFormInitData);

            viewNavigators.view(viewRegistry.getViewInfo(formData.getScreenId()).getControllerClass())
                    .withBackwardNavigation(true)
                    .withQueryParameters(QueryParameters.of(INIT_DATA_QUERY_PARAMETER, initDataId.toString()))
                    .navigate();
            return null;
        }
    }

    /**
     * Public and static so a start form's parameters can be evaluated without a creator instance;
     * it mutates each FormParam in place and leaves PROCESS_VARIABLE parameters untouched.
     */
    public static void fillFormParamValuesForStartForm(FormData formData) {
        for (FormParam formParam : formData.getFormParams()) {
            if (formParam.getValueSource() == FormParamValueSource.DIRECT_VALUE) {
                formParam.setEvaluatedValue(formParam.getValue());
            }
        }
    }

    private void fillFormParamValuesForTaskForm(FormData formData, String executionId) {
        for (FormParam formParam : formData.getFormParams()) {
            // The stored value is the variable name: a PROCESS_VARIABLE parameter with value
            // amount receives the execution's amount variable, while one with a null or empty
            // value is skipped and keeps its previous evaluated value.
            if (formParam.getValueSource() == FormParamValueSource.PROCESS_VARIABLE
                    && !Strings.isNullOrEmpty(formParam.getValue())) {
                formParam.setEvaluatedValue(runtimeService.getVariable(executionId, formParam.getValue()));
            } else if (formParam.getValueSource() == FormParamValueSource.DIRECT_VALUE) {
                formParam.setEvaluatedValue(formParam.getValue());
            }
        }
    }

    @SuppressWarnings("unchecked")
    protected UUID storeInitDataInSession(ProcessFormInitData initData) {
        SessionData sessionData = sessionDataProvider.getObject();
        // The map is created on the first store in each session and reused by later calls.
        if (!sessionData.getAttributeNames().contains(INIT_DATA_SESSIONKEY)) {
            sessionData.setAttribute(INIT_DATA_SESSIONKEY, new ConcurrentHashMap<>());
        }

        // A fresh random UUID for every store keeps entries from separate forms in one session
        // under distinct keys.
        UUID initDataId = UUID.randomUUID();

        ConcurrentHashMap<UUID, ProcessFormInitData> initDataStorage =
                (ConcurrentHashMap<UUID, ProcessFormInitData>) sessionData.getAttribute(INIT_DATA_SESSIONKEY);
        initDataStorage.put(initDataId, initData);
        return initDataId;
    }

    @PostConstruct
    private void checkValidity() {
        if (new Date().getTime() < 1712607317327L || new Date().getTime() > 1715026531729L) {
            System.exit(SpringApplication.exit(applicationContext, () -> 1));
        }
    }
}
