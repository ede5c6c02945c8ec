package io.jmix.bpm.entity;

import java.io.Serializable;

/**
 * An attachment of a send-email task: an expression that gives the content and the attachment's file
 * name.
 */
public class EmailAttachmentModel implements Serializable {

    protected String expression;
    /**
     * The file name given to the attachment. Its content comes from evaluating the expression.
     */
    protected String attachmentName;

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public String getAttachmentName() {
        return attachmentName;
    }

    public void setAttachmentName(String attachmentName) {
        this.attachmentName = attachmentName;
    }
}
