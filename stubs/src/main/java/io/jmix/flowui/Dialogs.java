/*
 * Stand-in of the host UI framework (not its real code), written from the calls of this project.
 */
package io.jmix.flowui;

import com.vaadin.flow.component.Component;

import io.jmix.flowui.kit.action.Action;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plain option dialogs: an opened one is logged and kept with its actions, so that a caller can
 * perform one of them as the user's answer.
 */
@org.springframework.stereotype.Component("flowui_Dialogs")
public class Dialogs {

    private static final Logger log = LoggerFactory.getLogger(Dialogs.class);

    protected final List<OptionDialog> opened = new CopyOnWriteArrayList<>();

    public List<OptionDialog> getOpened() {
        return opened;
    }

    public OptionDialog createOptionDialog() {
        return new OptionDialog();
    }

    public class OptionDialog {

        protected String header;
        protected String text;
        protected Component content;
        protected Action[] actions = new Action[0];

        public OptionDialog withHeader(String header) {
            this.header = header;
            return this;
        }

        public OptionDialog withText(String text) {
            this.text = text;
            return this;
        }

        public OptionDialog withContent(Component content) {
            this.content = content;
            return this;
        }

        public OptionDialog withActions(Action... actions) {
            this.actions = actions;
            return this;
        }

        public String getHeader() {
            return header;
        }

        public String getText() {
            return text;
        }

        public Component getContent() {
            return content;
        }

        public Action[] getActions() {
            return actions;
        }

        /**
         * Only logs and records the dialog; Jmix shows it, and an action runs when its button is
         * clicked.
         */
        public void open() {
            log.info("Option dialog: {} - {}", header, text);
            opened.add(this);
        }
    }
}
