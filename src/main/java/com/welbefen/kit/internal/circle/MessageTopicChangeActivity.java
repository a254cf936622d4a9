/*
 * Lets the user pick topics for a circle message, or just view the topics a message already has,
 * depending on the page type passed in the intent. In add mode the full topic list comes from
 * initTopics, and typing in the search box posts debounced messages to searchHandler, which runs
 * service.searchMessageTopic. Sequence counters keep replies from older searches off the list.
 * Checked topics build up in selectTopics, and saving either sends their ids to the server for the
 * given message or returns the list to the caller. handleBackKey sets the activity result, when
 * there is one, before finish.
 */
package com.welbefen.kit.internal.circle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.welbefen.kit.MXUIEngine;
import com.welbefen.kit.R;
import com.welbefen.kit.api.bean.MXError;
import com.welbefen.kit.core.concurrent.ThreadPoolManager;
import com.welbefen.kit.internal.BaseActivity;
import com.welbefen.kit.internal.circle.adapter.MessageTopicAdapter;
import com.welbefen.kit.internal.common.bean.circle.MessagePO;
import com.welbefen.kit.internal.common.bean.circle.TopicAttachmentPO;
import com.welbefen.kit.internal.core.service.WBMessageService;
import com.welbefen.kit.internal.core.service.WBViewCallBack;
import com.welbefen.kit.ui.widget.skin.MXThemeTitleBarButton;
import com.welbefen.kit.utils.logutils.MXLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MessageTopicChangeActivity extends BaseActivity {
	/**
	 * Read from the CURRENT_PAGE_TYPE_KEY extra in onCreate; a value other than these two matches
	 * no case of its switch, so no list data or listeners beyond the title bar are set up.
	 */
	public final static int PAGE_TYPE_ADD_TOPIC = 0;
	public final static int PAGE_TYPE_CANCEL_TOPIC = 1;
	public final static String CURRENT_PAGE_TYPE_KEY = "current_page_type";
	public final static String MESSAGE_KEY = "message_key";
	private int currentPageType = PAGE_TYPE_ADD_TOPIC;
	/**
	 * The list instance the adapter was built with; prepareData refills it in place so the adapter
	 * keeps the same reference.
	 */
	private List<TopicAttachmentPO> adapterData = new ArrayList<TopicAttachmentPO>();
	/**
	 * Latest fetched topics, the source prepareData copies from; search clears it before each
	 * request and initTopics replaces it only on a non-empty reply.
	 */
	private List<TopicAttachmentPO> topics = new ArrayList<TopicAttachmentPO>();
	private MessagePO currentMessage = null;
	private ImageButton leftButton;
	private TextView titeName;
	private ListView list;
	private EditText searchName;
	private ProgressBar firstloading;
	private ImageView nodata;
	private LinearLayout search_container;
	private TextView new_btn;
	private MXThemeTitleBarButton title_right_btn;
	private ImageView remove_icon;
	private MessageTopicChangeHandler handler;
	private MessageTopicAdapter adapter;
	private Button newTopic;
	/**
	 * Counts search requests still waiting for a reply so the spinner hides only when the last one
	 * returns; being static, it is shared by every instance of this activity.
	 */
	private static int searchRefCount = 0;
	private WBMessageService service;
	private Handler searchHandler = null;
	/**
	 * Time of the last non-empty edit, used to decide whether the pending delayed search should be
	 * dropped.
	 */
	private long searchTimestamp = 0;
	private int searchSeq = 0; // id of the latest search sent
	private int searchClearSeq = 0; // id of the last search sent before the box was cleared
	private Intent resultIntent = new Intent();
	/**
	 * Starts at 0 and becomes RESULT_OK only after a save; handleBackKey calls setResult only in
	 * that case.
	 */
	private int resultCode = 0;
	/**
	 * May later point at the message thread's own list, the caller's "topics" extra or the
	 * adapter's selection list, so changes here can reach those lists.
	 */
	private List<TopicAttachmentPO> selectTopics = new ArrayList<TopicAttachmentPO>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mx_message_change_topic);
		service = new WBMessageService();
		leftButton = (ImageButton) findViewById(R.id.title_left_button);
		titeName = (TextView) findViewById(R.id.title_name);
		leftButton.setVisibility(View.VISIBLE);
		leftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				handleBackKey(null);
			}
		});
		list = (ListView) findViewById(R.id.list);
		firstloading = (ProgressBar) findViewById(R.id.firstloading);
		nodata = (ImageView) findViewById(R.id.nodata);
		search_container = (LinearLayout) findViewById(R.id.search_container);
		searchName = (EditText) findViewById(R.id.searchName);
		remove_icon = (ImageView) findViewById(R.id.remove_icon);
		new_btn = (TextView) findViewById(R.id.new_btn);
		title_right_btn = (MXThemeTitleBarButton) findViewById(R.id.title_right_button);
		newTopic = (Button) findViewById(R.id.new_topic);
		title_right_btn.setVisibility(View.VISIBLE);
		title_right_btn.setText(R.string.mx_save);
		titeName.setText(R.string.mx_work_circle_comment_topic);
		currentPageType = getIntent().getIntExtra(CURRENT_PAGE_TYPE_KEY, PAGE_TYPE_ADD_TOPIC);
		currentMessage = (MessagePO)getIntent().getSerializableExtra(MESSAGE_KEY);	
		handler = new MessageTopicChangeHandler();
		adapter = new MessageTopicAdapter(MessageTopicChangeActivity.this, adapterData, currentPageType);
		adapter.setHandler(handler);

		if (MXUIEngine.getInstance().getCircleManager().isAllowCreateTopicEnabled()) {
			newTopic.setVisibility(View.VISIBLE);
		} else {
			newTopic.setVisibility(View.GONE);
		}

		list.setAdapter(adapter);
		switch (currentPageType) {
			case PAGE_TYPE_ADD_TOPIC:
				//在adapter中添加对topic的选中和去除操作的监听器
				adapter.setmOnTopicSelectListener(new MessageTopicAdapter.onTopicSelectedListener() {
					@Override
					public void onSelect(TopicAttachmentPO topic) {
						if(selectTopics.contains(topic)) {
							selectTopics.remove(topic);
						} else {
							selectTopics.add(topic);
						}
					}
				});
				
				searchName.setHint(R.string.mx_hint_search_topic);
				new_btn.setVisibility(View.GONE);
				new_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						nodata.setVisibility(View.GONE);
						searchName.setText("");
						searchRefCount = 0;
					}
				});
				newTopic.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(MessageTopicChangeActivity.this, TopicCreateActivity.class);
						startActivityForResult(intent, TOPIC_CREATE_CODE);
					}
				});
				title_right_btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Joins the selected ids with commas, e.g. ids 3, 7 and 9 give "3,7,9"; an
						// empty selection gives "".
						StringBuilder s = new StringBuilder();
						for(int i = 0; i < selectTopics.size(); i++) {
							if(i < selectTopics.size() - 1) {
								s.append(selectTopics.get(i).getId());
								s.append(",");
							} else {
								s.append(selectTopics.get(i).getId());
							}
						}
						String topicsIds = s.toString(); //获取选中的topics的id串
						
						// With a message, the server call must succeed before the thread's topics
						// are replaced by the returned list and the page closes with RESULT_OK.
						if(currentMessage != null) {
							service.addMessageTopics(currentMessage.getThreadVO().getId(), topicsIds,
									new WBViewCallBack(MessageTopicChangeActivity.this, true, getResources().getString(R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_warning_dialog_in_progress)) {
										@Override
										public void success(Object result) {
											List<TopicAttachmentPO> topics = (List<TopicAttachmentPO>) result;
											currentMessage.getThreadVO().setTopics(topics);
											resultCode = Activity.RESULT_OK;
											handleBackKey(null);
										}
									});
						} else {
							//不是从示消息列表进入，而是作为发送消息页面的中间页面，返回选中的话题列表
							resultCode = Activity.RESULT_OK;
							handleBackKey(selectTopics);
								
						}
					}
				});

				// Hides the keyboard when the list is touched; returning false lets the list still
				// handle the touch for scrolling and clicks.
				list.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (searchName != null) {
							InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(searchName.getWindowToken(), 0);
						}
						return false;
					}
				});
				search_container.setVisibility(View.VISIBLE);
				searchName.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
					}

					@Override
					public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
						// Cleared box: marking every search sent so far as stale through
						// searchClearSeq makes their late replies be ignored, and the immediate
						// empty message sends searchHandler down its initTopics branch.
						if (charSequence.toString().trim().length() == 0) {
							title_right_btn.setVisibility(View.VISIBLE);
							titeName.setText(R.string.mx_work_circle_comment_topic);
							remove_icon.setVisibility(View.GONE);
							new_btn.setVisibility(View.GONE);
							searchRefCount = 0;
							searchClearSeq = searchSeq;
							searchHandler.removeMessages(0);
							Message message = searchHandler.obtainMessage(0, charSequence.toString());
							searchHandler.sendMessage(message);
						} else {
							title_right_btn.setVisibility(View.GONE);
							titeName.setText(R.string.mx_work_circle_message_item_topic);
							new_btn.setVisibility(View.VISIBLE);
							remove_icon.setVisibility(View.VISIBLE);
							// Debounce: each edit posts a search 500 ms later, and an edit within
							// 500 ms of the previous one drops the pending one. Typing "a" at t=0
							// and "ab" at t=300 removes the "a" message, so only "ab" runs, at
							// t=800.
							long currentTimestamp = System.currentTimeMillis();
							if (currentTimestamp - searchTimestamp < 500) {
								searchHandler.removeMessages(0);
							}
							searchTimestamp = currentTimestamp;
							Message message = searchHandler.obtainMessage(0, charSequence.toString());
							searchHandler.sendMessageDelayed(message, 500);
						}
					}

					@Override
					public void afterTextChanged(Editable editable) {
					}
				});

				remove_icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						nodata.setVisibility(View.GONE);
						searchName.setText("");
						searchRefCount = 0;
					}
				});

				searchHandler = new Handler() {
					@Override
					public void handleMessage(android.os.Message msg) {
						final String condition = (String) msg.obj;
						if (condition != null && condition.trim().length() != 0) {
							// Incremented on the main thread when the delayed message fires, so
							// each search that actually runs gets a larger number than every
							// earlier one.
							final int seq = ++searchSeq;
							ThreadPoolManager.getGlobalSingleThreadPool().submit(new Runnable() {
								@Override
								public void run() {
									try {
										// The pool task only hands the work back to the UI thread,
										// so the counter, views and service call below are all
										// touched on the main thread.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												// A search numbered at or below searchClearSeq was
												// sent before the box was last cleared and is
												// dropped.
												if (seq <= searchClearSeq) {
													return;
												}
												searchRefCount++;
												firstloading.setVisibility(View.VISIBLE);
												// The old results are dropped before the reply
												// arrives. An empty or null reply then leaves the
												// list empty and shows the no-data image. Replies
												// from older searches are ignored.
												topics.clear();
												service.searchMessageTopic(condition, new WBViewCallBack(MessageTopicChangeActivity.this) {
													@Override
													public void success(Object result) {
														if (seq <= searchClearSeq) {
															return;
														}
														// Every reply from a search that was not cleared
														// decrements the counter, even one that is too old
														// to show, so the spinner stays until the newest
														// reply is in.
														searchRefCount--;
														if (searchRefCount == 0) {
															firstloading.setVisibility(View.GONE);
														}
														// Only the reply to the newest search is applied to
														// the list.
														if (seq != searchSeq) {
															return;
														}
														if (result != null) {
															List<TopicAttachmentPO> list = (List<TopicAttachmentPO>) result;
															//将已选中的话题设为选中状态
															selectTopics = adapter.getSelectTopicList();
															for(TopicAttachmentPO topic : selectTopics) {
																for(TopicAttachmentPO listTopic : list) {
																	if(listTopic.getName().equals(topic.getName())) {
																		listTopic.setChecked(true);
																	}
																}
															}
															if (list != null && !list.isEmpty()) {
																topics.addAll(list);
															}
														}
														// Also runs for a null result, so the cleared list
														// is shown as no data.
														prepareData();
													}

													@Override
													public void failure(MXError error) {
														super.failure(error);
														if (seq <= searchClearSeq) {
															return;
														}
														searchRefCount--;
														if (searchRefCount == 0) {
															firstloading.setVisibility(View.GONE);
														}
													}
												});
											}
										});

									} catch (Exception e) {
										MXLog.e("mx_app_warning", e);
									}
								}
							});

						} else {
							// An empty or blank condition reloads the full topic list instead of
							// searching.
							initTopics();
						}
					}
				};
				
				// The starting selection is the message thread's topics, or the "topics" extra
				// when the page acts as a step of message sending.
				if(currentMessage != null) {
					selectTopics = currentMessage.getThreadVO().getTopics();
				} else {
					selectTopics = (ArrayList<TopicAttachmentPO>)getIntent().getSerializableExtra("topics");
				}
				if(selectTopics == null) {
					selectTopics = new ArrayList<TopicAttachmentPO>();
				}
				initTopics();
				break;
			case PAGE_TYPE_CANCEL_TOPIC:
				// Cancel mode only lists the message's current topics; it sets up no search or
				// save handling.
				if(currentMessage != null) {
					List<TopicAttachmentPO> topics = currentMessage.getThreadVO().getTopics();
					if(topics != null && !topics.isEmpty()) {
						this.topics.addAll(topics);
						prepareData();
					}
				}
				break;
		}
	}

	/**
	 * Copies topics into the adapter's list. On a non-empty list it refreshes the adapter and
	 * merges the adapter's selection into selectTopics, skipping entries already present.
	 */
	private void prepareData() {
		adapterData.clear();
		adapterData.addAll(topics);
		if (adapterData.isEmpty()) {
			nodata.setVisibility(View.VISIBLE);
		} else {
			nodata.setVisibility(View.GONE);
			adapter.notifyDataSetChanged();
			
			//将已选中的话题放入已选话题列表(selectTopics)
			for(TopicAttachmentPO topic : adapter.getSelectTopicList()) {
				if(!selectTopics.contains(topic)) {
					selectTopics.add(topic);
				}
			}
		}
	}

	/**
	 * A null condition asks for all topics. Entries whose name matches a selected topic are
	 * checked, and an empty or null reply leaves the previous topics in place before prepareData
	 * runs.
	 */
	public void initTopics() {
		firstloading.setVisibility(View.VISIBLE);
		nodata.setVisibility(View.GONE);
		service.searchMessageTopic(null, new WBViewCallBack(MessageTopicChangeActivity.this) {
			@Override
			public void success(Object result) {
				firstloading.setVisibility(View.GONE);
				if (result != null) {
					List<TopicAttachmentPO> list = (List<TopicAttachmentPO>) result;
					//将已选中的话题设为选中状态
					for(TopicAttachmentPO topic : selectTopics) {
						for(TopicAttachmentPO listTopic : list) {
							if(listTopic.getName().equals(topic.getName())) {
								listTopic.setChecked(true);
							}
						}
					}
					if (list != null && !list.isEmpty()) {
						MessageTopicChangeActivity.this.topics.clear();
						MessageTopicChangeActivity.this.topics.addAll(list);
					}
				}
				prepareData();
			}

			@Override
			public void failure(MXError error) {
				firstloading.setVisibility(View.GONE);
				super.failure(error);
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				// The back key goes through handleBackKey so a completed save still returns its
				// result.
				return handleBackKey(null);
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * After a save it returns the message with the UPDATE operator when one was given, otherwise
	 * the topics argument; it always finishes the activity and reports the key as handled.
	 */
	private boolean handleBackKey(List<TopicAttachmentPO> topics) {
		if(resultCode == Activity.RESULT_OK) {
			if(currentMessage != null) {
				resultIntent.putExtra("message", currentMessage);
				resultIntent.putExtra("operator", MessageOperator.UPDATE);
			} else {
				//返回新选中的（此方法需调用者接收返回的intent）
				resultIntent.putExtra("topics", (Serializable) topics);
			}
			setResult(resultCode, resultIntent);
		}
		finish();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Returning without data, as a cancelled create screen may do, does nothing.
		if (data == null)
			return;
		switch (requestCode) {
			case TOPIC_CREATE_CODE:
				// Creates the named topic on the server, adds it to the selection, then reloads
				// the full list so the new topic shows up checked by its name.
				final String topicName = data.getStringExtra("topic_name");
				service.createMessageTopic(topicName, new WBViewCallBack(MessageTopicChangeActivity.this, true, getResources()
						.getString(R.string.mx_warning_dialog_title), getResources().getString(R.string.mx_warning_dialog_in_progress)) {
					@Override
					public void success(Object result) {
						TopicAttachmentPO topic = (TopicAttachmentPO) result;
						//将新创建的话题加入已选列表
						selectTopics.add(topic);
						initTopics();
					}
				});
				break;
		}

	}

	/**
	 * Request code used when starting TopicCreateActivity and matched again in onActivityResult.
	 */
	final private int TOPIC_CREATE_CODE = 0;

	/**
	 * Handed to the adapter in onCreate; its handleMessage only reads msg.what.
	 */
	class MessageTopicChangeHandler extends Handler {

		@Override
		public void handleMessage(android.os.Message msg) {
			int messageType = msg.what;
		}
	}
}
