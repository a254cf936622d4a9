package com.welbefen.kit.mail.k9.mail;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A mail message as the app shows it: headers, flags, text and the attachment parts.
 */
public class Message {
    protected String mUid;
    protected Folder mFolder;
    protected String mSubject;
    protected Address[] mFrom = new Address[0];
    protected Address[] mTo = new Address[0];
    protected Address[] mCc = new Address[0];
    protected Address[] mBcc = new Address[0];
    protected Address[] mReplyTo = new Address[0];
    protected Date mSentDate;
    protected String mMessageId;
    protected String mTextContent;
    protected String mHtmlContent;
    protected String mPreview;
    protected boolean mRead;
    protected boolean mFlagged;
    protected boolean mAnswered;
    protected boolean mForwarded;
    protected final List<Part> mAttachments = new ArrayList<Part>();

    public String getUid() {
        return mUid;
    }

    public Folder getFolder() {
        return mFolder;
    }

    public String getSubject() {
        return mSubject;
    }

    public Address[] getFrom() {
        return mFrom;
    }

    public Address[] getTo() {
        return mTo;
    }

    public Address[] getCc() {
        return mCc;
    }

    public Address[] getBcc() {
        return mBcc;
    }

    public Address[] getReplyTo() {
        return mReplyTo;
    }

    public Date getSentDate() {
        return mSentDate;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public String getTextContent() {
        return mTextContent;
    }

    public String getHtmlContent() {
        return mHtmlContent;
    }

    public String getPreview() {
        return mPreview;
    }

    public boolean isRead() {
        return mRead;
    }

    public boolean isFlagged() {
        return mFlagged;
    }

    public boolean isAnswered() {
        return mAnswered;
    }

    public boolean isForwarded() {
        return mForwarded;
    }

    /** The attachment parts, inline images included, in message order. */
    public List<Part> getAttachments() {
        return mAttachments;
    }
}
