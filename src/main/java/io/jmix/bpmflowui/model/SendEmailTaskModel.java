package io.jmix.bpmflowui.model;

import io.jmix.bpm.entity.EmailAttachmentModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Properties of a send-email task. to, cc and bcc are each kept as one string exactly as set;
 * nothing here splits or checks them.
 */
public class SendEmailTaskModel implements HasExecutionListeners {

    protected String businessId;
    protected String name;
    protected String to;
    protected String cc;
    protected String bcc;
    protected String content;
    protected String contentType;
    /**
     * fieldModels, attachments and executionListeners start as empty mutable lists. The getters
     * return the stored lists, so callers edit them in place.
     */
    protected List<FieldModel> fieldModels = new ArrayList<>();
    protected List<EmailAttachmentModel> attachments = new ArrayList<>();
    protected List<ExecutionListenerModel> executionListeners = new ArrayList<>();

    public String getBusinessId() {
        return businessId;
    }

    public void setBusinessId(String businessId) {
        this.businessId = businessId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getBcc() {
        return bcc;
    }

    public void setBcc(String bcc) {
        this.bcc = bcc;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public List<FieldModel> getFieldModels() {
        return fieldModels;
    }

    public void setFieldModels(List<FieldModel> fieldModels) {
        this.fieldModels = fieldModels;
    }

    public List<EmailAttachmentModel> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<EmailAttachmentModel> attachments) {
        this.attachments = attachments;
    }

    public List<ExecutionListenerModel> getExecutionListeners() {
        return executionListeners;
    }

    public void setExecutionListeners(List<ExecutionListenerModel> executionListeners) {
        this.executionListeners = executionListeners;
    }
}
