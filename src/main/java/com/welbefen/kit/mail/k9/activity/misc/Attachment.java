package com.welbefen.kit.mail.k9.activity.misc;

import android.net.Uri;

/**
 * A file the user added to a message being written.
 */
public class Attachment {
    /** Where the file's content is read from. */
    public Uri uri;
    /** The file's name as it will be sent. */
    public String name;
    /** The MIME type, or null while unknown. */
    public String contentType;
    /** Size in bytes, or -1 while unknown. */
    public long size = -1;
    /** The request code of the picker the file came from. */
    public int requestCode;
    /** The id in the local store of an attachment taken over from a stored message, else -1. */
    public long attachmentId = -1;
    /**
     * Tells the entries of the attachment list apart; -1 marks the "add a file" entry, which is no
     * file.
     */
    public int loaderId;
}
