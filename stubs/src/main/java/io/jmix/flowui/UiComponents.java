/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component("flowui_UiComponents")
public class UiComponents {

    @Autowired
    protected ApplicationContext applicationContext;

    public <T> T create(Class<T> type) {
        T component = BeanUtils.instantiateClass(type);
        applicationContext.getAutowireCapableBeanFactory().autowireBean(component);
        return component;
    }
}
