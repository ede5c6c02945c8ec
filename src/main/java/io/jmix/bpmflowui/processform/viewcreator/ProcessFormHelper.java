/*
 * Maps the open-mode string of form data to a Flow UI OpenMode, falling back to DIALOG when either
 * the data or its mode is missing.
 */
package io.jmix.bpmflowui.processform.viewcreator;

import com.google.common.base.Strings;

import io.jmix.bpm.data.form.FormData;
import io.jmix.flowui.view.OpenMode;

import javax.annotation.Nullable;

public class ProcessFormHelper {

    public static OpenMode getOpenMode(@Nullable FormData formData) {
        if (formData == null || Strings.isNullOrEmpty(formData.getOpenMode())) {
            // default open mode if none is set
            return OpenMode.DIALOG;
        }
        // The match is exact and case-sensitive, so dialog or NAVIGATION both give NAVIGATION.
        return "DIALOG".equals(formData.getOpenMode()) ? OpenMode.DIALOG : OpenMode.NAVIGATION;
    }
}
