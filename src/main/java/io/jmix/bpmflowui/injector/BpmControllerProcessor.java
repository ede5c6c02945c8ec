package io.jmix.bpmflowui.injector;

import com.google.common.base.Strings;
import com.vaadin.flow.component.HasValue;

import io.jmix.bpm.data.form.FormParam;
import io.jmix.bpmflowui.processform.ProcessFormContext;
import io.jmix.bpmflowui.processform.ProcessFormInitData;
import io.jmix.bpmflowui.processform.annotation.ProcessFormParam;
import io.jmix.bpmflowui.processform.annotation.ProcessVariable;
import io.jmix.bpmflowui.processform.viewcreator.impl.JmixViewProcessFormViewCreator;
import io.jmix.core.session.SessionData;
import io.jmix.flowui.component.SupportsTypedValue;
import io.jmix.flowui.model.InstanceContainer;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewOpenedEvent;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

/**
 * Puts a process form's init data into its view: process variables into {@link ProcessVariable}
 * fields, evaluated form params into {@link ProcessFormParam} fields and the context into a
 * {@link ProcessFormContext} field.
 */
@Component("bpm_BpmControllerProcessor")
public class BpmControllerProcessor {

    @Autowired
    protected ObjectProvider<SessionData> sessionDataProvider;

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void process(View<?> view, ProcessFormInitData initData) {
        Map<String, Object> variables = initData.getProcessVariables();
        List<FormParam> formParams = initData.getProcessFormContext().getFormData().getFormParams();
        // Superclass fields are visited too. On one field @ProcessVariable takes precedence over
        // @ProcessFormParam, and the context is injected only into fields with neither.
        ReflectionUtils.doWithFields(view.getClass(), field -> {
            ProcessVariable variable = field.getAnnotation(ProcessVariable.class);
            ProcessFormParam param = field.getAnnotation(ProcessFormParam.class);
            if (variable != null) {
                String name = nameOf(variable.name(), field);
                // A variable absent from the map leaves the field untouched; one present with a
                // null value is injected as null.
                if (variables.containsKey(name)) {
                    inject(view, field, variables.get(name));
                }
            } else if (param != null) {
                String name = nameOf(param.name(), field);
                // When several params share the name, the first one wins.
                formParams.stream()
                        .filter(formParam -> name.equals(formParam.getName()))
                        .findFirst()
                        .ifPresent(formParam -> inject(view, field, formParam.getEvaluatedValue()));
            } else if (field.getType() == ProcessFormContext.class) {
                inject(view, field, initData.getProcessFormContext());
            }
        });
    }

    /**
     * A view opened by navigation gets the init data stored in the session under its initDataId
     * query parameter.
     */
    @SuppressWarnings("unchecked")
    @EventListener
    public void onViewOpened(ViewOpenedEvent event) {
        // Only the first initDataId value is used.
        List<String> ids = event.getQueryParameters().getParameters()
                .get(JmixViewProcessFormViewCreator.INIT_DATA_QUERY_PARAMETER);
        Map<UUID, ProcessFormInitData> storage = (Map<UUID, ProcessFormInitData>) sessionDataProvider.getObject()
                .getAttribute(JmixViewProcessFormViewCreator.INIT_DATA_SESSIONKEY);
        if (ids != null && !ids.isEmpty() && storage != null) {
            // Removing the entry makes the init data usable once; opening the view again with the
            // same id injects nothing. A malformed id makes UUID.fromString throw.
            ProcessFormInitData initData = storage.remove(UUID.fromString(ids.get(0)));
            if (initData != null) {
                process(event.getView(), initData);
            }
        }
    }

    protected String nameOf(String annotatedName, Field field) {
        // An empty annotation name falls back to the field name.
        return Strings.isNullOrEmpty(annotatedName) ? field.getName() : annotatedName;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void inject(View<?> view, Field field, Object value) {
        // Needed for private fields.
        ReflectionUtils.makeAccessible(field);
        // The field's current value decides the way in: a component or container gets the value,
        // and anything else, including null, is replaced by it.
        Object fieldValue = ReflectionUtils.getField(field, view);
        // Checked before HasValue, so a component that is both gets the typed setter.
        if (fieldValue instanceof SupportsTypedValue typed) {
            typed.setTypedValue(value);
        } else if (fieldValue instanceof HasValue hasValue) {
            hasValue.setValue(value);
        } else if (fieldValue instanceof InstanceContainer container) {
            container.setItem(value);
        } else {
            ReflectionUtils.setField(field, view, value);
        }
    }
}
