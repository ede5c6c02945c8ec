package io.jmix.bpmflowui.view.processinstance;

import io.jmix.bpm.data.outcome.OutcomesContainer;

import java.text.SimpleDateFormat;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component("bpm_OutcomesContainerDetailsProvider")
public class OutcomesContainerDetailsProvider {

    /**
     * One line per recorded outcome: its date, user and outcome id.
     */
    public String getOutcomesContainerDescription(OutcomesContainer outcomesContainer, String lineSeparator) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        return outcomesContainer.getOutcomes().stream()
                .map(outcome -> String.format("%s %s: %s", dateFormat.format(outcome.getDate()), outcome.getUser(),
                        outcome.getOutcomeId()))
                .collect(Collectors.joining(lineSeparator));
    }
}
