/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui.component.upload;

import com.vaadin.flow.component.AbstractField;
import com.vaadin.flow.component.Component;
import com.vaadin.flow.component.ComponentEventListener;
import com.vaadin.flow.component.ComponentUtil;
import com.vaadin.flow.component.HasSize;
import com.vaadin.flow.component.Tag;
import com.vaadin.flow.shared.Registration;

import io.jmix.flowui.kit.component.upload.event.FileUploadSucceededEvent;

/**
 * A file field whose value is the file's content. An upload fires {@link FileUploadSucceededEvent}
 * and sets the value (the browser upload is not rendered here).
 */
@Tag("file-upload-field")
public class FileUploadField extends AbstractField<FileUploadField, byte[]> implements HasSize {

    protected String fileName;

    public FileUploadField() {
        super(null);
    }

    public void setClearButtonVisible(boolean visible) {
        getElement().setProperty("clearButtonVisible", visible);
    }

    public void setFileNameVisible(boolean visible) {
        getElement().setProperty("fileNameVisible", visible);
    }

    public void setUploadText(String text) {
        getElement().setProperty("uploadText", text);
    }

    public void setUploadIcon(Component icon) {
        // Only whether an icon is given is kept; Jmix shows the icon on the upload button.
        getElement().setProperty("uploadIcon", icon != null);
    }

    public void setClearButtonAriaLabel(String label) {
        getElement().setProperty("clearButtonAriaLabel", label);
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Registration addFileUploadSucceededListener(ComponentEventListener listener) {
        return ComponentUtil.addListener(this, FileUploadSucceededEvent.class, listener);
    }

    @Override
    protected void setPresentationValue(byte[] value) {
    }
}
