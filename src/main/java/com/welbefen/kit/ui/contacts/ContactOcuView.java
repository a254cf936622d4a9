/*
 * Shows the current identity's subscribed public accounts as a grid, opens a conversation on tap
 * and supports a delete mode. loadData reads owners from local storage and drops those of type "2"
 * and those matching a cached service account. When refreshing, it asks the server for the list
 * and, on success, calls itself again without refresh to rebuild ocuList. The adapter shares
 * ocuList and reports delete taps to PublicGridHandler, which confirms, syncs the removal to the
 * server and then removes the entry locally. The refresh broadcast receiver registered by
 * enableOcuChangeMonitor stays registered until disableOcuChangeMonitor is called.
 */
package com.welbefen.kit.ui.contacts;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.welbefen.kit.MXKit;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.internal.common.bean.UserAccount;
import com.welbefen.kit.internal.common.bean.im.Conversation;
import com.welbefen.kit.internal.common.bean.im.ConversationOCUOwner;
import com.welbefen.kit.internal.common.bean.im.ConversationOcuInfo;
import com.welbefen.kit.internal.common.cache.MXCacheManager;
import com.welbefen.kit.internal.common.db.cipher.DBStoreHelper;
import com.welbefen.kit.internal.common.util.WBSysUtils;
import com.welbefen.kit.internal.common.util.WindowUtils;
import com.welbefen.kit.internal.contact.adapter.ContactPublicGridAdapter;
import com.welbefen.kit.internal.core.service.ConversationService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.internal.im.ConversationActivity;
import com.welbefen.kit.ui.widget.MXDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ContactOcuView extends LinearLayout {

	private View content = null;
	private GridView gridView = null;
	private ProgressBar loading = null;
	private ImageView nodata = null;

	/**
	 * Backing list shared with the grid adapter: real owners first, then placeholder entries that
	 * fill the last row.
	 */
	private List<ConversationOCUOwner> ocuList = new ArrayList<ConversationOCUOwner>();
	private ContactPublicGridAdapter adapter = null;

	private Context mContext = null;
	/**
	 * Sent with the server request in requestSubscribedPublicAccount; set it before reLoad.
	 */
	private int categoryId;

	private ConversationService service = null;
	private UserAccount currentUserInfo = null;

	/**
	 * True while the adapter shows delete controls; startEdit and endEdit toggle it.
	 */
	private boolean isDeleteStatus = false;
	private BroadcastReceiver refreshBroadcastReceiver = null;

	private OnEditListener mEditListener = null;

	public void setEditListener(OnEditListener editListener) {
		mEditListener = editListener;
	}

	public ContactOcuView(Context context) {
		super(context);
		mContext = context;
		this.setOrientation(LinearLayout.VERTICAL);
		this.setClickable(false);
		this.setLongClickable(false);
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
		init();

	}

	public ContactOcuView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		this.setOrientation(LinearLayout.VERTICAL);
		this.setClickable(false);
		this.setLongClickable(false);
		this.setFocusable(false);
		this.setFocusableInTouchMode(false);
		init();
	}

	@SuppressLint("InflateParams")
	private void init() {
		// May be null here; reLoad reads it again and checks it before loading.
		currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
		// Inflated without a parent and then attached to this layout with MATCH_PARENT at the end
		// of init.
		content = LayoutInflater.from(mContext).inflate(R.layout.mx_ocu_grid_view, null);
		gridView = (GridView) content.findViewById(R.id.mx_gridview);
		nodata = (ImageView) content.findViewById(R.id.nodata);
		loading = (ProgressBar) content.findViewById(R.id.firstloading);
		service = new ConversationService();
		adapter = new ContactPublicGridAdapter(mContext, ocuList);
		// Delete taps from the adapter arrive at this handler as message 0.
		adapter.setHandler(new PublicGridHandler());
		// The column count is computed once here; addToOcuList calls getColumn again to size the
		// padding, so both use the same screen width.
		gridView.setNumColumns(getColumn(mContext));
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ConversationOCUOwner topic = ocuList.get(position);
				// Placeholders only pad the last row and do nothing on click.
				if (topic.isPlaceHolder()) {
					return;
				}
				DBStoreHelper dbStoreHelper = DBStoreHelper.getInstance(mContext);
				// Looks for an existing conversation with this public account for the current
				// identity before asking the server.
				Conversation conversation = dbStoreHelper.queryConversationByInterlocutor(topic.getPublic_person_id(),
						currentUserInfo.getCurrentIdentity().getId(), null, false);
				final Intent intent = new Intent(mContext, ConversationActivity.class);
				if (conversation != null) {
					intent.putExtra("conversation_object", conversation);
					// The unread-message handling gets the intent before the conversation activity
					// starts.
					WBSysUtils.handleUnreadMessage(mContext, conversation, intent);
					mContext.startActivity(intent);
				} else {
					ConversationService service = new ConversationService();
					// With no local conversation, it is fetched from the server behind a progress
					// dialog; a null result opens nothing.
					service.requestConversationByOcu(topic.getPublic_person_id(),
							new WBViewCallBack(mContext, true, mContext.getResources().getString(
									R.string.mx_warning_dialog_title), mContext.getResources().getString(
									R.string.mx_warning_dialog_in_progress)) {
								@Override
								public void success(Object obj) {
									final Conversation conversation = (Conversation) obj;
									if (conversation != null) {
										conversation.setDraft("true");
										intent.putExtra("conversation_object", conversation);
										mContext.startActivity(intent);
									}
								}

								@Override
								public void failure(MXError error) {
									super.failure(error);
								}
							});

				}
			}
		});

		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				ConversationOCUOwner topic = ocuList.get(position);
				if (topic.isPlaceHolder()) {
					return false;
				}
				// A long press toggles delete mode in either direction.
				if (isDeleteStatus) {
					endEdit();
				} else {
					startEdit();
				}
				return true;
			}
		});

		this.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
	}

	public void enableOcuChangeMonitor() {
		// Unregisters any earlier receiver first, so at most one is registered and none is leaked.
		if (refreshBroadcastReceiver != null) {
			mContext.unregisterReceiver(refreshBroadcastReceiver);
			refreshBroadcastReceiver = null;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.welbefen.refresh.ocuinfos");
		refreshBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				final String act = intent.getAction();
				if (act.equals("com.welbefen.refresh.ocuinfos")) {
					// The extra key "isNeedReoload" must match the sender's spelling. When true,
					// the local store is read again without a server call; otherwise only the grid
					// is redrawn.
					boolean isNeedReload = intent.getBooleanExtra("isNeedReoload", false);
					if (isNeedReload) {
						loadData(false);
					} else {
						refresh();
					}
				}
			}
		};
		// Only senders holding the app's signature permission can trigger this receiver.
		mContext.registerReceiver(refreshBroadcastReceiver, filter, MXKit.getInstance().getAppSignaturePermission(),
				null);
	}

	public void disableOcuChangeMonitor() {
		if (refreshBroadcastReceiver != null) {
			mContext.unregisterReceiver(refreshBroadcastReceiver);
			refreshBroadcastReceiver = null;
		}
	}

	/**
	 * An empty list is left untouched, so the no-data image keeps its current state.
	 */
	public void refresh() {
		if (ocuList != null && !ocuList.isEmpty()) {
			prepareViewData();
			onLoad();
		}
	}

	/**
	 * Reads the current user again and stops silently when there is no identity, because loadData
	 * needs one.
	 */
	public void reLoad() {
		currentUserInfo = MXCacheManager.getInstance().getCurrentUser();
		if (currentUserInfo == null || currentUserInfo.getCurrentIdentity() == null) {
			return;
		}
		nodata.setVisibility(View.GONE);
		loadData(true);
	}

	private void prepareViewData() {
		adapter.notifyDataSetChanged();
	}

	/**
	 * Only a call made outside delete mode enables the adapter's delete status and notifies the
	 * listener; the flag is toggled on every call.
	 */
	public void startEdit() {
		boolean needNotify = false;
		if (!isDeleteStatus) {
			adapter.enableDeleteStatus();
			needNotify = true;
		}
		prepareViewData();
		isDeleteStatus = !isDeleteStatus;
		if (mEditListener != null && needNotify) {
			mEditListener.onStartEdit();
		}

	}

	/**
	 * The grid is redrawn only when a user is loaded; the listener is told only when delete mode
	 * actually ends.
	 */
	public void endEdit() {
		boolean needNotify = false;
		if (isDeleteStatus) {
			adapter.disabeDeleteStatus();
			isDeleteStatus = !isDeleteStatus;
			needNotify = true;
		}
		if (currentUserInfo != null) {
			prepareViewData();
		}
		if (mEditListener != null && needNotify) {
			mEditListener.onEndEdit();
		}
	}

	/**
	 * Expects currentUserInfo with a current identity. With isRefresh true it returns early after
	 * starting the server request, and the request's success path calls loadData(false) to fill
	 * the grid.
	 */
	public synchronized void loadData(boolean isRefresh) {

		int currentIdentityId = currentUserInfo.getCurrentIdentity().getId();
		List<ConversationOCUOwner> localOCUs = service.loadOCUOwnerlList(mContext, currentIdentityId);
		List<ConversationOCUOwner> removeOCUs = new ArrayList<ConversationOCUOwner>();
		if (localOCUs != null && !localOCUs.isEmpty()) {
			for (int i = 0; i < localOCUs.size(); i++) {
				// Type "2" owners are excluded from the grid.
				if (localOCUs.get(i).getOcuType().equals("2")) {
					removeOCUs.add(localOCUs.get(i));
				}
			}
		}

		// Also excludes owners whose public person id matches a cached service account. The break
		// adds each owner at most once from this loop, although the type check may already have
		// added it.
		HashMap<String, ConversationOcuInfo> allOcuInfos = MXCacheManager.getInstance().cachedOcuinfos();
		if (localOCUs != null && !localOCUs.isEmpty()) {
			for (ConversationOCUOwner ocuOwner : localOCUs) {
				Iterator<ConversationOcuInfo> iterator = allOcuInfos.values().iterator();
				while (iterator.hasNext()) {
					ConversationOcuInfo ocuInfo = iterator.next();
					if (ocuInfo.isService_ocu() && ocuInfo.getOcuUserID() == ocuOwner.getPublic_person_id()) {
						removeOCUs.add(ocuOwner);
						break;
					}
				}
			}
		}
		// Removal is done after the scans because removing from localOCUs inside a for-each over
		// it would throw ConcurrentModificationException. The contains check skips an owner queued
		// twice.
		for (ConversationOCUOwner ocuOwner : removeOCUs) {
			if (localOCUs.contains(ocuOwner)) {
				localOCUs.remove(ocuOwner);
			}
		}
		if (localOCUs != null && !localOCUs.isEmpty()) {
			if (isRefresh) {
				requestSubscribedPublicAccount(localOCUs);
				return;
			} else {
				clearOcuList();
				addToOcuList(localOCUs);
				prepareViewData();
			}
		} else {
			if (isRefresh) {
				// null tells the server request there is no local data to compare against.
				requestSubscribedPublicAccount(null);
				return;
			} else {
				clearOcuList();
				prepareViewData();
			}
		}

		// Reached only on the non-refresh paths; the refresh paths update the no-data image later.
		onLoad();
	}

	private void requestSubscribedPublicAccount(final List<ConversationOCUOwner> localData) {
		// When offline, no request is sent and only the no-data image is updated from the current
		// list.
		if (!WBSysUtils.isNetworkConnected(mContext)) {
			onLoad();
			return;
		}
		loading.setVisibility(View.VISIBLE);
		service.requestOCUOwnerList(currentUserInfo.getCurrentIdentity().getId(), -1, categoryId, localData,
				new WBViewCallBack(mContext) {
					@Override
					public void success(Object ret) {
						loading.setVisibility(View.GONE);
						// Reloads with isRefresh false, so the grid is rebuilt without sending
						// another request.
						loadData(false);
					}

					@Override
					public void failure(MXError error) {
						loading.setVisibility(View.GONE);
						// On failure the existing list stays as it was.
						super.failure(error);
					}
				});
	}

	private void onLoad() {

		// Placeholders count toward the size, but they are only added alongside at least one real
		// entry.
		if (ocuList != null && ocuList.size() > 0) {
			nodata.setVisibility(View.GONE);
		} else {
			nodata.setVisibility(View.VISIBLE);
		}
	}

	private void clearOcuList() {
		synchronized (ocuList) {
			ocuList.clear();
		}
	}

	/**
	 * Pads to whole rows. For example, 7 owners in 4 columns leaves 7 % 4 = 3, so 1 placeholder is
	 * added, giving 8 cells. With 8 owners the remainder is 0 and nothing is added.
	 */
	private void addToOcuList(List<ConversationOCUOwner> localOCUs) {
		synchronized (ocuList) {
			int size = localOCUs != null ? localOCUs.size() : 0;
			int left = size % getColumn(mContext);
			int needAdd = 0;
			if (left > 0) {
				needAdd = getColumn(mContext) - left;
			}
			ocuList.addAll(localOCUs);
			for (int i = 0; i < needAdd; i++) {
				ConversationOCUOwner ocuOwner = new ConversationOCUOwner();
				ocuOwner.setPlaceHolder(true);
				ocuList.add(ocuOwner);
			}
		}
	}

	/**
	 * Divides the screen width by the item width and clamps the result between the min and max
	 * column resources, which must parse as integers. For example, width 1080 with item width 240
	 * gives 4; with a min of 3 and a max of 5 the result stays 4.
	 */
	public int getColumn(Context context) {
		int width = WindowUtils.getScreenWidth(context);
		int colWidth = (int) context.getResources().getDimension(R.dimen.mx_default_grid_item_width);
		int minColum = Integer.parseInt(context.getString(R.string.app_center_gridview_minColum));
		int maxColum = Integer.parseInt(context.getString(R.string.app_center_gridview_maxColum));
		int columns = width / colWidth;
		// A count equal to the minimum gets the minimum, and one equal to or above the maximum
		// gets the maximum.
		if (columns <= minColum) {
			columns = minColum;
		} else if (columns < maxColum) {
			// within range, keep the computed count
		} else {
			columns = maxColum;
		}
		return columns;
	}

	/**
	 * Message 0 carries the public person id as a String in obj; the user must confirm before
	 * anything is deleted.
	 */
	private class PublicGridHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				final int personID = Integer.parseInt((String) msg.obj);
				MXDialog.Builder builder = new MXDialog.Builder(mContext);
				builder.setMessage(R.string.mx_ask_delete_star);
				builder.setPositiveButton(R.string.mx_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The server is updated first; the local record and the grid entry are
						// removed only after the server call succeeds.
						service.syncOCUOwnerToServer(false, personID, new WBViewCallBack(mContext, true, mContext
								.getResources().getString(R.string.mx_warning_dialog_title), mContext.getResources()
								.getString(R.string.mx_warning_dialog_in_progress)) {
							@Override
							public void success(Object obj) {
								service.removeOcuOwnerInfo(mContext,
										currentUserInfo.getCurrentIdentity().getId(), personID);
								if (ocuList != null && !ocuList.isEmpty()) {
									for (int position = 0; position < ocuList.size(); ++position) {
										if (personID == ocuList.get(position).getPublic_person_id()) {
											// Removes by index and stops at the first match.
											ocuList.remove(position);
											break;
										}
									}
								}
								prepareViewData();
							}

							@Override
							public void failure(MXError error) {
								super.failure(error);
							}
						});
					}
				});
				builder.setNegativeButton(R.string.mx_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

				android.app.AlertDialog confirmDialog = builder.create();
				confirmDialog.show();
			default:
				break;
			}
		}
	}

	/**
	 * Each method is called only when delete mode actually changes state.
	 */
	public interface OnEditListener {
		public void onStartEdit();

		public void onEndEdit();
	}

	/**
	 * Used by the next server request for the owner list.
	 */
	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}
}
