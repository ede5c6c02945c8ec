package io.jmix.bpm.scanner;

import java.io.Serializable;
import java.util.List;

import org.flowable.common.engine.api.delegate.event.FlowableEventListener;
import org.flowable.engine.delegate.ExecutionListener;
import org.flowable.engine.delegate.JavaDelegate;

/**
 * A class that implements a Flowable delegate interface, with the names of its fields of type
 * {@link org.flowable.common.engine.api.delegate.Expression}, which the engine injects from a
 * listener's or task's field extensions.
 */
public class DelegateClassInfo implements Serializable {

    protected String className;
    /**
     * Only Expression-typed fields are listed, since those are the ones field extensions fill.
     */
    protected List<String> fieldNames;

    public DelegateClassInfo(String className, List<String> fieldNames) {
        this.className = className;
        this.fieldNames = fieldNames;
    }

    public String getClassName() {
        return className;
    }

    public List<String> getFieldNames() {
        return fieldNames;
    }

    /**
     * The Flowable interfaces a delegate class may implement. The scanner looks for
     * implementations of the chosen one.
     */
    public enum DelegateClassInfoType {
        EXECUTION_LISTENER(ExecutionListener.class),
        JAVA_DELEGATE(JavaDelegate.class),
        FLOWABLE_EVENT_LISTENER(FlowableEventListener.class);

        private final Class<?> interfaceClass;

        DelegateClassInfoType(Class<?> interfaceClass) {
            this.interfaceClass = interfaceClass;
        }

        public Class<?> getInterfaceClass() {
            return interfaceClass;
        }
    }
}
