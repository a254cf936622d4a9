package com.welbefen.kit.api.bean;

/**
 * A new mail as the kit reports it to the host app's mail listener.
 */
public class MailMessage {
}
