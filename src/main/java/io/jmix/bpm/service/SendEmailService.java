package io.jmix.bpm.service;

/**
 * Sends the e-mails of send-email tasks. A bean of this type is present only where the e-mail
 * add-on is installed.
 */
public interface SendEmailService {
}
