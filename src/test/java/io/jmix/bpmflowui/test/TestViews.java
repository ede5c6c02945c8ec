package io.jmix.bpmflowui.test;

import com.vaadin.flow.component.UI;

import io.jmix.bpmflowui.processform.ProcessFormContext;
import io.jmix.bpmflowui.processform.annotation.Outcome;
import io.jmix.bpmflowui.processform.annotation.OutputVariable;
import io.jmix.bpmflowui.processform.annotation.Param;
import io.jmix.bpmflowui.processform.annotation.ProcessForm;
import io.jmix.bpmflowui.processform.annotation.ProcessFormParam;
import io.jmix.bpmflowui.processform.annotation.ProcessVariable;
import io.jmix.flowui.view.StandardView;
import io.jmix.flowui.view.View;
import io.jmix.flowui.view.ViewController;

/**
 * Views the tests open: an origin with an injected variable and a "jmix-screen" process form.
 */
public final class TestViews {

    /**
     * Holds only nested view classes and a static helper, so it is never instantiated.
     */
    private TestViews() {
    }

    @ViewController("test_Origin")
    public static class OriginView extends StandardView {
        /**
         * The variable is bound under the name "amount", not the field name, and the field holds
         * 500 before anything is injected.
         */
        @ProcessVariable(name = "amount")
        protected Integer injectedAmount = 500;
    }

    /**
     * One form parameter, one outcome with its own output variable, and one output variable for
     * the whole form.
     */
    @ViewController("test_ScreenForm")
    @ProcessForm(params = @Param(name = "greeting"),
            outcomes = @Outcome(id = "approve", outputVariables = @OutputVariable(name = "comment", type = String.class)),
            outputVariables = @OutputVariable(name = "score", type = Long.class))
    public static class ScreenForm extends StandardView {
        @ProcessVariable
        public String customer;
        @ProcessFormParam(name = "greeting")
        public String greetingParam;
        public ProcessFormContext context;
    }

    /**
     * The views now attached to the current UI, in order.
     */
    public static java.util.List<View<?>> openViews() {
        // Lists only direct children of the UI, in child order, so the last one is the most
        // recently added view. Views nested inside other components are not listed. There must be
        // a current UI, because UI.getCurrent() returns null outside one.
        return UI.getCurrent().getChildren().filter(View.class::isInstance).<View<?>>map(c -> (View<?>) c).toList();
    }
}
