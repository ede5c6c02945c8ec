package io.jmix.bpm.variable;

import io.jmix.bpm.entity.FileDescription;

import org.flowable.variable.api.types.ValueFields;
import org.flowable.variable.api.types.VariableType;
import org.springframework.stereotype.Component;

/**
 * The process variable type "file-description": a {@link FileDescription} kept as its file name
 * (text) and its content (bytes).
 */
@Component("bpm_FileDescriptionType")
public class FileDescriptionType implements VariableType {

    /**
     * The type name is stored with each variable and used to read it back, so it must stay
     * unchanged.
     */
    public static final String TYPE_NAME = "file-description";

    @Override
    public String getTypeName() {
        return TYPE_NAME;
    }

    @Override
    public boolean isCachable() {
        // Cachable: the object built by getValue is kept after the first read.
        return true;
    }

    @Override
    public boolean isAbleToStore(Object value) {
        // Only FileDescription instances; null is left to other types.
        return value instanceof FileDescription;
    }

    @Override
    public void setValue(Object value, ValueFields valueFields) {
        FileDescription fileDescription = (FileDescription) value;
        valueFields.setTextValue(fileDescription.getFileName());
        // Name and content go to separate fields and are rebuilt into a new object on read.
        valueFields.setBytes(fileDescription.getFileContent());
    }

    @Override
    public Object getValue(ValueFields valueFields) {
        FileDescription fileDescription = new FileDescription();
        fileDescription.setFileName(valueFields.getTextValue());
        fileDescription.setFileContent(valueFields.getBytes());
        return fileDescription;
    }
}
