/*
 * Dialog-mode detail view, 50em by 37.5em, that edits a ScriptTaskModel held in scriptTaskModelDc,
 * laid out by script-editor.xml.
 */
package io.jmix.bpmflowui.view.modeler.properties.scripttask;

import io.jmix.bpmflowui.model.ScriptTaskModel;
import io.jmix.flowui.view.DialogMode;
import io.jmix.flowui.view.EditedEntityContainer;
import io.jmix.flowui.view.StandardDetailView;
import io.jmix.flowui.view.ViewController;
import io.jmix.flowui.view.ViewDescriptor;

@ViewController("bpm_ScriptEditor")
@ViewDescriptor("script-editor.xml")
@EditedEntityContainer("scriptTaskModelDc")
@DialogMode(width = "50em", height = "37.5em")
public class ScriptEditor extends StandardDetailView<ScriptTaskModel> {
}
