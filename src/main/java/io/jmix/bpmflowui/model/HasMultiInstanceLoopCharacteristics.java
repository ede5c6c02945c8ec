package io.jmix.bpmflowui.model;

public interface HasMultiInstanceLoopCharacteristics {

    /**
     * Unlike the other Has interfaces, this one does not extend HasBusinessId.
     */
    MultiInstanceLoopCharacteristicsModel getMultiInstanceLoopCharacteristics();
}
