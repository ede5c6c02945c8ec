package io.jmix.bpmflowui.processform;

import org.springframework.stereotype.Component;

@Component("bpm_ProcessFormContextObjectFactory")
public class ProcessFormContextObjectFactory {

    /**
     * A new context on each call.
     */
    public ProcessFormContext getPrototype() {
        // Never shared: each caller gets its own mutable context.
        return new ProcessFormContext();
    }
}
