/*
 * Stand-in of the host framework (not its real code): captions from the message bundles.
 */
package io.jmix.core;

import io.jmix.core.metamodel.model.MetaClass;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("core_MessageTools")
public class MessageTools {

    @Autowired
    protected Messages messages;

    /**
     * The message "&lt;package&gt;/&lt;SimpleName&gt;" of the entity class, else its simple name.
     */
    public String getEntityCaption(MetaClass metaClass) {
        return messages.getMessage(metaClass.getJavaClass(), metaClass.getJavaClass().getSimpleName());
    }
}
