package io.jmix.bpm.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.jmix.bpm.entity.EmailAttachmentModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts the attachments of a send-email task to and from the JSON kept in its
 * {@code attachments} field.
 */
public class EmailAttachmentSerialization {

    /**
     * One mapper shared by all calls; ObjectMapper is thread-safe once configured.
     */
    protected static final ObjectMapper objectMapper = new ObjectMapper();

    public static List<EmailAttachmentModel> fromJson(String json) {
        // Null or empty text gives a new, mutable, empty list.
        if (json == null || json.isEmpty()) {
            return new ArrayList<>();
        }
        try {
            // The TypeReference keeps the element type, so elements come back as
            // EmailAttachmentModel rather than maps.
            return objectMapper.readValue(json, new TypeReference<ArrayList<EmailAttachmentModel>>() {
            });
        } catch (JsonProcessingException e) {
            // Malformed JSON is reported with the full input text.
            throw new IllegalArgumentException("Unable to read email attachments: " + json, e);
        }
    }

    public static String toJson(List<EmailAttachmentModel> attachments) {
        try {
            // A null list is written as "null".
            return objectMapper.writeValueAsString(attachments);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("Unable to write email attachments", e);
        }
    }
}
