package io.jmix.bpm.entity;

import java.io.Serializable;

/**
 * A file as a name and raw bytes. The array is stored as given, not copied.
 */
public class FileDescription implements Serializable {

    protected String fileName;
    protected byte[] fileContent;

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getFileContent() {
        return fileContent;
    }

    public void setFileContent(byte[] fileContent) {
        this.fileContent = fileContent;
    }
}
