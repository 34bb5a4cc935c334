/*
 * Button that acts as a spinner: init installs a SpinnerClickListener on itself and starts with an
 * empty item list. setData and setOnItemSelectedListener store the list and listener in fields
 * visible within the package.
 */
package com.bellelor.brandkfc.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.Button;

import java.util.ArrayList;

public class MySpinner extends Button{
	
	Context context=null;
	AdapterView.OnItemSelectedListener itemSelectedListener=null;
	ArrayList<String> items=null;
	SpinnerPopup dropdown=null;

	/**
	 * Set only by the hour-and-minute constructor; the other constructors leave both null.
	 */
	Integer hour;
	Integer minute;
	
	public MySpinner(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public MySpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public MySpinner(Context context,int hour,int minute) {
		this(context, null);
		this.hour=hour;
		this.minute=minute;
	}
	
	private void init(Context context) {
		this.context=context;
		items=new ArrayList<String>();
		SpinnerClickListener buttonClickListener=new SpinnerClickListener(this);
		setOnClickListener(buttonClickListener);
	}

	public void setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener) {
		this.itemSelectedListener=listener;
	}
	
	public void setData(ArrayList<String> items) {
		// Keeps the caller's list itself, so later changes to it show here.
		this.items=items;
	}
	
}
