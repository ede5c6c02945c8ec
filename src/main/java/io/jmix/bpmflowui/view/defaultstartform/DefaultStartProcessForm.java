package io.jmix.bpmflowui.view.defaultstartform;

import com.vaadin.flow.component.ClickEvent;
import com.vaadin.flow.component.button.Button;
import com.vaadin.flow.component.html.Span;
import com.vaadin.flow.router.Route;

import io.jmix.bpmflowui.processform.ProcessStarting;
import io.jmix.flowui.view.DefaultMainViewParent;
import io.jmix.flowui.view.StandardOutcome;
import io.jmix.flowui.view.StandardView;
import io.jmix.flowui.view.Subscribe;
import io.jmix.flowui.view.ViewComponent;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

import org.flowable.engine.repository.ProcessDefinition;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Start form of a process without its own form: shows the process name and starts it.
 */
@Route(value = "bpm/defaultstartprocessform", layout = DefaultMainViewParent.class)
@ViewController("bpm_DefaultStartProcessForm")
@ViewDescriptor("default-start-process-form.xml")
public class DefaultStartProcessForm extends StandardView {

    @Autowired
    protected ObjectProvider<ProcessStarting> processStartingProvider;
    @ViewComponent
    protected Span processNameLabel;

    protected ProcessDefinition processDefinition;

    /**
     * Needs the injected view components, so it is called after the view is created. The label
     * shows the definition's name.
     */
    public void setProcessDefinition(ProcessDefinition processDefinition) {
        this.processDefinition = processDefinition;
        processNameLabel.setText(processDefinition.getName());
    }

    @Subscribe("startProcessBtn")
    public void onStartProcessBtnClick(ClickEvent<Button> event) {
        // A ProcessStarting is taken from the provider on every click instead of being held in a
        // field.
        ProcessStarting processStarting = processStartingProvider.getObject()
                .withProcessDefinition(processDefinition)
                .withOrigin(this)
                .saveInjectedProcessVariables();
        // Subclasses add their variables here, after the injected ones are saved and before the
        // process starts.
        addProcessVariables(processStarting);
        processStarting.start();
        // Reached only if start() returns; if it throws, the form stays open.
        close(StandardOutcome.CLOSE);
    }

    /**
     * Hook for subclasses; it adds nothing by default.
     */
    protected void addProcessVariables(ProcessStarting processStarting) {
    }
}
