package io.jmix.bpm.reflection;

import java.io.Serializable;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A public method of a Spring bean, with its parameters.
 */
public class MethodInfo implements Serializable {

    protected String name;
    protected List<MethodParameterInfo> parameters;

    /**
     * The parameter list is stored as given, not copied.
     */
    public MethodInfo(String name, List<MethodParameterInfo> parameters) {
        this.name = name;
        this.parameters = parameters;
    }

    public String getName() {
        return name;
    }

    public List<MethodParameterInfo> getParameters() {
        return parameters;
    }

    @Override
    public String toString() {
        // The name is followed by the simple parameter type names, e.g. find(String, Integer). A
        // method without parameters prints find().
        return name + parameters.stream()
                .map(p -> p.getType().getSimpleName())
                .collect(Collectors.joining(", ", "(", ")"));
    }

    public static class MethodParameterInfo implements Serializable {

        protected String name;
        protected Class<?> type;

        public MethodParameterInfo(String name, Class<?> type) {
            this.name = name;
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public Class<?> getType() {
            return type;
        }
    }
}
