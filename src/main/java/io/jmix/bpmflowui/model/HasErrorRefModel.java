package io.jmix.bpmflowui.model;

public interface HasErrorRefModel extends HasBusinessId {

    /**
     * ErrorEventModel returns a non-null default unless its setter was given null.
     */
    ErrorRefModel getErrorRefModel();
}
