/*
 * Shows one coupon passed in as JSON: its note, title, picture, end date and price. When the
 * coupon carries exactly one type, it also shows a status and an action button chosen by that
 * type. The picture either loads at once or arrives later through imageHandler, and tapping it
 * opens the image viewer on the same URL. The action buttons hand off to the first or second
 * service through DataService.
 */
package com.bellelor.android.superkfc.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.hp.mit.atmobile.kfc.R;
import com.hp.smartmobile.SmartMobile;
import com.hp.smartmobile.service.DownloadService;
import com.smart.sdk.android.ui.BaseActivity;
import com.bellelor.android.superkfc.vo.Coupon;
import com.bellelor.mos.atmobile.uiwidget.ImageShowActivity;
import manager.CouponManager;
import manager.DataService;
import util.DisplayScaler;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 电子券详情
 * 
 *
 */
public class CouponDetailActivity extends BaseActivity {
	CouponDetailActivity activity;
	
	ImageView couponImageView;
	LinearLayout couponLayout;
	TextView titleTextView;
	TextView descriptionTextView;
	TextView priceTextView;
	TextView dateTextView;
	TextView statusTextView;
	Button actionButton;
	
	Coupon coupon;
	
	/**
	 * Picture area size, 252 by 141 dp in pixels, computed on first use and applied to
	 * couponLayout in initViews.
	 */
	private Integer imageWidth,imageHeight;
	/**
	 * True until onDestroy; its value at the time of the call is what loadImage receives.
	 */
	boolean alive = false;
	
	private Handler imageHandler = new CouponImageHandler(this);
	
	// 服务
	DownloadService downloadService = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon_activity_detail);
		
		activity = this;
		
		alive = true;
		downloadService = (DownloadService)SmartMobile.singleton().getServiceLocator().lookupService("DOWNLOAD_SERVICE");
		initViews();
		loadCoupon();
	}
	
	/**
	 * 初始化界面
	 */
	private void initViews(){
		findViewById(R.id.common_iv_back).setOnClickListener(new CouponBackClickListener(this));
		couponImageView = (ImageView)findViewById(R.id.coupon_detail_iv_1);
		couponImageView.setOnClickListener(new CouponImageClickListener(this));
		titleTextView = (TextView)findViewById(R.id.coupon_detail_tv_3);
		couponLayout = (LinearLayout)findViewById(R.id.coupon_rl_3);
		dateTextView = (TextView)findViewById(R.id.coupon_tv_14);
		descriptionTextView = (TextView)findViewById(R.id.coupon_tv_11);
		priceTextView = (TextView)findViewById(R.id.coupon_tv_13);
		// Needs activity, set in onCreate before initViews, because the size getters convert dp
		// with it.
		CouponManager.getInstance().setLayoutSize(couponLayout,getImageWidth(),getImageHeight());
		statusTextView = (TextView)findViewById(R.id.coupon_tv_15);
		actionButton = (Button)findViewById(R.id.coupon_bt_1);
	}
	
	/**
	 * 读取电子券数据
	 */
	private void loadCoupon(){
		try{
			Bundle extras = getIntent().getExtras();
			String couponString = extras.getString("coupon");
			// The "coupon" extra is the coupon's JSON text; each field below is shown only when
			// present.
			coupon = CouponManager.getInstance().parseCoupon(new JSONObject(couponString));

			if(coupon!=null && coupon.getNote()!=null){
				titleTextView.setText(coupon.getNote());
			}

			if(coupon!=null && coupon.getTitle()!=null){
				descriptionTextView.setText(coupon.getTitle());
			}

			if(coupon!=null && coupon.getUrl()!=null){
				// No sizes are passed, and index 0 tags the download; CouponImageHandler ignores
				// the index because only one picture is loaded.
				Bitmap bitmap = CouponManager.getInstance().loadImage(activity,downloadService,alive,null,null,coupon.getUrl(),0,null,imageHandler);
				if(bitmap!=null){
					couponImageView.setImageBitmap(bitmap);
				}
			}

			if(coupon!=null && coupon.getEndTime()!=null){
				dateTextView.setText(DisplayScaler.formatDate(coupon.getEndTime()));
			}

			// 设定价格
			priceTextView.setText(String.valueOf(coupon.getPrice()));

			if(coupon!=null && coupon.getTppids()!=null){
				// Each branch needs exactly one type: 11 clears the status and hides the button,
				// while 12 and 13 show status text and a button bound to the first or second
				// service. Any other type, or several types, leaves status and button as the
				// layout defines them.
				if(coupon.getTppids().length()==1 && CouponManager.getInstance().hasType(coupon.getTppids(), 11)){
					// 设定状态
					statusTextView.setText("");
					actionButton.setVisibility(View.INVISIBLE);
				}else if(coupon.getTppids().length()==1 && CouponManager.getInstance().hasType(coupon.getTppids(), 12)){
					// 设定状态
					statusTextView.setText(R.string.coupon_tv_15_1);
					actionButton.setVisibility(View.VISIBLE);
					actionButton.setOnClickListener(new CouponActionListener(this));
				}else if(coupon.getTppids().length()==1 && CouponManager.getInstance().hasType(coupon.getTppids(), 13)){
					// 设定状态
					statusTextView.setText(R.string.coupon_tv_15_3);
					actionButton.setVisibility(View.VISIBLE);
					actionButton.setOnClickListener(new CouponSecondActionListener(this));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * 显示图片
	 * 
	 * @param option
	 */
	public void openImage(String option){
		Intent intent = new Intent(activity, ImageShowActivity.class);
		// The option is a JSON string that the viewer reads; CouponImageClickListener shows its
		// shape.
		intent.putExtra("option", option);
		startActivity(intent);
	}
	
	public Integer getImageWidth(){
		if(imageWidth==null || imageWidth==0){
			imageWidth = DisplayScaler.dipToPx(252, activity);
		}
		return imageWidth;
	}
	
	public Integer getImageHeight(){
		if(imageHeight==null || imageHeight==0){
			imageHeight = DisplayScaler.dipToPx(141, activity);
		}
		return imageHeight;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		alive = false;
	}

	static class CouponBackClickListener implements View.OnClickListener {
		private final CouponDetailActivity activity;

		CouponBackClickListener(CouponDetailActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			activity.finish();
		}
	}

	/** The coupon's picture, titled with its note, in the image viewer. */
	static class CouponImageClickListener implements View.OnClickListener {
		private final CouponDetailActivity activity;

		CouponImageClickListener(CouponDetailActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			try {
				JSONObject file = new JSONObject().put("title", activity.coupon.getNote()).put("url", activity.coupon.getUrl());
				// Builds {"files":[{"title":note,"url":url}],"curr":0}: a single picture, shown
				// first.
				activity.openImage(new JSONObject().put("files", new JSONArray().put(file)).put("curr", 0).toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** A takeaway coupon (12) is used in the first service (ordering food sent home). */
	static class CouponActionListener implements View.OnClickListener {
		private final CouponDetailActivity activity;

		CouponActionListener(CouponDetailActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			DataService.getInstance().openService(activity, DataService.getInstance().getFirstServiceUrl(), false);
		}
	}

	/** A buffet coupon (13) is used in the second service. */
	static class CouponSecondActionListener implements View.OnClickListener {
		private final CouponDetailActivity activity;

		CouponSecondActionListener(CouponDetailActivity activity) {
			this.activity = activity;
		}

		public void onClick(View v) {
			DataService.getInstance().openService(activity, DataService.getInstance().getSecondServiceUrl(), false);
		}
	}

	/** The downloaded picture of the coupon. */
	static class CouponImageHandler extends Handler {
		private final CouponDetailActivity activity;

		CouponImageHandler(CouponDetailActivity activity) {
			this.activity = activity;
		}

		@Override
		public void handleMessage(Message msg) {
			// Sets the image whatever msg.arg1 is, since only one download is started on this
			// screen.
			activity.couponImageView.setImageBitmap((Bitmap) msg.obj);
		}
	}
}
