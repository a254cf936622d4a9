/*
 * Shows the signed-in user's own profile as a list of rows, and lets the user open editors for
 * rows the server marks revisable. onCreate runs initView, loadPersonDetail and getRealChkInfo in
 * that order. The detail callback stores the WBPersonExtension and builds the rows through
 * initScreen and fillPersonInfo. That pass then appends the real-name check rows held in
 * realCheckMaps, when a verify listener exists, and inserts the integral and merit score rows
 * after the avatar row. Results from the avatar and edit screens come back through
 * onActivityResult, which updates the shown views in place through mAvatarView and itemViewMap.
 */
package com.welbefen.kit.internal.contact;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.MXAPI;
import com.welbefen.kit.api.bean.RealCheckInfo;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.common.EditAccountChangeItemActivity;
import com.welbefen.kit.internal.common.bean.UserDetailShow;
import com.welbefen.kit.internal.common.bean.WBPersonExtension;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.core.imageloader.ImageLoader;
import com.welbefen.kit.internal.core.service.ContactService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.startup.MXAppLauncher;
import com.welbefen.kit.utils.logutils.MXLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class ContactDetailMeActivity extends BaseActivity {
  /**
   * Request codes passed to startActivityForResult; onActivityResult handles only
   * REQUSTCODE_IMAGE_URL and REQUEST_CODE_CHANGE_ITEM.
   */
  private static final int REQUEST_CODE_TAKE_PICTURE = 12;
  private static final int REQUEST_CODE_IMAGE_PIC = 14;
  private static final int REQUEST_CODE_CHANGE_ITEM = 15;
  private static final int REQUSTCODE_IMAGE_URL = 16;
  private WBPersonExtension personExtension = null;

  private ImageButton titleLeftButton = null;
  private TextView titleName = null;

  private ContactService service = null;

  /**
   * Replaced in onCreate by the current identity's id before any load starts.
   */
  private int currentUserID = -999;
  private LinearLayout detailContainer = null;
  private boolean isSelectImage = false;

  private LayoutInflater mInflater = null;
  /**
   * Maps a column name to its value TextView, only for revisable plain rows, so
   * refreshChangedItemValue can update a row after an edit without rebuilding the list.
   */
  private Map<String, TextView> itemViewMap = new HashMap<String, TextView>();
  private ImageView mAvatarView = null;
  private RequestOptions avatarOptions;
  private ProgressBar firstloading;


  private String TO_BE_CERTIFIED = "H";
  private String VERIFIED = "S";
  private String VERIFIED_FAILED = "F";
  /**
   * Set to false by the verify-complete callback, after which tapping the real-name row shows a
   * notice instead of calling the listener.
   */
  private boolean clickable = true;

  /**
   * Keyed by localized row labels; getRealChkInfo fills it with one entry when there is no usable
   * record and with three entries otherwise, and fillRealchkInfo relies on that count.
   */
  private Map<String, String> realCheckMaps = new HashMap<String, String>();
  private RealCheckInfo realCheckInfo = null;

  /**
   * When non-null, the real-name rows are shown and the name and cellvoice1 rows lose their edit
   * action.
   */
  private MXKit.OnVerifyClickListener listener = null;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.mx_person_detail_me);
    mInflater = LayoutInflater.from(this);

    // Disk caching is turned off for avatars so a changed avatar at the same URL is fetched again.
    avatarOptions = new RequestOptions().apply(MXKit.getInstance().getAvatarDisplayImageOptions()).diskCacheStrategy(DiskCacheStrategy.NONE);
    // The same id is passed as both ids to loadPersonDetail, so the service is asked for the
    // user's own detail.
    currentUserID = MXCacheManager.getInstance().getCurrentUser().getCurrentIdentity().getId();

    this.service = new ContactService();

    initView();
    // The list is built only inside this load's success callback; getRealChkInfo runs right after
    // the load starts, and the real-name rows appear only if realCheckMaps already holds entries
    // when fillPersonInfo runs.
    loadPersonDetail();
    getRealChkInfo();
  }

  private void initView() {
    titleName = (TextView) this.findViewById(R.id.title_name);
    titleLeftButton = (ImageButton) this.findViewById(R.id.title_left_button);
    titleLeftButton.setVisibility(View.VISIBLE);
    titleLeftButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ContactDetailMeActivity.this.finish();
      }
    });

    firstloading = (ProgressBar) this.findViewById(R.id.firstloading);
    // Read once here; fillPersonInfo and the real-name row click both use this cached value.
    listener = MXKit.getInstance().getOnVerifyClickListener();
  }

  private void loadPersonDetail() {
    firstloading.setVisibility(View.VISIBLE);
    // WBViewCallBack's own success runs first, then the result is cast and the screen is built
    // before the progress bar is hidden.
    WBViewCallBack cb = new WBViewCallBack(ContactDetailMeActivity.this) {
      @Override
      public void success(Object result) {
        super.success(result);
        personExtension = (WBPersonExtension) result;
        initScreen();
        firstloading.setVisibility(View.GONE);
      }
    };
    service.loadPersonDetail(currentUserID, currentUserID, cb);
  }

  private void initScreen() {
    titleName.setText(R.string.mx_more_current_account_info);

    // Looked up only after the detail has loaded, since every row-adding method writes into this
    // container.
    detailContainer = (LinearLayout) this.findViewById(R.id.detail_content_container);
    fillPersonInfo();
  }

  /**
   * Child position of the avatar row, recorded before that row is added; stays 0 when no avatar
   * column is present.
   */
  private int index = 0;

  /**
   * Inflates one row per UserDetailShow in server order: avatar, QR code or a plain name/value
   * row, each with an arrow only when it has a click action.
   */
  private void fillPersonInfo() {
    List<UserDetailShow> showList = personExtension.getUserShow();
    if (showList != null && !showList.isEmpty()) {
      // Cleared before a rebuild so stale TextViews from an earlier pass are not targeted by
      // refreshChangedItemValue.
      itemViewMap.clear();
      for (final UserDetailShow show : showList) {
        View view = null;
        String column = show.getColumn();
        String value = show.getValue();


        if (value != null) {
          value = value.trim();
        }

        if ("avatar".equals(column)) {
          view = mInflater.inflate(R.layout.mx_person_detail_simple_item_avatar, null);
          mAvatarView = (ImageView) view.findViewById(R.id.avatar);
          // The name is appended as a query parameter to the avatar URL before it is handed to the
          // image loader.
          fillAvatar(personExtension.getAvatar_url() + "?name=" + personExtension.getName(), mAvatarView);
          ImageView arrowImage = (ImageView) view.findViewById(R.id.item_arrow);
          if (show.isRevisable()) {
            arrowImage.setVisibility(View.VISIBLE);
            LinearLayout item_container = (LinearLayout) view.findViewById(R.id.item_container);
            item_container.setOnClickListener(new View.OnClickListener() {

              @Override
              public void onClick(View view) {
                Intent intent = new Intent(ContactDetailMeActivity.this, LargeAvatarActivity.class);
                intent.putExtra("small_avatar", personExtension.getAvatar_url());
                MXLog.log("mxdebug", "[ContactDetailMeActivity] small avatar url is {} ", personExtension.getAvatar_url());
                intent.putExtra("large_avatar", personExtension.getLargeAvatar_url());
                MXLog.log("mxdebug", "[ContactDetailMeActivity] large avatar url is {} ", personExtension.getLargeAvatar_url());
                intent.putExtra("person_id", personExtension.getId());
                // The result comes back through onActivityResult, which swaps the avatar in place
                // and updates the stored avatar URL.
                ContactDetailMeActivity.this.startActivityForResult(intent, REQUSTCODE_IMAGE_URL);
              }
            });
          } else {
            arrowImage.setVisibility(View.GONE);
          }
          // Taken before addView, so it equals this row's index; for example, with two rows
          // already added, index is 2 and the integral row later goes to position 3.
          index = detailContainer.getChildCount();
        } else if ("qrcode".equals(column)) {
          view = mInflater.inflate(R.layout.mx_person_detail_simple_item_qr, null);
          LinearLayout qr_container = (LinearLayout) view.findViewById(R.id.item_container);
          ImageView arrowImage = (ImageView) view.findViewById(R.id.item_arrow);
          // The QR row is always clickable, whatever isRevisable says.
          qr_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Intent intent = new Intent(ContactDetailMeActivity.this, ContactDetailMeQRActivity.class);
              intent.putExtra(ContactDetailMeQRActivity.USER_AVATAR_URL, personExtension.getAvatar_url());
              intent.putExtra(ContactDetailMeQRActivity.USER_NAME, personExtension.getName());
              startActivity(intent);
            }
          });
        } else {
          view = mInflater.inflate(R.layout.mx_person_detail_simple_item, null);
          LinearLayout item_container = (LinearLayout) view.findViewById(R.id.item_container);
          LinearLayout item_value_container = (LinearLayout) view.findViewById(R.id.item_value_container);
          TextView valueTextView = (TextView) view.findViewById(R.id.item_value);
          ImageView arrowImage = (ImageView) view.findViewById(R.id.item_arrow);

          if (TextUtils.equals(column, "id_number")) {
            // id_number values are shown through WBSysUtils.setHideCardId instead of as plain
            // text.
            WBSysUtils.setHideCardId(valueTextView, value);
          } else {
            valueTextView.setText(value);
          }

          valueTextView.setVisibility(View.VISIBLE);
          if (show.isRevisable()) {
            // Name and cellvoice1 are editable here only when no verify listener is set; with a
            // listener they keep no arrow and no click action.
            if ("cellvoice1".equals(column) || "name".equals(column)) {
              if (listener != null) {
                arrowImage.setVisibility(View.GONE);
              } else {
                arrowImage.setVisibility(View.VISIBLE);
                item_container.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                    Intent intent = new Intent(ContactDetailMeActivity.this, EditAccountChangeItemActivity.class);
                    intent.putExtra("edit_item", show.getColumn());
                    intent.putExtra("item_name", show.getName());
                    intent.putExtra("item_value", show.getValue());
                    startActivityForResult(intent, REQUEST_CODE_CHANGE_ITEM);
                  }
                });
              }

            } else {
              arrowImage.setVisibility(View.VISIBLE);
              item_container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  Intent intent = new Intent(ContactDetailMeActivity.this, EditAccountChangeItemActivity.class);
                  intent.putExtra("edit_item", show.getColumn());
                  intent.putExtra("item_name", show.getName());
                  intent.putExtra("item_value", show.getValue());
                  startActivityForResult(intent, REQUEST_CODE_CHANGE_ITEM);
                }
              });
            }

            // Both revisable branches register their value view, including name and cellvoice1
            // when they have no click action.
            itemViewMap.put(show.getColumn(), valueTextView);

          } else {
            arrowImage.setVisibility(View.GONE);
          }

        }
        // 设置分隔线，没有元素时不显示
        ImageView divider = (ImageView) view.findViewById(R.id.item_divider);
        // Only the first row in the container has its divider hidden, so dividers appear between
        // rows and not above the list.
        if (detailContainer.getChildCount() == 0) {
          divider.setVisibility(View.GONE);
        }

        TextView nameTxtView = (TextView) view.findViewById(R.id.item_name);
        String name = show.getName();
        if (name != null) {
          name = name.trim();
        }
        // The empty-string prefix makes a null name show as "null" instead of failing.
        nameTxtView.setText("" + name);
        detailContainer.addView(view);

      }
    }
    //显示认证信息：实名认证，身份证，身份证号
    if (listener != null) {
      if (realCheckMaps != null && realCheckMaps.size() != 0) {
        fillRealchkInfo();
      }
    }

    // 设置积分和绩效分数视图
    addIntegralOrMeritScoreView();
  }

  /**
   * Inserts the integral and merit score rows right after the avatar row; a negative value on
   * either field means that row is not shown.
   */
  private void addIntegralOrMeritScoreView() {
    // 设置用户积分
    if (personExtension.getIntegral() >= 0) {
      View view;
      view = mInflater.inflate(R.layout.mx_person_detail_simple_item, null);
      TextView valueTextView = (TextView) view.findViewById(R.id.item_value);
      ImageView arrowImage = (ImageView) view.findViewById(R.id.item_arrow);
      TextView nameTxtView = (TextView) view.findViewById(R.id.item_name);
      arrowImage.setVisibility(View.GONE);
      nameTxtView.setText(R.string.mx_contact_detail_me_integral);
      valueTextView.setText(String.valueOf(personExtension.getIntegral()));
      // Uses the position recorded at the avatar row, so this row lands just below it even though
      // later rows were already appended.
      detailContainer.addView(view, index + 1);
    }

    // 设置用户绩效考核分数
    if (personExtension.getMerit_score() >= 0) {
      View view;
      view = mInflater.inflate(R.layout.mx_person_detail_simple_item, null);
      TextView valueTextView = (TextView) view.findViewById(R.id.item_value);
      ImageView arrowImage = (ImageView) view.findViewById(R.id.item_arrow);
      TextView nameTxtView = (TextView) view.findViewById(R.id.item_name);
      arrowImage.setVisibility(View.GONE);
      valueTextView.setText(String.valueOf(personExtension.getMerit_score()));
      nameTxtView.setText(R.string.mx_contact_detail_me_merit_score);
      // This goes right after the integral row when that row was added, otherwise right after the
      // avatar row.
      detailContainer.addView(view, personExtension.getIntegral() >= 0 ? index + 2 : index + 1);
    }
  }

  /**
   * Shared by the initial fill and the avatar result; both use avatarOptions, which skips the disk
   * cache.
   */
  private void fillAvatar(String avatarUrl, ImageView imgView) {
    ImageLoader.getInstance().displayImage(avatarUrl, imgView, avatarOptions);
  }

  //获取认证信息
  private void getRealChkInfo() {
    // Reset so repeated calls do not keep entries from an earlier read.
    if (!realCheckMaps.isEmpty()) {
      realCheckMaps.clear();
    }
    int key = MXAPI.getInstance(ContactDetailMeActivity.this).currentUser().getAccountId();
    // The verification record is read from storage under a key built from the account id, not
    // fetched from the server here.
    realCheckInfo = (RealCheckInfo) MXAPI.getInstance(ContactDetailMeActivity.this).readObj("chk_key" + key);
    // Three outcomes: no record gives one not-verified entry, a record without a certificate
    // number gives one failed entry, and a record with one gives status, card type and number.
    if (realCheckInfo == null) {
      realCheckMaps.put(this.getResources().getString(R.string.real_check), getString(R.string.not_verify));
    } else if (TextUtils.isEmpty(realCheckInfo.getCertificateNo())) {
      realCheckMaps.put(this.getResources().getString(R.string.real_check), getString(R.string.verify_failed));
    } else {
      realCheckMaps.put(this.getResources().getString(R.string.real_check), getString(R.string.verified));
      realCheckMaps.put(this.getResources().getString(R.string.card_name), getString(R.string.id_card));
      realCheckMaps.put(this.getResources().getString(R.string.card_num), realCheckInfo.getCertificateNo());
    }
  }

  /**
   * One entry in realCheckMaps yields a single clickable status row; three yield three read-only
   * rows where the loop index picks the label, since HashMap order is not used.
   */
  private void fillRealchkInfo() {
    for (int i = 0; i < realCheckMaps.size(); i++) {
      View view;
      view = mInflater.inflate(R.layout.mx_person_detail_simple_item, null);
      LinearLayout item_container = (LinearLayout) view.findViewById(R.id.item_container);
      final TextView item_value = (TextView) view.findViewById(R.id.item_value);
      ImageView arrowImage = (ImageView) view.findViewById(R.id.item_arrow);
      TextView nameTxtView = (TextView) view.findViewById(R.id.item_name);

      // The single-entry case covers both not-verified and failed records, and tapping the row
      // hands the login name and password to the external verify listener.
      if (realCheckMaps.size() == 1) {
        arrowImage.setVisibility(View.VISIBLE);
        item_container.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            if (clickable) {
              if (listener != null) {
                listener.onClick(MXAppLauncher.getInstance().getLoginName(),
                    MXAppLauncher.getInstance().getPassword());
              }
            } else {
              WBSysUtils.toast(ContactDetailMeActivity.this, "" + getString(R.string.verify_notice), Toast.LENGTH_SHORT);
            }
          }
        });
        nameTxtView.setText(getString(R.string.real_check));
        item_value.setText(realCheckMaps.get(getString(R.string.real_check)));
        // Registers a listener on the shared MXKit instance that changes this row's text and turns
        // further taps into the notice toast.
        MXKit.getInstance().setOnVerifyCompleteListener(new MXKit.OnVerifyCompleteListener() {
          @Override
          public void onComplete() {
            item_value.setText(getString(R.string.not_verify));
            clickable = false;
          }
        });
      } else {
        arrowImage.setVisibility(View.GONE);
        item_value.setVisibility(View.VISIBLE);
        if (i == 0) {
          nameTxtView.setText(getString(R.string.real_check));
          item_value.setText(realCheckMaps.get(getString(R.string.real_check)));
        } else if (i == 1) {
          nameTxtView.setText(getString(R.string.card_name));
          item_value.setText(realCheckMaps.get(getString(R.string.card_name)));
        } else if (i == 2) {
          nameTxtView.setText(getString(R.string.card_num));
          String id_card = realCheckMaps.get(getString(R.string.card_num));
          // Keeps the first four and everything from index 14 onward; for example
          // "ABCDEFGHIJKLMNOPQR" shows as "ABCD**********OPQR". Numbers of 14 characters or fewer
          // leave the view's text unset.
          if (!TextUtils.isEmpty(id_card) && id_card.length() > 14) {
            item_value.setText(id_card.substring(0, 4) + "**********" + id_card.substring(14));
          }
        }
      }

      // 设置分隔线，没有元素时不显示
      ImageView divider = (ImageView) view.findViewById(R.id.item_divider);
      // Same divider rule as the server rows: hidden only when this is the first child.
      if (detailContainer.getChildCount() == 0) {
        divider.setVisibility(View.GONE);
      }
      detailContainer.addView(view);
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        // Back closes the screen directly.
        finish();
        return true;
      default:
        return super.onKeyDown(keyCode, event);
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == RESULT_OK) {
      if (requestCode == REQUSTCODE_IMAGE_URL) {


        // The new avatar is displayed from the image_url extra, while the stored avatar URL takes
        // the separate avatar_url extra, so a later tap opens the large view with the new URL.
        MXLog.log("mxmail", "[ContactDetailMeActivity] [onActivityResult] fill avatar with url {} ", data.getStringExtra("image_url"));
        fillAvatar(data.getStringExtra("image_url"), mAvatarView);
        personExtension.setAvatar_url(data.getStringExtra("avatar_url"));

      } else if (requestCode == REQUEST_CODE_CHANGE_ITEM) {
        String changeColumn = data.getStringExtra("change_column");
        String changeValue = data.getStringExtra("change_value");
        // Only result codes equal to RESULT_OK reach here; cancelled edits leave the list as it
        // is.
        refreshChangedItemValue(changeColumn, changeValue);
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Updates both the stored UserDetailShow value and its on-screen TextView for the first row
   * whose column matches. Rows that were not revisable have no entry in itemViewMap, so only their
   * stored value changes.
   */
  private void refreshChangedItemValue(String column, String value) {
    // 部门不在此处刷新
    if ("department".equals(column)) {
      // Department changes are left out, so that row keeps its old text here.
      return;
    }

    List<UserDetailShow> showList = personExtension.getUserShow();
    if (showList != null && !showList.isEmpty()) {
      for (final UserDetailShow show : showList) {
        if (column.equals(show.getColumn())) {
          show.setValue(value);
          TextView textView = itemViewMap.get(column);
          if (textView != null) {
            // A blank or whitespace-only value clears the text instead of being masked or shown.
            if (value == null || "".equals(value.trim())) {
              textView.setText("");
            } else {
              if (TextUtils.equals(column, "id_number")) {
                WBSysUtils.setHideCardId(textView, value);
              } else {
                textView.setText(value);
              }
            }
          }
          break;
        }
      }
    }
  }

}
