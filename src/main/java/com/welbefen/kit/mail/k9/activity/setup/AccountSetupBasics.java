/*
 * Lets the user add a mail account, or change the password of an existing one, from an email
 * address and a password. onNext either rewrites the credentials of the account whose UUID came in
 * the intent (resetAccount) or asks MXMailService for a Provider for the address's domain. With a
 * provider, finishAutoSetup fills its URI templates into a new Account; without one, onManualSetup
 * passes guessed IMAP/SMTP settings to AccountSetupActivity. checkIncoimgAndOutgoing tests
 * incoming settings on a worker thread, and checkServerSettingsDone then chains to the outgoing
 * test before saving the account and finishing. Failures post dialogs through mHandler, and
 * keepAccount decides whether a failed account is kept, deleted or sent to manual settings.
 */
package com.welbefen.kit.mail.k9.activity.setup;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.MXCurrentUser;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.sp.MXSharePreferenceUtils;
import com.welbefen.kit.internal.common.util.StringUtils;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.mail.AppLoadingActivity;
import com.welbefen.kit.mail.MXMail;
import com.welbefen.kit.mail.MXMailService;
import com.welbefen.kit.mail.account.AccountSetupActivity;
import com.welbefen.kit.mail.k9.Account;
import com.welbefen.kit.mail.k9.EmailAddressValidator;
import com.welbefen.kit.mail.k9.Preferences;
import com.welbefen.kit.mail.k9.activity.K9Activity;
import com.welbefen.kit.mail.k9.controller.MessagingController;
import com.welbefen.kit.mail.k9.fragment.ConfirmationDialogFragment;
import com.welbefen.kit.mail.k9.helper.PreventQuickOnClickListener;
import com.welbefen.kit.mail.k9.helper.Utility;
import com.welbefen.kit.mail.k9.mail.AuthType;
import com.welbefen.kit.mail.k9.mail.AuthenticationFailedException;
import com.welbefen.kit.mail.k9.mail.CertificateValidationException;
import com.welbefen.kit.mail.k9.mail.ConnectionSecurity;
import com.welbefen.kit.mail.k9.mail.LoginExtraInfo;
import com.welbefen.kit.mail.k9.mail.ServerSettings;
import com.welbefen.kit.mail.k9.mail.Store;
import com.welbefen.kit.mail.k9.mail.Transport;
import com.welbefen.kit.mail.k9.mail.filter.Hex;
import com.welbefen.kit.mail.k9.view.ClientCertificateSpinner;
import com.welbefen.kit.mail.util.PreferenceUtils;
import com.welbefen.kit.ui.widget.MXDialog;
import com.welbefen.kit.ui.widget.skin.MXThemeSkinPreferenceUtil;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Text, checkbox and client-certificate callbacks all end in validateFields. The
 * confirmation-fragment callbacks handle the two setup error ids. onClick reacts only to the
 * manual_setup view id.
 */
public class AccountSetupBasics extends K9Activity implements View.OnClickListener, TextWatcher,
    CompoundButton.OnCheckedChangeListener, ClientCertificateSpinner.OnClientCertificateChangedListener,
    ConfirmationDialogFragment.ConfirmationDialogFragmentListener {

  /**
   * Intent extra / saved state key holding the UUID of the {@link Account} being edited.
   */
  private static final String EXTRA_ACCOUNT = "com.fsck.k9.AccountSetupBasics.account";

  /**
   * Id passed to showDialog once the provider has a note; onCreateDialog matches it to build the
   * note dialog.
   */
  private static final int DIALOG_NOTE = 1;

  /**
   * Address put into the email field by actionNewAccountClearTop; in onCreate it takes precedence
   * over the stored email of the account named by EXTRA_ACCOUNT.
   */
  private static final String EXTRA_ACCOUNT_EMAIL = "com.fsck.k9.AccountSetupBasics.account.email";

  /**
   * Saved-state keys for mProvider and mCheckedIncoming, written in onSaveInstanceState and read
   * back in onRestoreInstanceState.
   */
  private static final String STATE_KEY_PROVIDER =
      "com.fsck.k9.AccountSetupBasics.provider";
  private static final String STATE_KEY_CHECKED_INCOMING =
      "com.fsck.k9.AccountSetupBasics.checkedIncoming";

  public static final int ACTIVITY_REQUEST_CODE = 1;

  /**
   * Read in onCreate and shown as a long toast when non-empty; none of the three launchers in this
   * class put it.
   */
  private static final String EXTRA_TOAST_INFO =
      "com.fsck.k9.AccountSetupBasics.toast.info";

  /**
   * Starts setup with no account extra, so onCreate may prefill the current user's email and
   * onNext never takes the reset path.
   */
  public static void actionNewAccount(Context context) {
    Intent i = new Intent(context, AccountSetupBasics.class);
    context.startActivity(i);
  }

  /**
   * A null account is replaced by the default account, so the caller relies on a default existing
   * in that case. The passed UUID makes onNext rewrite that account's credentials instead of
   * creating a new one.
   */
  public static void actionNewAccount(Context context, Account account) {
    Intent i = new Intent(context, AccountSetupBasics.class);
    Preferences prefs = Preferences.getPreferences(context);
    if (account == null)
      account = prefs.getDefaultAccount();
    i.putExtra(EXTRA_ACCOUNT, account.getUuid());

    context.startActivity(i);
  }

  /**
   * FLAG_ACTIVITY_CLEAR_TOP removes the activities above an existing instance of this screen in
   * the task. The email extra prefills the address field in onCreate.
   */
  public static void actionNewAccountClearTop(Context context, Account account, String email) {
    Intent i = new Intent(context, AccountSetupBasics.class);
    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    Preferences prefs = Preferences.getPreferences(context);
    if (account == null)
      account = prefs.getDefaultAccount();
    i.putExtra(EXTRA_ACCOUNT, account.getUuid());
    i.putExtra(EXTRA_ACCOUNT_EMAIL, email);

    context.startActivity(i);
  }

  private EditText mEmailView;

  private EditText mPasswordView;

  private Button mInitButton;

  private ImageView mBtnSeePassword;

  /**
   * The login-name row appears only when the current user's login extra info lists the typed
   * domain. Any non-empty text in mEtEmailReal replaces the address as the username in every setup
   * path.
   */
  private RelativeLayout mRlEmailReal;

  private EditText mEtEmailReal;

  private View realDivider;

  /**
   * UUID from the intent. onNext reads it again, and checkServerSettingsDone compares it with
   * mAccount's UUID to set keepAccount.
   */
  private String accountUuid;

  private ActionBar mActionBar;

  /**
   * Toggled by the eye button; switchPassWordShow turns it into the icon state and the password
   * masking.
   */
  private boolean mPasswordShow = false;

  private EmailAddressValidator mEmailValidator = new EmailAddressValidator();

  /**
   * Account for which the auto-configuration was started.
   */
  private Account mAccount;

  /**
   * Server templates returned by findProviderForDomain; kept across recreation under
   * STATE_KEY_PROVIDER.
   */
  private Provider mProvider;

  /**
   * Created by showWaittingDialog in onNext. It is dismissed by the error dialogs, by the
   * duplicate-address check and by the delayed finish after success.
   */
  private Dialog waitingDialog;

  private ImageButton mBtnBack;

  private TextView mTvTitle;

  /**
   * Reset to false at the start of onNext and set after the first incoming success, so each
   * attempt starts the outgoing check only once.
   */
  private boolean mCheckedIncoming = false;

  /**
   * Created during construction on the main thread, so runnables posted from the check thread run
   * on the UI thread, where dialogs can be shown.
   */
  private Handler mHandler = new Handler();

  /**
   * When true, failure handlers neither delete mAccount nor open manual settings for it.
   * finishAutoSetup clears it, resetAccount and acceptCertificate set it, and the first incoming
   * success recomputes it.
   */
  private boolean keepAccount;

  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.mx_mail_account_setup_basics);

    resetHeaderLayout();

    final View accountUnderLine = findViewById(R.id.account_under_line);
    final View passwordUnderLine = findViewById(R.id.password_under_line);
    mEmailView = (EditText) findViewById(R.id.account_email);
    // The underline takes the skin's theme color while the field has focus and the plain line
    // color otherwise; the password field repeats this.
    mEmailView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        accountUnderLine.setBackgroundColor(hasFocus ? MXThemeSkinPreferenceUtil
            .getThemeColor(AccountSetupBasics.this) : ContextCompat.getColor(AccountSetupBasics.this,
                R.color.mx_mail_line_color));
      }
    });

    mPasswordView = (EditText) findViewById(R.id.account_password);
    mPasswordView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        passwordUnderLine
            .setBackgroundColor(hasFocus ? MXThemeSkinPreferenceUtil
                .getThemeColor(AccountSetupBasics.this) : ContextCompat.getColor(AccountSetupBasics.this,
                    R.color.mx_mail_line_color));
      }
    });
    mBtnSeePassword = (ImageView) findViewById(R.id.mx_mail_loginpassword_see);
    mRlEmailReal = (RelativeLayout) findViewById(R.id.rl_account_email_real);
    mEtEmailReal = (EditText) findViewById(R.id.account_email_real);
    realDivider = findViewById(R.id.view_mail_account_email_real_divider);
    // Applies the masked state before any toggle, because mPasswordShow starts false.
    switchPassWordShow();
    mBtnSeePassword.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        mPasswordShow = !mPasswordShow;
        switchPassWordShow();
      }
    });
    mInitButton = (Button) findViewById(R.id.init_btn);
    // The init button only calls onNext; validateFields decides whether it is enabled.
    mInitButton.setOnClickListener(new PreventQuickOnClickListener() {

        @Override
        public void onPreventQuickClick(View v) {
          onNext();
        }
        
    });

    /*
     * Since this Activity never expects a result, it is safe to
     * read parameters like "mAccount" from the intent.
     */
    String name = null;
    try {
      Intent i = getIntent();
      // An email extra wins. Otherwise the account named by the UUID supplies its stored email.
      // With neither, the login-name field is cleared. Any exception is only logged, so the screen
      // still opens.
      accountUuid = i.getStringExtra(EXTRA_ACCOUNT);
      name = i.getStringExtra(EXTRA_ACCOUNT_EMAIL);
      if (!TextUtils.isEmpty(name)) {
        mEmailView.setText(name);
      } else if (!TextUtils.isEmpty(accountUuid)) {
        Preferences prefs = Preferences.getPreferences(this);
        mAccount = prefs.getAccount(accountUuid);
        if (mAccount != null) {
          mEmailView.setText(mAccount.getEmail());
        }
      } else {
        MXLog.log("mxmail", "[AccountSetupBasic][onCreate] clear real name");
        mEtEmailReal.setText("");
      }
    } catch (Exception e) {
      MXLog.e("mx_app_warning", e);
    }
    // When no email came in the intent and no account is configured yet, the current user's email
    // is prefilled and focus moves to the password. The null call hides the login-name row, and
    // the call after this block evaluates it again for the final field text.
    if (TextUtils.isEmpty(name)) {
      Preferences prefs = Preferences.getPreferences(this);
      Account[] accounts = prefs.getAccounts();
      if (accounts.length < 1) {
        UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
        if (currentUser != null && !TextUtils.isEmpty(currentUser.getEmail())) {
          mEmailView.setText(currentUser.getEmail());
          MXLog.log("mxmail", "[AccountSetupBasics] no extra email exist!");
          updateEmailRealView(null);
          mPasswordView.requestFocus();
        }
      }
    }
    updateEmailRealView(mEmailView.getText().toString());

    String toastInfo = getIntent().getStringExtra(EXTRA_TOAST_INFO);
    if (!TextUtils.isEmpty(toastInfo)) {
      WBSysUtils.toast(this, toastInfo, Toast.LENGTH_LONG);
    }
    initializeActionBar();

  }

  private void updateEmailRealView(String email) {
    UserAccount currentUser = MXCacheManager.getInstance().getCurrentUser();
    if (currentUser == null) {
      return;
    }
    if (TextUtils.isEmpty(email)) {
      mRlEmailReal.setVisibility(View.GONE);
      mEtEmailReal.setVisibility(View.GONE);
      realDivider.setVisibility(View.GONE);
      return;
    }
    String[] login_email = splitEmail(email);
    HashMap<String, LoginExtraInfo> loginExtraInfoHashMap = MXMail.getLoginExtraInfoHashMap();
    if (loginExtraInfoHashMap != null) {
      LoginExtraInfo info = loginExtraInfoHashMap.get(String.valueOf(currentUser.getAccount_id()));
      String username = info.getmStrMailUserName();
      java.util.List<String> domains = info.getmStrMailDomains();
      MXLog.log("mxmail", "[AccountSetupBasics] get login extra username is {} and domain  is {} ",
          username, StringUtils.listToString(domains));
      if (domains != null && domains.contains(login_email[1])) {
        mRlEmailReal.setVisibility(View.VISIBLE);
        mEtEmailReal.setVisibility(View.VISIBLE);
        realDivider.setVisibility(View.VISIBLE);
        mEtEmailReal.setText(username);
      } else {
        mRlEmailReal.setVisibility(View.GONE);
        mEtEmailReal.setVisibility(View.GONE);
        realDivider.setVisibility(View.GONE);
      }
    }
  }

  /**
   * The icon's selected state mirrors mPasswordShow. HideReturnsTransformationMethod shows the
   * password as plain text and PasswordTransformationMethod masks it.
   */
  private void switchPassWordShow() {
    if (mPasswordShow) {
      mBtnSeePassword.setSelected(true);
      mPasswordView.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
    } else {
      mBtnSeePassword.setSelected(false);
      mPasswordView.setTransformationMethod(PasswordTransformationMethod.getInstance());
    }
  }

  /**
   * The header inside the layout is the one that is visible, so its back button, not the action
   * bar, is what finishes the screen.
   */
  private void resetHeaderLayout() {
    mBtnBack = (ImageButton) findViewById(R.id.btn_mx_mail_message_setup_basics_back);
    mTvTitle = (TextView) findViewById(R.id.tv_mx_message_setup_basics_title);
    mBtnBack.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        finish();
      }
    });
    mTvTitle.setText(getString(R.string.mx_mail_option_add_mail_account));
  }

  /**
   * Configures the action bar's custom title and then hides it. It runs again on configuration
   * changes so the bar stays hidden and titled.
   */
  private void initializeActionBar() {
    mActionBar = getActionBar();
    mActionBar.setDisplayShowCustomEnabled(true);
    mActionBar.setIcon(R.drawable.mx_btn_back);
    mActionBar.setCustomView(R.layout.mx_mail_actionbar_custom);
    mActionBar.setDisplayHomeAsUpEnabled(false);
    mActionBar.setHomeButtonEnabled(true);
    mActionBar.hide();
    TextView titleText =
        (TextView) mActionBar.getCustomView().findViewById(R.id.actionbar_title_first);
    titleText.setText(getString(R.string.mx_mail_option_add_mail_account));
    initActionBar();
  }

  /**
   * Each edit of the email refreshes the login-name row. The password field uses this activity's
   * own TextWatcher, whose afterTextChanged re-runs validateFields.
   */
  private void initializeViewListeners() {
    mEmailView.addTextChangedListener(new TextWatcher() {

      public void onTextChanged(CharSequence s, int start, int before, int count) {
        updateEmailRealView(s.toString());

      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      public void afterTextChanged(Editable s) {

      }
    });
    mPasswordView.addTextChangedListener(this);
  }

  /**
   * The account UUID and provider are written only when set. The checked-incoming flag is always
   * written.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (mAccount != null) {
      outState.putString(EXTRA_ACCOUNT, mAccount.getUuid());
    }
    if (mProvider != null) {
      outState.putSerializable(STATE_KEY_PROVIDER, mProvider);
    }
    outState.putBoolean(STATE_KEY_CHECKED_INCOMING, mCheckedIncoming);
  }

  /**
   * The account is loaded again from Preferences by UUID rather than restored as an object;
   * getBoolean gives false if the key is absent.
   */
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
    if (savedInstanceState.containsKey(EXTRA_ACCOUNT)) {
      String accountUuid = savedInstanceState.getString(EXTRA_ACCOUNT);
      Preferences prefs = Preferences.getPreferences(this);
      mAccount = prefs.getAccount(accountUuid);
    }
    if (savedInstanceState.containsKey(STATE_KEY_PROVIDER)) {
      mProvider = (Provider) savedInstanceState.getSerializable(STATE_KEY_PROVIDER);
    }
    mCheckedIncoming = savedInstanceState.getBoolean(STATE_KEY_CHECKED_INCOMING);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);

    /*
     * We didn't wait until {@link #onCreate(Bundle)} because we need to know
     * if we should populate the
     * fields with values from {@link #mAccount} which isn't loaded until
     * {@link #onRestoreInstanceState(Bundle)}.
     */
    initializeViewListeners();
    // Sets the init button's enabled state once for any prefilled text, before the user types
    // anything.
    validateFields();
  }

  public void afterTextChanged(Editable s) {
    validateFields();
  }

  public void beforeTextChanged(CharSequence s, int start, int before, int count) {}

  public void onTextChanged(CharSequence s, int start, int before, int count) {}

  public void onClientCertificateChanged(String alias) {
    validateFields();
  }

  public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    validateFields();
  }

  /**
   * The button is enabled only when both fields pass Utility.requiredFieldValid and the email
   * passes the validator's address-only check.
   */
  private void validateFields() {
    String email = mEmailView.getText().toString();
    boolean valid = Utility.requiredFieldValid(mEmailView)
        && Utility.requiredFieldValid(mPasswordView)
        && mEmailValidator.isValidAddressOnly(email);
    mInitButton.setEnabled(valid);
  }

  /**
   * Returns the default account's name, or "" when there is no default account, its name is null
   * or the lookup throws, so callers never get null.
   */
  private String getOwnerName() {
    String name = null;
    try {
      name = getDefaultAccountName();
    } catch (Exception e) {
      MXLog.e("MXMail", "Could not get default account name", e);
    }

    if (name == null) {
      name =
          "";
    }

    return name;
  }

  private String getDefaultAccountName() {
    String name = null;
    Preferences prefs = Preferences.getPreferences(this);
    Account account = prefs.getDefaultAccount();
    if (account != null) {
      name = account.getName();
    }
    return name;
  }

  /**
   * Only DIALOG_NOTE with a non-null provider note yields a dialog; every other case returns null.
   * Its OK button continues with finishAutoSetup and Cancel only closes it. Activity.showDialog
   * keeps the dialog it created and reuses it on later calls.
   */
  @Override
  public Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_NOTE:
        if (mProvider != null && mProvider.note != null) {
          return new AlertDialog.Builder(this)
              .setMessage(mProvider.note)
                  .setPositiveButton(
                      getString(R.string.mx_mail_okay_action),
                    new DialogInterface.OnClickListener() {

                      @Override
                      public void onClick(DialogInterface dialog, int which) {
                        finishAutoSetup();
                      }
                    }).setNegativeButton(getString(R.string.mx_mail_cancel_action), null).create();
        }
        break;
    }
    return null;
  }

  private void finishAutoSetup() {
    String email = mEmailView.getText().toString();
    String password = mPasswordView.getText().toString();
    String[] login_email = splitEmail(email);
    String userName = null;
    if (!TextUtils.isEmpty(mEtEmailReal.getText().toString())) {
      userName = mEtEmailReal.getText().toString();
    } else {
      userName = email;
    }

    MXLog.log("mxmail",
        "[AccountSetupBasic][finishAutoSetup] email is {} and username is {} ", email, userName);
    // The part after the first "@"; it is empty when the address has none.
    String domain = login_email[1];

    try {
      userName = URLEncoder.encode(userName, "UTF-8");
      password = URLEncoder.encode(password, "UTF-8");

      // The template tokens are replaced in the order $email, $user, $domain. The "\\$" in each
      // pattern matches a literal dollar sign in the regex.
      String incomingUsername = mProvider.incomingUsernameTemplate;
      incomingUsername =
          incomingUsername.replaceAll("\\$email", email).replaceAll("\\$user", userName)
              .replaceAll("\\$domain", domain);
      URI incomingUri = mProvider.incomingUriTemplate;
      // Only scheme, host and port of the template are kept; user info is replaced by
      // "username:password", and path, query and fragment are dropped.
      incomingUri =
          new URI(incomingUri.getScheme(), incomingUsername + ":" + password, incomingUri.getHost(),
              incomingUri.getPort(), null, null, null);

      // the URI carries the credentials, so only scheme, host and port are logged
      MXLog.log("mxmail", "[AccountSetupBasics][finishAutoSetup] incomingUri: "
          + incomingUri.getScheme() + "://" + incomingUri.getHost() + ":" + incomingUri.getPort());

      String outgoingUsername = mProvider.outgoingUsernameTemplate;

      URI outgoingUri = mProvider.outgoingUriTemplate;
      // A null outgoing username template gives an outgoing URI with no user info at all.
      if (outgoingUsername != null) {
        outgoingUsername =
            outgoingUsername.replaceAll("\\$email", email).replaceAll("\\$user", userName)
                .replaceAll("\\$domain", domain);
        outgoingUri =
            new URI(outgoingUri.getScheme(), outgoingUsername + ":" + password, outgoingUri.getHost(),
                outgoingUri.getPort(), null, null, null);
      } else {
        outgoingUri =
            new URI(outgoingUri.getScheme(), null, outgoingUri.getHost(), outgoingUri.getPort(),
                null, null, null);
      }
      MXLog.log("mxmail", "[AccountSetupBasics][finishAutoSetup] outgoingUri: "
          + outgoingUri.getScheme() + "://" + outgoingUri.getHost() + ":" + outgoingUri.getPort());

      // Any account left from an earlier attempt is deleted, so each attempt saves into a freshly
      // created record. After this step mAccount is null in every case.
      if (mAccount != null) {
        Preferences preferences = Preferences.getPreferences(this);
        preferences.deleteAccount(mAccount);
        mAccount = null;
      }
      if (mAccount == null) {
        mAccount = Preferences.getPreferences(this).newAccount();
      }

      mAccount.setName(getOwnerName());
      mAccount.setEmail(email);
      mAccount.setStoreUri(incomingUri.toString());
      mAccount.setTransportUri(outgoingUri.toString());
      mAccount.setDraftsFolderName(getString(R.string.mx_mail_special_mailbox_name_drafts));
      mAccount.setTrashFolderName(getString(R.string.mx_mail_special_mailbox_name_trash));
      mAccount.setDeleteFolderName(getString(R.string.mx_mail_special_mailbox_name_trash));
      mAccount.setArchiveFolderName(getString(R.string.mx_mail_special_mailbox_name_archive));
      // Yahoo! has a special folder for Spam, called "Bulk Mail".
      if (incomingUri.getHost().toLowerCase(Locale.US).endsWith(".yahoo.com")) {
        mAccount.setSpamFolderName("Bulk Mail");
      } else {
        mAccount.setSpamFolderName(getString(R.string.mx_mail_special_mailbox_name_spam));
      }
      mAccount.setSentFolderName(getString(R.string.mx_mail_special_mailbox_name_sent));
      // IMAP URIs get DELETE_POLICY_ON_DELETE and POP3 URIs get DELETE_POLICY_NEVER. Any other
      // scheme keeps the policy the new account was created with.
      if (incomingUri.toString().startsWith("imap")) {
        mAccount.setDeletePolicy(Account.DELETE_POLICY_ON_DELETE);
      } else if (incomingUri.toString().startsWith("pop3")) {
        mAccount.setDeletePolicy(Account.DELETE_POLICY_NEVER);
      }
      // A new account counts as disposable, so a failed check deletes it or sends it to manual
      // settings.
      keepAccount = false;
      checkIncoimgAndOutgoing(AccountSetupCheckSettings.CheckDirection.INCOMING);
    } catch (UnsupportedEncodingException enc) {
      // This really shouldn't happen since the encoding is hardcoded to UTF-8
      MXLog.e("MXMail", "Couldn't urlencode username or password.", enc);
      // An encoding failure deletes the new account and leaves the user on this screen.
      Preferences.getPreferences(this).deleteAccount(mAccount);
    } catch (URISyntaxException use) {
      /*
       * If there is some problem with the URI we give up and go on to
       * manual setup.
       * Bring up the manual setup activity with as much prefilled
       * information as we've
       * managed to collect above.
       */
      Preferences.getPreferences(this).deleteAccount(mAccount);
      // After the deletion, onManualSetup no longer finds this UUID in Preferences and creates
      // another account for the manual settings.
      onManualSetup();
      return;
    }

  }

  /**
   * Runs the check for one direction on a new background-priority thread. Incoming checks the
   * store settings, turns background operations on, lists folders and synchronizes the inbox.
   * Outgoing opens and closes the transport. On success checkServerSettingsDone runs on this same
   * worker thread, which starts another thread for the outgoing step.
   */
  private void checkIncoimgAndOutgoing(final AccountSetupCheckSettings.CheckDirection direction) {
    new Thread() {
      @Override
      public void run() {
        MXLog.i("MXMail", "[AccountSetupCheckSettings][onCreate][run]" + "mDirection");
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        try {
          // Earlier certificate-error notifications for this account and direction are cleared
          // before the new attempt.
          MessagingController.getInstance(getApplication()).clearCertificateErrorNotifications(
              AccountSetupBasics.this, mAccount, direction);
          if (direction == AccountSetupCheckSettings.CheckDirection.INCOMING) {
            mAccount.getRemoteStore().checkSettings();
            MXMail.setBackgroundOps(MXMail.BACKGROUND_OPS.ALWAYS);
            MessagingController.getInstance(getApplication()).listFoldersSynchronous(mAccount, true,
                null);
            MessagingController.getInstance(getApplication()).synchronizeMailbox(
                mAccount, mAccount.getInboxFolderName(), null, null);
          }

          if (direction == AccountSetupCheckSettings.CheckDirection.OUTGOING) {
            MXLog.i("MXMail", "[AccountSetupCheckSettings][onCreate][run]"
                + "mDirection is OUTGOING");
            Transport transport = Transport.getInstance(mAccount);
            // The transport is closed before it is opened, so open always starts from a closed
            // state.
            transport.close();
            transport.open();
            transport.close();
          }
          MXLog.i("MXMail", "[AccountSetupCheckSettings][onCreate][run]" + "setResult");
          checkServerSettingsDone(direction);
        } catch (AuthenticationFailedException afe) {
          MXLog.e("MXMail", "Error while testing settings", afe);
          MXLog.log("mxmail",
              "[AccountSetupBasics] AuthenticationFailedException"
                  + afe);

          // Authentication failures are reported to MXMail with the account description. The
          // dialog that follows deletes the account on OK unless keepAccount is set.
          MXMail.authFailed(AccountSetupBasics.this, afe.getMessage(), mAccount.getDescription());
          showOAuthErrorDialog(R.string.mx_mail_account_setup_failed_dlg_auth_message_fmt,
              "");
        } catch (CertificateValidationException cve) {
          handleCertificateValidationException(cve, direction);
        } catch (Throwable t) {
          MXLog.e("MXMail", "Error while testing settings", t);

          showErrorDialog(R.string.mx_mail_account_setup_failed_dlg_server_message_fmt,
              t.getMessage() == null ? "" : t.getMessage());
        }
      }
    }.start();
  }

  /**
   * Called from the worker thread, so the dialog is built on the UI thread through mHandler. args
   * are formatted into msgResId. The manual-setup button opens incoming settings for mAccount
   * unless keepAccount is set, and then always finishes this screen.
   */
  private void showErrorDialog(final int msgResId, final Object... args) {
    mHandler.post(new Runnable() {
      public void run() {
        if (!isFinishing() && waitingDialog != null) {
          waitingDialog.dismiss();
        }
        MXDialog.Builder builder = new MXDialog.Builder(AccountSetupBasics.this);
        builder.setTitle(getString(R.string.mx_mail_account_setup_failed_dlg_title));
        String errorMessage = getString(msgResId, args);
        builder.setMessage(errorMessage);
        builder.setNegativeButton(
            getString(R.string.mx_mail_account_setup_basics_manual_setup_action),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              if (!keepAccount) {
                AccountSetupActivity.actionIncomingSettings(AccountSetupBasics.this, mAccount, true);
              }

              dialog.dismiss();
              finish();
            }
          });

        Dialog dialog = builder.create();
        dialog.show();
      }
    });
  }

  /**
   * Unlike showErrorDialog, OK keeps this screen open so the user can retry. The account is
   * deleted unless keepAccount is set.
   */
  private void showOAuthErrorDialog(final int msgResId, final Object... args) {
    mHandler.post(new Runnable() {
      public void run() {
        if (!isFinishing() && waitingDialog != null) {
          waitingDialog.dismiss();
        }
        MXDialog.Builder builder = new MXDialog.Builder(AccountSetupBasics.this);
        builder.setTitle(getString(R.string.mx_mail_account_setup_failed_dlg_title));
        String errorMessage = getString(msgResId, args);
        builder.setMessage(errorMessage);
        builder.setNegativeButton(getString(R.string.mx_ok),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              String accountName = mAccount.getEmail();
              if (!keepAccount) {
                Preferences.getPreferences(AccountSetupBasics.this).deleteAccount(mAccount);
              }
              dialog.dismiss();
            }
          });

        Dialog dialog = builder.create();
        dialog.show();
      }
    });
  }

  /**
   * Cancelable by the user. Each call replaces the stored reference, and the later dismiss paths
   * act on the latest dialog.
   */
  private void showWaittingDialog() {
    MXDialog.Builder builder = new MXDialog.Builder(this);
    builder.setTitle(getString(R.string.mx_warning_dialog_title));
    View view = View.inflate(this, R.layout.mx_mail_action_dialog_loading, null);
    builder.setView(view);
    waitingDialog = builder.create();
    waitingDialog.setCancelable(true);
    waitingDialog.show();
  }

  /**
   * Dismisses the waiting dialog and adds a non-cancelable ConfirmationDialogFragment for one of
   * the two setup-error ids; any other id throws. commitAllowingStateLoss lets the fragment be
   * added even after state has been saved. The buttons come back through doPositiveClick and
   * doNegativeClick.
   */
  private void showDialogFragment(int dialogId, String customMessage) {
    MXLog.log("mxmail", "[AccountSetupBasics] show dialog fragment");
    if (!this.isFinishing()) {
      if (waitingDialog != null) {
        waitingDialog.dismiss();
      }
    }
    DialogFragment fragment;
    if (dialogId == R.id.mx_dialog_account_setup_error) {
      MXLog.log("mxmail", "[AccountSetupBasics] set up error");
      final String title = getString(R.string.mx_mail_account_setup_failed_dlg_title);
      final String message = customMessage;
      final String okAction = getString(R.string.mx_mail_account_setup_basics_manual_setup_action);

      fragment = ConfirmationDialogFragment.newInstance(dialogId, title, message, okAction);
    } else if (dialogId == R.id.mx_dialog_account_setup_oauth_error) {
      MXLog.log("mxmail", "[AccountSetupBasics] set up oauth error");
      final String title = getString(R.string.mx_mail_account_setup_failed_dlg_title);
      final String message = customMessage;
      final String okAction = getString(R.string.mx_ok);

      fragment = ConfirmationDialogFragment.newInstance(dialogId, title, message, okAction);
    } else {
      throw new RuntimeException("Called showDialog(int) with unknown dialog id.");
    }

    FragmentTransaction ft = getFragmentManager().beginTransaction();
    ft.add(fragment, getDialogTag(dialogId));
    ft.commitAllowingStateLoss();
    fragment.setCancelable(false);
  }

  /**
   * With a certificate chain the user is offered the certificate; without one it is reported as a
   * plain server error.
   */
  private void handleCertificateValidationException(
      CertificateValidationException cve,
      AccountSetupCheckSettings.CheckDirection direction) {
    MXLog.e("MXMail", "Error while testing settings", cve);
    X509Certificate[] chain = cve.getCertChain();
    if (chain != null) {
      acceptKeyDialog(R.string.mx_mail_account_setup_failed_dlg_certificate_message_fmt, cve,
          direction);
    } else {
      showErrorDialog(R.string.mx_mail_account_setup_failed_dlg_server_message_fmt,
          (cve.getMessage() == null ? "" : cve.getMessage()));
    }
  }

  /**
   * Shows the chain so the user can accept the first certificate. The message is the cause's
   * cause's message if that exists, then the cause's message, then the exception's own; "Unknown
   * Error" stays only when ex is null. Each certificate gets subject, matching alternative names,
   * issuer and SHA-1 fingerprint.
   */
  private void acceptKeyDialog(final int msgResId, final CertificateValidationException ex,
      final AccountSetupCheckSettings.CheckDirection direction) {
    mHandler.post(new Runnable() {
      public void run() {
        String exMessage = "Unknown Error";
        if (ex != null) {
          Throwable cause = ex.getCause();
          if (cause != null) {
            Throwable cause2 = cause.getCause();
            if (cause2 != null) {
              exMessage = cause2.getMessage();
            } else {
              exMessage = cause.getMessage();
            }
          } else {
            exMessage = ex.getMessage();
          }
        }
        if (!isFinishing() && waitingDialog != null) {
          waitingDialog.dismiss();
        }
        StringBuilder chainInfo = new StringBuilder(100);
        MessageDigest sha1 = null;
        try {
          // If SHA-1 is not available, sha1 stays null and fingerprints are left out instead of
          // failing the dialog.
          sha1 = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
          MXLog.e("MXMail", "Error while initializing MessageDigest", e);
        }

        final X509Certificate[] chain = ex.getCertChain();
        // We already know chain != null (tested before calling this method)
        for (int i = 0; i < chain.length; i++) {
          // display certificate chain information
          // TOOD: localize this strings
          chainInfo.append("Certificate chain[").append(i).append("]:\n");
          chainInfo.append("Subject: ").append(chain[i].getSubjectDN().toString()).append("\n");

          // display SubjectAltNames too
          // (the user may be mislead into mistrusting a certificate
          // by a subjectDN not matching the server even though a
          // SubjectAltName matches)
          try {
            Collection<List<?>> subjectAlternativeNames = chain[i].getSubjectAlternativeNames();
            if (subjectAlternativeNames != null) {
              // The list of SubjectAltNames may be very long
              // TODO: localize this string
              StringBuilder altNamesText = new StringBuilder();
              // The count covers every alternative name; only the names matching the store or
              // transport host are listed after it.
              altNamesText.append("Subject has ").append(subjectAlternativeNames.size())
                  .append(" alternative names\n");

              // we need these for (important) comparisons
              // inside the loop
              String storeHost = Uri.parse(mAccount.getStoreUri()).getHost();
              String transportHost = Uri.parse(mAccount.getTransportUri()).getHost();

              // display the string-typed SubjectAltNames that match
              // the store or transport server address
              for (List<?> subjectAlternativeName : subjectAlternativeNames) {
                String altName = null;
                Integer altNameType =
                    (Integer) subjectAlternativeName.get(0);
                switch (altNameType) {
                  // on RFC822Name, DNSName, UniformResourceIdentifier
                  // and IPAddress
                  case 1:
                  case 2:
                  case 6:
                  case 7: // all of which are Strings per X509Certificate docs
                    altName = (String) subjectAlternativeName.get(1);
                    break;
                  case 0: // unsupported OtherName
                    MXLog.w("MXMail", "SubjectAltName of type OtherName not supported.");
                    continue;
                  case 3:
                    MXLog.w("MXMail", "unsupported SubjectAltName of type x400Address");
                    continue;
                  case 4:
                    MXLog.w("MXMail", "unsupported SubjectAltName of type directoryName");
                    continue;
                  case 5:
                    MXLog.w("MXMail", "unsupported SubjectAltName of type ediPartyName");
                    continue;
                  default:
                    MXLog.w("MXMail", "unsupported SubjectAltName of unknown type");
                    continue;
                }
                // exact matches
                if (altName.equalsIgnoreCase(storeHost) || altName.equalsIgnoreCase(transportHost)) {
                  // TODO: localize this string
                  altNamesText.append("Subject(alt): ").append(altName).append(",...\n");
                }
                // wildcard matches
                else if (altName.startsWith("*.")) {

                  // The "*." prefix is stripped and the remainder is compared as a suffix. For
                  // example, "*.mail.example.net" lists for store host "imap.mail.example.net".
                  if (storeHost.endsWith(altName.substring(2))
                      || transportHost.endsWith(altName.substring(2))) {
                    // TODO: localize this string
                    altNamesText.append("Subject(alt): ").append(altName).append(",...\n");
                  }
                }
              }
              chainInfo.append(altNamesText);
            }
          } catch (Exception e1) {
            // don't fail just because of subjectAltNames
            MXLog.e("MXMail", "cannot display SubjectAltNames in dialog", e1);
          }

          chainInfo.append("Issuer: ").append(chain[i].getIssuerDN().toString()).append("\n");
          if (sha1 != null) {
            // The digest covers the certificate's DER encoding and is printed as hex; an encoding
            // failure skips only that line.
            sha1.reset();
            try {
              char[] sha1Sum = Hex.encodeHex(sha1.digest(chain[i].getEncoded()));
              chainInfo.append("Fingerprint (SHA-1): ").append(new String(sha1Sum))
                  .append("\n");
            } catch (CertificateEncodingException e) {
              MXLog.e("MXMail", "Error while encoding certificate", e);
            }
          }
        }


        MXDialog.Builder builder = new MXDialog.Builder(AccountSetupBasics.this);
        builder.setTitle(getString(R.string.mx_mail_account_setup_failed_dlg_invalid_certificate_title));
        builder.setMessage(getString(msgResId, exMessage) + " " + chainInfo.toString());

        // Accepting trusts chain[0], the first certificate, for the same direction that failed.
        builder.setPositiveButton(R.string.mx_mail_account_setup_failed_dlg_invalid_certificate_accept,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              acceptCertificate(chain[0], direction);
            }
          });
        // Declining opens manual incoming settings unless keepAccount is set, then always finishes
        // this screen.
        builder.setNegativeButton(R.string.mx_mail_account_setup_basics_manual_setup_action,
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              if (!keepAccount) {
                AccountSetupActivity.actionIncomingSettings(AccountSetupBasics.this, mAccount, true);
              }
              finish();
            }
          });

        Dialog dialog = builder.create();
        dialog.show();
      }
    });
  }

  /**
   * Stores the certificate for the direction, marks the account as a certificate account, sets
   * keepAccount and re-runs the same direction's check. The certificate flag lets onNext's
   * duplicate-address check pass on a later retry. After a CertificateException the error dialog
   * is posted and the check still runs again.
   */
  private void acceptCertificate(X509Certificate certificate,
      AccountSetupCheckSettings.CheckDirection direction) {
    try {
      mAccount.addCertificate(direction, certificate);
      mAccount.setBelongToCertificateAccount(true);
    } catch (CertificateException e) {
      showErrorDialog(R.string.mx_mail_account_setup_failed_dlg_certificate_message_fmt,
          (e.getMessage() == null ? "" : e.getMessage()));
    }
    keepAccount = true;
    checkIncoimgAndOutgoing(direction);

  }

  // DialogFragmentListener methods
  public void doPositiveClick(int dialogId) {
    if (dialogId == R.id.mx_dialog_account_setup_error) {
    } else if (dialogId == R.id.mx_dialog_account_setup_oauth_error) {
      return;
    }
  }

  /**
   * The setup error opens manual incoming settings unless keepAccount is set and then finishes;
   * the OAuth error deletes the account unless keepAccount is set and stays on screen.
   */
  public void doNegativeClick(int dialogId) {
    if (dialogId == R.id.mx_dialog_account_setup_error) {
      if (!keepAccount) {
        AccountSetupActivity.actionIncomingSettings(this, mAccount, true);
      }
      finish();
    } else if (dialogId == R.id.mx_dialog_account_setup_oauth_error) {
      String accountName = mAccount.getEmail();
      if (!keepAccount) {
        Preferences.getPreferences(this).deleteAccount(mAccount);
      }
    }
  }

  public void dialogCancelled(int dialogId) {}

  /**
   * @return Never {@code null}.
   */
  private String getDialogTag(int dialogId) {
    // For example, id 42 gives "dialog-42"; Locale.US keeps the digits ASCII.
    return String.format(Locale.US, "dialog-%d", dialogId);
  }

  /**
   * Rewrites the credentials of an existing account and re-checks it. The auth-failed reset uses
   * the address as typed, before trimming. A non-empty login name replaces the address as the
   * username. Both URIs are decoded, given the new username and password, and encoded again.
   * keepAccount is set so failures never delete this account. Any exception is only logged.
   */
  private void resetAccount() {
    try {
      String email = mEmailView.getText().toString();
      PreferenceUtils.resetAuthFailedAccount(AccountSetupBasics.this, email);
      String password = mPasswordView.getText().toString();
      if (!email.isEmpty()) {
        email = email.trim();
      }
      if (!password.isEmpty()) {
        password = password.trim();
      }
      if (!TextUtils.isEmpty(mEtEmailReal.getText().toString())) {
        email = mEtEmailReal.getText().toString();
      }
      ServerSettings settings =
          Store.decodeStoreUri(mAccount.getStoreUri())
          .newUsernameAndPassword(email, password);
      String newStoreUri = Store.createStoreUri(settings);
      mAccount.setStoreUri(newStoreUri);
      ServerSettings transport =
          Transport.decodeTransportUri(mAccount.getTransportUri())
          .newUsernameAndPassword(email, password);
      String newTransportUri = Transport.createTransportUri(transport);
      mAccount.setTransportUri(newTransportUri);
      keepAccount = true;
      checkIncoimgAndOutgoing(AccountSetupCheckSettings.CheckDirection.INCOMING);
    } catch (Exception e) {
      MXLog.e("mx_app_warning", e);
    }
  }

  /**
   * Entry point of the init button. Reset path: the intent names an existing account. Otherwise
   * the duplicate check may stop here, and then the provider lookup for the domain chooses
   * automatic or manual setup.
   */
  protected void onNext() {

    showWaittingDialog();
    mCheckedIncoming = false;
    // The UUID is read from the intent again, so a recreated screen also takes the reset path.
    accountUuid = getIntent().getStringExtra(EXTRA_ACCOUNT);
    Account existingAccount = Preferences.getPreferences(this).getAccount(accountUuid);
    if (!TextUtils.isEmpty(accountUuid) && existingAccount != null) {
      mAccount = existingAccount;
      MXLog.log("mxmail", "[AccountSetupBasics] reset account");
      resetAccount();
      return;
    }
    final String email = mEmailView.getText().toString();
    MXLog.log("mxmail", "[AccountSetupBasics] input email: " + email);
    final String password = mPasswordView.getText().toString();
    // True after a certificate has been accepted for the current account, which lets a retry past
    // the duplicate check.
    boolean belongToCertificate = false;
    if (mAccount != null) {
      belongToCertificate = mAccount.isBelongToCertificateAccount();
    }
    MXCurrentUser currentUser = MXAPI.getInstance(this).currentUser();
    String defaultEmail =
        currentUser != null ? currentUser.getEmail() : null;
    // Stops with a toast when the address is already configured, the account is not a certificate
    // account and isAutoLoginByDefaultEmail holds.
    if (checkEmailExist(email) && !belongToCertificate && isAutoLoginByDefaultEmail()) {
      MXLog.log("mxmail", "[AccountSetupBasics] exist account is " + email);
      WBSysUtils.toast(this, getString(R.string.mx_mail_account_exist_toast), Toast.LENGTH_LONG);
      if (!this.isFinishing()) {
        if (waitingDialog != null) {
          waitingDialog.dismiss();
        }
      }
      return;
    }
    final String[] login_email = splitEmail(email);
    final String domain = login_email[1];
    MXLog.log("mxmail", "[AccountSetupBasics] login mail is {} and domain is {}", email, domain);
    MXMailService.getInstance().findProviderForDomain(this, domain,
        new WBViewCallBack(AccountSetupBasics.this, true, getResources().getString(
            R.string.mx_warning_dialog_title),
            getResources().getString(R.string.mx_warning_dialog_in_progress)) {

          @Override
          public void success(Object value) {
            MXLog.log("mxmail", "[AccountSetupBasics] find provider for domain succeed!");
            // A null value leaves mProvider as it was.
            if (value != null) {
              mProvider = (Provider) value;
            }
            String userName = null;
            if (!TextUtils.isEmpty(mEtEmailReal.getText().toString())) {
              userName = mEtEmailReal.getText().toString();
            } else {
              // Here the username falls back to the local part only; it is passed solely to the
              // exchange registration.
              userName = login_email[0];
            }
            if (mProvider == null) {
              MXLog.log("mxmail", "[AccountSetupBasics] no default settings for account"
                  + domain);
              onManualSetup();
              return;
            } else {
              // The avatar URL is stored under "mail_slidingMenu" followed by the address.
              if (mProvider.avatar_url != null) {
                MXSharePreferenceUtils pUtils =
                    new MXSharePreferenceUtils(mContext);
                MXLog.log("mxmail",
                    "[SlidingMenu] save avatar url is {} with account {} ", mProvider.avatar_url,
                    email);
                pUtils.saveString("mail_slidingMenu"
                    + email, mProvider.avatar_url);
              }
              // Registration happens only when the provider supports exchange and PreferenceUtils
              // has no record for this address. Success records the push registration, and failure
              // is ignored.
              if (mProvider.support_exchange
                  && !PreferenceUtils.isSupportExchangeNotify(context, email)) {
                MXMailService.getInstance().registerExchange(
                    AccountSetupBasics.this,
                    email,
                    userName,
                    password,
                    new WBViewCallBack(AccountSetupBasics.this) {

                      @Override
                      public void success(Object value) {
                        super.success(value);
                        MXLog.log("mxmail", "[AccountSetupBasics] save notify new mail: "
                            + email);
                        PreferenceUtils.registerExchangePushService(AccountSetupBasics.this,
                            email);
                      }

                      @Override
                      public void failure(MXError error) {}
                    });
              }
            }
            // A provider note is shown first and its OK button continues with finishAutoSetup;
            // without a note, setup continues at once.
            if (mProvider.note != null) {
              MXLog.log("mxmail", "[AccountSetupBasics] show note dialog");
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  showDialog(DIALOG_NOTE);
                }
              });
            } else {
              MXLog.log("mxmail", "[AccountSetupBasics] finishAutoSetup");
              finishAutoSetup();
            }
          }

          @Override
          public void failure(MXError error) {
            MXLog.log("mxmail",
                "[AccountSetupBasics] find domain failed: "
                    + error.getMessage());
            // 404 means no provider is known for the domain, so manual setup follows; other errors
            // go to the default callback handling.
            if (error.getErrorCode() == 404) {
              /*
               * We don't have default settings for this account, start
               * the manual
               * setup process.
               */
              MXLog.log("mxmail",
                  "[AccountSetupBasics] find domain failed and onManualsetup");
              onManualSetup();
              return;
            } else {
              super.failure(error);
            }
          }

        });
  }

  private boolean isAutoLoginByDefaultEmail() {
    String defaultEmail = null;
    MXCurrentUser currentUser = MXAPI.getInstance(this).currentUser();
    if (currentUser != null) {
      defaultEmail = currentUser.getEmail();
    }
    if (!TextUtils.isEmpty(mEtEmailReal.getText().toString())) {
      String accountEmail = mEmailView.getText().toString();
      return defaultEmail != null && defaultEmail.equals(accountEmail);
    }
    return true;
  }

  /**
   * Exact, case-sensitive comparison with each configured account's email; no accounts gives
   * false.
   */
  private boolean checkEmailExist(String email) {
    Preferences preferences = Preferences.getPreferences(this);
    Account[] accounts = preferences.getAccounts();
    for (int i = 0; i < accounts.length; i++) {
      if (email.equals(accounts[i].getEmail())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Runs on the check thread. The first incoming success sets the flag, recomputes keepAccount and
   * starts the outgoing check; a later incoming success does nothing. Outgoing success saves the
   * account and leaves this screen.
   */
  private void checkServerSettingsDone(AccountSetupCheckSettings.CheckDirection direction) {
    if (direction == AccountSetupCheckSettings.CheckDirection.INCOMING) {
      if (!mCheckedIncoming) {
        MXLog.log("mxmail",
            "[AccountSetupBasics] checked incoming finished, Now check outgoing");
        // We've successfully checked incoming. Now check outgoing.
        mCheckedIncoming = true;
        // True only on the reset path, where mAccount is the intent's account. finishAutoSetup
        // always creates a new UUID, so outgoing failures for a new account still delete it or
        // send it to manual settings.
        keepAccount = mAccount.getUuid().equals(accountUuid);
        checkIncoimgAndOutgoing(AccountSetupCheckSettings.CheckDirection.OUTGOING);
      }
    } else if (direction == AccountSetupCheckSettings.CheckDirection.OUTGOING) {
      MXLog.log("mxmail", "[AccountSetupBasics] checked outgoing finished");
      // The description is set to the email before the auth-failed reset, which looks it up by
      // that description.
      mAccount.setDescription(mAccount.getEmail());
      mAccount.refreshMXConversation(this);
      mAccount.save(Preferences.getPreferences(this));
      MXMail.setMailServices(this, true);
      MXMail.setServicesEnabled(this);

      PreferenceUtils.resetAuthFailedAccount(AccountSetupBasics.this,
          mAccount.getDescription());
      MXCurrentUser user = MXAPI.getInstance(this).currentUser();
      MXLog.i("Hyman_mail", "[AccountSetupBasics][onActivityResult]" + "currentUser:" + user);
      // With a current user the account takes the user's name and the app is loaded for its email;
      // without one the names screen asks for the name.
      if (user != null) {
        mAccount.setName(user.getName());
        mAccount.save(Preferences.getPreferences(this));
        AppLoadingActivity.loadApp(this, null, mAccount.getEmail());
      } else {
        AccountSetupNames.actionSetNames(this, mAccount);
      }

      // After 1500 ms on the UI thread the waiting dialog is dismissed, unless the activity is
      // finishing, and the screen finishes.
      mHandler.postDelayed(new Runnable() {
        public void run() {
          if (!AccountSetupBasics.this.isFinishing()) {
            if (waitingDialog != null) {
              waitingDialog.dismiss();
            }
          }
          finish();
        }
      }, 1500);

    }
  }

  private void onManualSetup() {
    String email = mEmailView.getText().toString();
    String[] login_email = splitEmail(email);
    String login_name;
    if (!TextUtils.isEmpty(mEtEmailReal.getText().toString())) {
      login_name = mEtEmailReal.getText().toString();
    } else {
      login_name = login_email[0];
    }
    MXLog.log("mxmail", "[AccountSetupBasics] [onManualSetup] real email user name is {} ",
        login_name);
    String domain = login_email[1];
    MXLog.log("mxmail", "[AccountSetupBasics] [onManualSetup] domain is {} ", domain);
    AuthType authType = AuthType.PLAIN;
    String password = mPasswordView.getText().toString();
    if (mAccount == null
        || Preferences.getPreferences(this).getAccount(mAccount.getUuid()) == null) {
      mAccount = null;
      mAccount = Preferences.getPreferences(this).newAccount();
    }
    mAccount.setName(getOwnerName());
    mAccount.setEmail(email);

    ServerSettings storeServer =
        new ServerSettings("IMAP", "mail." + domain, -1,
            ConnectionSecurity.SSL_TLS_REQUIRED, authType, login_name, password, null);

    ServerSettings transportServer =
        new ServerSettings("SMTP", "mail." + domain, -1,
            ConnectionSecurity.SSL_TLS_REQUIRED, authType, login_name, password, null);


    String storeUri = Store.createStoreUri(storeServer);
    String transportUri = Transport.createTransportUri(transportServer);

    mAccount.setStoreUri(storeUri);
    mAccount.setTransportUri(transportUri);

    mAccount.setDraftsFolderName(getString(R.string.mx_mail_special_mailbox_name_drafts));
    mAccount.setDeleteFolderName(getString(R.string.mx_mail_special_mailbox_name_trash));
    mAccount.setTrashFolderName(getString(R.string.mx_mail_special_mailbox_name_trash));
    mAccount.setSentFolderName(getString(R.string.mx_mail_special_mailbox_name_sent));
    mAccount.setArchiveFolderName(getString(R.string.mx_mail_special_mailbox_name_archive));
    // Yahoo! has a special folder for Spam, called "Bulk Mail".
    if (domain.endsWith(".yahoo.com")) {
      mAccount.setSpamFolderName("Bulk Mail");
    } else {
      mAccount.setSpamFolderName(getString(R.string.mx_mail_special_mailbox_name_spam));
    }

    AccountSetupActivity.actionIncomingSettings(this, mAccount, true);
    finish();
  }

  public void onClick(View v) {
    if (v.getId() == R.id.manual_setup) {
      onManualSetup();
    }
  }

  private String[] splitEmail(String email) {
    String[] login_email = new String[2];
    String login = "";
    String domain = "";
    String[] domain_login = email.split("@");
    if (domain_login.length > 0) {
      login = domain_login[0];
    }
    if (domain_login.length > 1) {
      domain = domain_login[1];
    }
    login_email[0] = login;
    login_email[1] = domain;

    return login_email;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // The action-bar home item finishes the screen; other items are left to other handlers by
      // returning false.
      case android.R.id.home:
        finish();
        return true;
      default:
        return false;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {}

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Applies the action-bar setup again, which hides the bar once more.
    initializeActionBar();
  }

  /**
   * Serializable so it can be kept in the saved instance state. Only the scheme, host and port of
   * each URI template are used. The username templates may contain $email, $user and $domain. A
   * null outgoing username template means no outgoing credentials. A non-null note shows the note
   * dialog before setup. support_exchange and avatar_url drive the extra steps after the lookup.
   */
  public static class Provider implements Serializable {
    private static final long serialVersionUID = 8511656164616538989L;
    public String id;
    public String label;
    public String domain;
    public String note;
    public URI incomingUriTemplate;
    public String incomingUsernameTemplate;
    public URI outgoingUriTemplate;
    public String outgoingUsernameTemplate;
    public boolean support_exchange;
    public String avatar_url;
  }



}
