package com.welbefen.kit.mail.k9.mail;

/**
 * A MIME part of a message, described by its headers.
 */
public interface Part {
    /** The whole Content-Type header, parameters included. */
    String getContentType() throws MessagingException;

    /** The whole Content-Disposition header, or null. */
    String getDisposition() throws MessagingException;

    /** The lower-case MIME type alone, e.g. "image/png". */
    String getMimeType() throws MessagingException;

    /** The Content-ID without angle brackets, or null. */
    String getContentId() throws MessagingException;
}
