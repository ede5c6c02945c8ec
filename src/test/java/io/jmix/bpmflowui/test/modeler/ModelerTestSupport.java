package io.jmix.bpmflowui.test.modeler;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.HasValue;
import com.vaadin.flow.component.UI;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.internal.PendingJavaScriptInvocation;

import io.jmix.bpmflowui.test.BpmTestSupport;
import io.jmix.bpmflowui.test.TestViews;
import io.jmix.bpmflowui.uicomponent.bpmnmodeler.BpmnModeler;
import io.jmix.bpmflowui.view.modeler.impl.FragmentCreator;
import io.jmix.bpmflowui.view.modeler.properties.AbstractElementPropertiesComponent;
import io.jmix.core.Metadata;
import io.jmix.flowui.Views;
import io.jmix.flowui.component.UiComponentUtils;
import io.jmix.flowui.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import elemental.json.Json;

/**
 * Panels opened as the code opens them, on a modeler that has imported a BPMN XML.
 */
abstract class ModelerTestSupport extends BpmTestSupport {

    /**
     * Declares the flowable and jmix prefixes, so test snippets can use flowable: and jmix:
     * attributes.
     */
    static final String DEFINITIONS = """
            <definitions xmlns="http://www.omg.org/spec/BPMN/20100524/MODEL" xmlns:flowable="http://flowable.org/bpmn"
                         xmlns:jmix="urn:bpm-flowui:bpmn" targetNamespace="test">%s</definitions>""";

    /**
     * Captures the method name from "return $0.method(...". DOTALL lets arguments span lines.
     */
    static final Pattern COMMAND = Pattern.compile("return \\$0\\.(\\w+)\\(.*", Pattern.DOTALL);

    protected BpmnModeler modeler;

    protected void importXml(String content) {
        modeler = new BpmnModeler();
        Views.currentUi().add(modeler);
        modeler.importBpmnXml(DEFINITIONS.formatted(content));
        // Discards the import's own commands.
        sent();
    }

    protected <T> T model(Class<T> type) {
        return bean(Metadata.class).create(type);
    }

    /**
     * Creates the panel for the element, gives it the modeler and shows it.
     */
    protected <T extends View<?>> T panel(Object element, Class<T> type) {
        T panel = bean(FragmentCreator.class).createView(null, element, type);
        // Only element property components take a modeler; other views are just shown.
        if (panel instanceof AbstractElementPropertiesComponent<?> c) {
            c.setModeler(modeler);
        }
        Views.currentUi().add(panel);
        return panel;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T find(Component root, String id) {
        // A missing id fails at once with NoSuchElementException.
        return (T) UiComponentUtils.findComponent(root, id).orElseThrow();
    }

    @SuppressWarnings("unchecked")
    protected static <V> void set(View<?> view, String id, V value) {
        ((HasValue<?, V>) find(view, id)).setValue(value);
    }

    protected static void click(View<?> view, String id) {
        ((Button) find(view, id)).click();
    }

    @SuppressWarnings("unchecked")
    protected static <V extends View<?>> V lastView() {
        List<View<?>> views = TestViews.openViews();
        // The newest view is the dialog just opened. This fails if no view is attached.
        return (V) views.get(views.size() - 1);
    }

    /**
     * The modeler commands sent since the last call, as "method json" with single quotes. The
     * client's requests for the XML are answered with the imported XML.
     */
    protected List<String> sent() {
        UI ui = Views.currentUi();
        // Runs the before-response callbacks so the calls they queue are included in the dump.
        ui.getInternals().getStateTree().runExecutionsBeforeClientResponse();
        List<String> result = new ArrayList<>();
        // Dumping empties the queue, so each call returns only commands sent since the previous
        // one.
        for (PendingJavaScriptInvocation invocation : ui.getInternals().dumpPendingJavaScriptInvocations()) {
            Matcher matcher = COMMAND.matcher(invocation.getInvocation().getExpression());
            if ("getBpmnXml".equals(matcher.matches() ? matcher.group(1) : null)) {
                // Requests for the XML are answered with the modeler's XML and are not reported as
                // commands.
                invocation.complete(Json.create(modeler.getBpmnXml()));
            } else if (matcher.matches()) {
                // The second parameter holds the JSON payload. Double quotes become single, and
                // that is the form the expected strings use.
                result.add(matcher.group(1) + " " + invocation.getInvocation().getParameters().get(1).toString().replace('"', '\''));
            }
        }
        return result;
    }
}
