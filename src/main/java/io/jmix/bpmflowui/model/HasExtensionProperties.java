package io.jmix.bpmflowui.model;

import java.util.List;

public interface HasExtensionProperties extends HasBusinessId {

    /**
     * Extends HasBusinessId, so each implementer is also identified by its id.
     */
    List<ExtensionPropertyModel> getExtensionProperties();
}
