package com.welbefen.kit.mail.k9.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.welbefen.kit.mail.k9.adapter.DownloadAttachmentAdapter;
import com.welbefen.kit.mail.k9.mail.Message;
import com.welbefen.kit.mail.k9.mail.MessagingException;

/**
 * A view of one attachment of a message.
 */
public class AttachmentView extends FrameLayout {

    /**
     * This is the only constructor, so the view is made from layout XML.
     */
    public AttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The directory saved attachments of this message go to (made when missing).
     */
    public static String getAttachFilePath(Message message) throws MessagingException {
        // This gives the same path the adapter uses, so the view and the adapter save to one
        // place.
        return DownloadAttachmentAdapter.getAttachFilePath(message);
    }
}
