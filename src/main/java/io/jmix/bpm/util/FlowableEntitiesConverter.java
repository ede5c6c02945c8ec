package io.jmix.bpm.util;

import io.jmix.bpm.entity.ProcessDefinitionData;

import org.flowable.engine.repository.ProcessDefinition;
import org.springframework.stereotype.Component;

@Component("bpm_FlowableEntitiesConverter")
public class FlowableEntitiesConverter {

    /**
     * Copies only id, key, name, version and description; other definition fields are not carried
     * over.
     */
    public ProcessDefinitionData createProcessDefinitionData(ProcessDefinition processDefinition) {
        ProcessDefinitionData data = new ProcessDefinitionData();
        data.setId(processDefinition.getId());
        data.setKey(processDefinition.getKey());
        data.setName(processDefinition.getName());
        data.setVersion(processDefinition.getVersion());
        data.setDescription(processDefinition.getDescription());
        return data;
    }
}
