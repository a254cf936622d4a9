/*
 * Runs a compose screen for the chosen account, collecting recipients, subject, text and
 * attachments, and sends the result through MessagingController. onCreate picks the account,
 * redirects to account setup when there is none, then prefills from a mailto Uri and attaches a
 * held shared file. Attachments enter through addAttachment, which records each one in
 * mAttachments and refreshes the strip via showAttachments. send turns the fields into a
 * MimeMessage with createMessage and, after the controller reports success, stores the recipients
 * as contacts and closes the screen.
 */
package com.welbefen.kit.mail.k9.activity;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.view.AddressBox;
import com.welbefen.kit.internal.core.MXContext;
import com.welbefen.kit.internal.mail.entity.MailContact;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.activity.misc.Attachment;
import com.welbefen.kit.mail.k9.activity.setup.AccountSetupBasics;
import com.welbefen.kit.mail.k9.adapter.UploadAttachmentAdapter;
import com.welbefen.kit.mail.k9.controller.MessagingController;
import com.welbefen.kit.mail.k9.controller.MessagingListener;
import com.welbefen.kit.mail.k9.mail.Address;
import com.welbefen.kit.mail.k9.mail.internet.MimeUtility;

import org.apache.commons.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

/**
 * Writes and sends a new message. A mailto: link (ACTION_SENDTO/VIEW data) fills recipients,
 * subject and text; the extra "extra_new_message_from" picks the sending account by address,
 * else the default account is used. A file Uri held in {@link MXContext} (shared from elsewhere
 * in the kit) is attached.
 */
public class MessageCompose extends K9Activity {
    public static final String EXTRA_NEW_MESSAGE_FROM = "extra_new_message_from";

    private static final int REQUEST_PICK_ATTACHMENT = 1;
    private static final int MENU_ATTACH = 1;
    private static final int MENU_SEND = 2;

    private Account mAccount;
    private AddressBox mToView;
    private EditText mCcView;
    private EditText mSubjectView;
    private EditText mMessageContentView;
    /**
     * Files the user added, in order; each becomes one part of the outgoing message.
     */
    private final List<Attachment> mAttachments = new ArrayList<Attachment>();
    /**
     * What the attachment adapter shows: a copy of mAttachments plus the trailing add tile, or
     * nothing when no file is attached.
     */
    private final List<Attachment> mShownAttachments = new ArrayList<Attachment>();
    private UploadAttachmentAdapter mAttachmentAdapter;
    /**
     * Counts up from 0 so every attachment gets its own loader id; -1 is left for the add tile.
     */
    private int mNextLoaderId;
    /**
     * Set while a send is under way so repeated taps do nothing; it is cleared only on failure,
     * since success closes the screen.
     */
    private boolean mSending;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Preferences preferences = Preferences.getPreferences(this);
        String from = getIntent().getStringExtra(EXTRA_NEW_MESSAGE_FROM);
        for (Account account : preferences.getAccounts()) {
            // Addresses are compared ignoring case. The loop does not stop at a match, so when
            // several accounts share the address, the last one in saved order is used.
            if (from != null && from.equalsIgnoreCase(account.getEmail())) {
                mAccount = account;
            }
        }
        if (mAccount == null) {
            mAccount = preferences.getDefaultAccount();
        }
        // Reached only when no account is saved, because getDefaultAccount returns null only then;
        // the user is sent to account setup instead.
        if (mAccount == null) {
            AccountSetupBasics.actionNewAccount(this);
            finish();
            return;
        }
        setContentView(R.layout.mx_mail_message_compose);
        mToView = (AddressBox) findViewById(R.id.to);
        mToView.init(getString(R.string.mx_mail_message_compose_to_hint), null, false, false);
        mCcView = (EditText) findViewById(R.id.cc);
        mSubjectView = (EditText) findViewById(R.id.subject);
        mMessageContentView = (EditText) findViewById(R.id.message_content);
        ((TextView) findViewById(R.id.identity)).setText(mAccount.getEmail());
        mAttachmentAdapter = new UploadAttachmentAdapter(this, null, mAccount.getUuid(), mAttachments, mShownAttachments);
        // The adapter is given both lists; its size-refresh callback redraws the strip through
        // showAttachments.
        mAttachmentAdapter.setOnRefreshAttachmentSizeListener(new UploadAttachmentAdapter.OnRefreshAttachmentSizeListener() {
            @Override
            public void onRefresh() {
                showAttachments();
            }
        });
        ((ListView) findViewById(R.id.attachments)).setAdapter(mAttachmentAdapter);

        Uri data = getIntent().getData();
        if (data != null && "mailto".equalsIgnoreCase(data.getScheme())) {
            MailTo mailTo = MailTo.parse(data.toString());
            if (!TextUtils.isEmpty(mailTo.getTo())) {
                mToView.append(mailTo.getTo() + ",");
            }
            mCcView.setText(mailTo.getCc());
            mSubjectView.setText(mailTo.getSubject());
            mMessageContentView.setText(mailTo.getBody());
        }
        Object held = MXContext.getInstance().getHoldedShareContent();
        // Only a Uri that is not a mailto link is attached. It is taken out of MXContext first and
        // added with request code 0 rather than REQUEST_PICK_ATTACHMENT.
        if (held instanceof Uri && !"mailto".equalsIgnoreCase(((Uri) held).getScheme())) {
            MXContext.getInstance().resetHoldedShareContent();
            addAttachment((Uri) held, 0);
        }
    }

    /**
     * Lets the user pick a file to attach.
     */
    public void addFileToSend() {
        // CATEGORY_OPENABLE limits the choice to content that can be opened as a stream, which
        // createMessage needs in order to read the file.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("*/*");
        startActivityForResult(Intent.createChooser(i, null), REQUEST_PICK_ATTACHMENT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled picks and results without a Uri are ignored.
        if (requestCode == REQUEST_PICK_ATTACHMENT && resultCode == RESULT_OK && data != null && data.getData() != null) {
            addAttachment(data.getData(), requestCode);
        }
    }

    private void addAttachment(Uri uri, int requestCode) {
        Attachment attachment = new Attachment();
        attachment.uri = uri;
        attachment.requestCode = requestCode;
        // Post-increment: the first file gets 0, the next 1, and so on.
        attachment.loaderId = mNextLoaderId++;
        attachment.contentType = getContentResolver().getType(uri);
        // The name starts as the Uri's last path segment, or "attachment" when there is none. It
        // is replaced by the provider's display name when the provider gives one, and the size is
        // set only when the provider reports it.
        attachment.name = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "attachment";
        Cursor c = getContentResolver().query(uri, new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    if (c.getString(0) != null) {
                        attachment.name = c.getString(0);
                    }
                    if (!c.isNull(1)) {
                        attachment.size = c.getLong(1);
                    }
                }
            } finally {
                c.close();
            }
        }
        // When the resolver knows no type, the type is guessed from the extension of the name
        // chosen above.
        if (attachment.contentType == null) {
            attachment.contentType = MimeUtility.getMimeTypeByExtension(attachment.name);
        }
        mAttachments.add(attachment);
        showAttachments();
    }

    /**
     * The attachment strip: the files and a tile to add more; hidden without files.
     */
    private void showAttachments() {
        mShownAttachments.clear();
        if (!mAttachments.isEmpty()) {
            mShownAttachments.addAll(mAttachments);
            // The extra entry with loader id -1 is the add tile; no real attachment can have that
            // id, since ids start at 0.
            Attachment add = new Attachment();
            add.loaderId = -1;
            mShownAttachments.add(add);
        }
        mAttachmentAdapter.notifyDataSetChanged();
        findViewById(R.id.attachments).setVisibility(mShownAttachments.isEmpty() ? View.GONE : View.VISIBLE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ATTACH, 0, R.string.mx_mail_add_attachment_action);
        menu.add(0, MENU_SEND, 0, R.string.mx_mail_send_action);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_ATTACH) {
            addFileToSend();
            return true;
        } else if (item.getItemId() == MENU_SEND) {
            send();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds the message and hands it to the controller, which sends it and keeps a copy in the
     * sent folder; the screen closes when it has gone.
     */
    private void send() {
        if (mSending) {
            return;
        }
        mToView.aggregate(); // text typed after the last recipient becomes one too
        final Address[] to = Address.parseUnencoded(mToView.getText());
        final Address[] cc = Address.parseUnencoded(mCcView.getText().toString());
        // Both fields are parsed, and either one alone is enough, so a message with only cc
        // recipients is sent with an empty To list.
        if (to.length == 0 && cc.length == 0) {
            Toast.makeText(this, R.string.mx_mail_message_compose_error_no_recipients, Toast.LENGTH_LONG).show();
            return;
        }
        MimeMessage message;
        try {
            message = createMessage(to, cc);
        } catch (javax.mail.MessagingException | IOException e) {
            // Building fails before mSending is set, so the user can correct the fields or
            // attachments and try again.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }
        mSending = true;
        MessagingController.getInstance(getApplication()).sendMessage(mAccount, message, new MessagingListener() {
            @Override
            public void messageSent(Account account) {
                // Recipients are stored only after the controller reports success; this runs in
                // the callback itself, before the hop to the UI thread.
                rememberRecipients(to);
                rememberRecipients(cc);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MessageCompose.this, R.string.mx_mail_message_sent, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            public void sendMessageFailed(Account account, final Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the flag on the UI thread lets the next send tap go through.
                        mSending = false;
                        Toast.makeText(MessageCompose.this, getString(R.string.mx_mail_send_failed, e.getMessage()),
                                Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }

    /**
     * Keeps the addresses written to as the current user's recent mail contacts, which the
     * recipient field suggests first.
     */
    private void rememberRecipients(Address[] addresses) {
        UserAccount user = MXCacheManager.getInstance().getCurrentUser();
        // Without a current user or a current identity, nothing is stored.
        if (user == null || user.getCurrentIdentity() == null) {
            return;
        }
        for (Address address : addresses) {
            MailContact contact = new MailContact();
            contact.setName(TextUtils.isEmpty(address.getPersonal()) ? address.getAddress() : address.getPersonal());
            contact.setEmail(address.getAddress());
            // The time of sending, in milliseconds as a string, is stored as the contact's update
            // time.
            contact.setUpdate_at(String.valueOf(System.currentTimeMillis()));
            contact.setCurrent_user_id(user.getCurrentIdentity().getId());
            DBStoreHelper.getInstance(this).updateMailContact(contact);
        }
    }

    private MimeMessage createMessage(Address[] to, Address[] cc) throws javax.mail.MessagingException, IOException {
        MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
        // The sender is the account's address, with the account's name as display name encoded in
        // UTF-8.
        message.setFrom(new InternetAddress(mAccount.getEmail(), mAccount.getName(), "UTF-8"));
        message.setRecipients(javax.mail.Message.RecipientType.TO, internetAddresses(to));
        message.setRecipients(javax.mail.Message.RecipientType.CC, internetAddresses(cc));
        message.setSubject(mSubjectView.getText().toString(), "UTF-8");
        message.setSentDate(new Date());
        String text = mMessageContentView.getText().toString();
        // Without attachments the body is a single UTF-8 text part. Otherwise a multipart message
        // carries the text first and then each file in mAttachments order.
        if (mAttachments.isEmpty()) {
            message.setText(text, "UTF-8");
            return message;
        }
        MimeMultipart multipart = new MimeMultipart();
        MimeBodyPart textPart = new MimeBodyPart();
        textPart.setText(text, "UTF-8");
        multipart.addBodyPart(textPart);
        ContentResolver resolver = getContentResolver();
        for (Attachment attachment : mAttachments) {
            // Each file is read fully into memory. A provider that returns no stream aborts the
            // whole message with an IOException naming the file, which send shows as a toast.
            InputStream in = resolver.openInputStream(attachment.uri);
            if (in == null) {
                throw new IOException("Unable to read " + attachment.name);
            }
            byte[] content;
            try {
                content = IOUtils.toByteArray(in);
            } finally {
                in.close();
            }
            MimeBodyPart part = new MimeBodyPart();
            // An empty or missing content type falls back to the default attachment type.
            part.setDataHandler(new DataHandler(new ByteArrayDataSource(content,
                    TextUtils.isEmpty(attachment.contentType) ? MimeUtility.DEFAULT_ATTACHMENT_MIME_TYPE : attachment.contentType)));
            // encodeText applies RFC 2047 encoding so names outside ASCII survive in the header;
            // plain ASCII names are kept as they are.
            part.setFileName(javax.mail.internet.MimeUtility.encodeText(attachment.name, "UTF-8", null));
            part.setDisposition(javax.mail.Part.ATTACHMENT);
            multipart.addBodyPart(part);
        }
        message.setContent(multipart);
        return message;
    }

    /**
     * Converts element by element, keeping order and length, so an empty field gives an empty
     * array.
     */
    private static InternetAddress[] internetAddresses(Address[] addresses) throws UnsupportedEncodingException {
        InternetAddress[] result = new InternetAddress[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            result[i] = addresses[i].toInternetAddress();
        }
        return result;
    }
}
