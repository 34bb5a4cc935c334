/*
 * Lists the signed-in user's messages page by page in a pull-down list. loadMessagePage asks
 * DataService for a page starting from a given message id, with null meaning the first page.
 * refreshHandler appends each parsed page to messages, which MessageAdapter renders, and updates
 * the "more" footer from a count in the result bundle. Tapping a row selects it and shows its
 * detail button. That button marks the message read on the server, flags the items read locally
 * through messageHandler, and opens the message's link. The messages list is shared by the adapter
 * and MsgPullDownListener.
 */
package com.bellelor.android.superkfc.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.DownloadService;
import com.hp.smartmobile.service.UiService;
import com.smart.sdk.android.ui.BaseActivity;
import com.bellelor.android.superkfc.vo.AlertInfo;
import com.bellelor.android.superkfc.vo.MessageItem;
import com.bellelor.android.superkfc.widget.PullDownView;
import com.bellelor.android.superkfc.widget.SlideView;

import java.util.ArrayList;
import java.util.List;

import manager.AuthApi;
import manager.DataService;
import util.DisplayScaler;

public  class MsgActivity  extends BaseActivity{
	MsgActivity activity;
	
	PullDownView pullDownView;
	com.bellelor.android.superkfc.vo.UserInfo userInfo;
	
	private ListView listView;
	
    	private UiService uiService;
    	/**
    	 * Appended to by refreshHandler and cleared by MsgPullDownListener.onRefresh; the adapter
    	 * reads it directly for counts and rows.
    	 */
    	List<MessageItem> messages = new ArrayList<MessageItem>();
	
	MessageAdapter adapter;
	SlideView slideView;
	private boolean alive = false;
	DownloadService downloadService = null;
	boolean loading = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.msg_activity_main);
		activity = this;
		downloadService = (DownloadService)SmartMobile.singleton().getServiceLocator().lookupService("DOWNLOAD_SERVICE");
		uiService = (UiService)SmartMobile.singleton().getServiceLocator().lookupService("UI_SERVICE");
		// getUserId() is called on this right away, so onCreate needs a non-null user here.
		userInfo = AuthApi.getInstance().getUser(this);
		alive = true;
		initBackButton();
		initList();
		loadMessagePage(null, userInfo.getUserId());
	}
	
    private void initBackButton() {
		View closebt = findViewById(R.id.common_iv_back);
		closebt.setOnClickListener(new OnClickListener(){
				public void onClick(View arg0) {
					activity.finish();
				}
			}
		);
	}
    
	private void initList() {
		pullDownView = (PullDownView) findViewById(R.id.address_listview_1);
		pullDownView.setOnPullDownListener(new MsgPullDownListener(this));
		pullDownView.getListView().setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position counts the list header, so the first message, at position 1,
				// becomes index 0; only that row then shows its detail button.
				adapter.mSelectedItem = position-1; // header也算在position中
				adapter.notifyDataSetChanged();
			}
		});
		listView = pullDownView.getListView();
		pullDownView.getListView().setClickable(false);
		pullDownView.getListView().setSelector(new ColorDrawable(0));
		adapter = new MessageAdapter(this, this);
		listView.setAdapter(adapter);
		pullDownView.setAutoLoad(true, 1);
		
	}
	
	// 把消息标记为已读并进入详情页
	public void openMessage(MessageItem message) {
		// The server call, the local read flags and the link are started in this order without
		// waiting for the server's answer.
		readMessage(message.getId(), userInfo.getUserId());
		messageHandler.obtainMessage(1).sendToTarget();
		DataService.getInstance().openLink(activity, message.getOption(), new AlertInfo(false, "详情"));
	}
	
	Handler messageHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 0:
				// The empty state hides the list, shows the placeholder view and alerts.
				pullDownView.setVisibility(View.GONE);
				findViewById(R.id.login_tv_1).setVisibility(View.VISIBLE);
				uiService.alert("暂无任何消息");
				break;
			// Calls setRead(true) on every item in messages, after the adapter has been notified.
			case 1:
				adapter.notifyDataSetChanged();
				for(int i=0; i<messages.size(); i++){
					messages.get(i).setRead(true);
				}
				break;
			case 2:
				break;
			// what=3 shows the text that getTitle() returns on the AlertInfo in msg.obj.
			case 3:
				uiService.alert(((AlertInfo)msg.obj).getTitle());
				break;
			}
		}
	};
	// 在服务器上把消息标为已读
	public void readMessage(String messageId, String userId) {
		DataService.getInstance().readMessage(activity,
			messageId,  
			userId,
			new ActionListener(){
				public void action(String method, Object result) {
					// Results arrive as what=0, which refreshes the adapter and calls setAutoLoad(true, 1)
					// on the list.
					Message msg = refreshHandler.obtainMessage(0);
					msg.obj = result;
					msg.sendToTarget();
				}
				public void action(Object sender, Object result) {}
				public void action(String actionName, Object retObj,
						Object param1, Object param2, Object param3) {}
		});
	}
	
	public void loadMessagePage(String messageId, String userId) {
		// Each page result goes to refreshHandler as what=1, with the result bundle copied into
		// the Message data.
		DataService.getInstance().requestMessages(activity, messageId, userId, new ActionListener(){
			public void action(String method, Object result) {
				Message msg = refreshHandler.obtainMessage(1);
				msg.obj = result;
				msg.setData(((TaskResult) result).getData());
				msg.sendToTarget();
			}
			public void action(Object sender, Object result) {}
			public void action(String actionName, Object retObj,
					Object param1, Object param2, Object param3) {}
		});
		
	}
	
	
	// 接收刷新处理结果
	private Handler refreshHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
                    adapter.notifyDataSetChanged();
					  pullDownView.setAutoLoad(true, 1);
					break;
				case 1:
					// The page's messages join the list; an error is alerted, no messages at all is the empty state.
					if (((TaskResult) msg.obj).getErrorCode() != 0) {
						messageHandler.obtainMessage(3, new AlertInfo(false, msg.getData().getString("errorMessage"))).sendToTarget();
					} else {
						// Appends rather than replaces, so a full reload depends on onRefresh
						// having cleared the list first.
						messages.addAll(DataService.getInstance().parseMessages(msg.getData().getString("data")));
						if (messages.isEmpty()) {
							messageHandler.sendEmptyMessage(0);
						}
					}
					adapter.notifyDataSetChanged();
					pullDownView.setAutoLoad(true, 1);
					// The result's "messages" int drives the footer: 12 shows it with 12, while 0
					// or a missing key hides it.
					int moreItems = msg.getData().getInt("messages");
					if(moreItems>0){
						pullDownView.showMoreShow(true, moreItems);
					}else{
						pullDownView.showMoreShow(false, 0);
					}
					break;
				case 2:
					break;
				default:
					break;
			}
		
		}
	
	};
	
	@Override
	protected void onPause() {

		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		alive = false;
	}

	/** The messages, the selected one with its button to its detail page; unread titles in dark, read ones in gray. */
	static class MessageAdapter extends BaseAdapter {
		/**
		 * The owning activity, whose messages list this adapter reads on every call, so a change
		 * to that list shows after notifyDataSetChanged.
		 */
		private final MsgActivity activity;
		private final Context context;
		/**
		 * -1 selects no row; the list's click listener sets it to the click position minus the
		 * header.
		 */
		public int mSelectedItem = -1;

		MessageAdapter(MsgActivity activity, Context context) {
			this.activity = activity;
			this.context = context;
		}

		public int getCount() {
			return activity.messages.size();
		}

		public Object getItem(int position) {
			return activity.messages.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView != null ? convertView
					: LayoutInflater.from(context).inflate(R.layout.msg_item, parent, false);
			final MessageItem item = activity.messages.get(position);
			TextView title = (TextView) view.findViewById(R.id.msg_item_tv_1);
			title.setText(item.getTitle());
			// Read items are drawn in the superkfc_dot_off color and unread ones in superkfc_dark,
			// picked per row from isRead().
			title.setTextColor(context.getResources().getColor(item.isRead() ? R.color.superkfc_dot_off : R.color.superkfc_dark));
			((TextView) view.findViewById(R.id.msg_item_tv_2)).setText(DisplayScaler.formatDate(item.getTime()));
			View detail = view.findViewById(R.id.msg_item_bt_1);
			detail.setVisibility(position == mSelectedItem ? View.VISIBLE : View.GONE);
			// A new listener is set on every bind, so a recycled row always opens the item now
			// shown in it.
			detail.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					activity.openMessage(item);
				}
			});
			return view;
		}
	}

	/** A pull starts the list again from the newest message; "more" asks for the page after the last one. */
	static class MsgPullDownListener implements PullDownView.OnPullDownListener {
		private final MsgActivity activity;

		MsgPullDownListener(MsgActivity activity) {
			this.activity = activity;
		}

		/**
		 * Clears first so the next page, which refreshHandler appends, becomes the whole list.
		 */
		public void onRefresh() {
			activity.messages.clear();
			activity.adapter.notifyDataSetChanged();
			activity.loadMessagePage(null, activity.userInfo.getUserId());
		}

		public void onMore() {
			List<MessageItem> messages = activity.messages;
			// With message ids a, b, c, the next request starts from c; an empty list asks for the
			// first page, as a refresh does.
			activity.loadMessagePage(messages.isEmpty() ? null : messages.get(messages.size() - 1).getId(),
					activity.userInfo.getUserId());
		}
	}
}
