/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.kit.component.upload.event;

import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEvent;

public class FileUploadSucceededEvent<C extends Component> extends ComponentEvent<C> {

    protected final String fileName;

    public FileUploadSucceededEvent(C source, String fileName) {
        super(source, true);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }
}
