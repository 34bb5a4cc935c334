/*
 * Writes IOutput text into a TextView that the constructor makes scrollable. println appends a
 * newline after each message, and show, hide and clear change the view's visibility or empty it.
 */
package com.hp.smartmobile;

import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;

/**
 * Shows logs on a TextView
 * 
 */
public class TextViewOutput implements IOutput
{

	private TextView mTextView;

	public TextViewOutput(TextView tv)
	{
		this.mTextView = tv;
		this.mTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
	}
	
	@Override
	public void println(String msg)
	{
		mTextView.append(msg);
		mTextView.append("\n");
	}

	@Override
	public void print(String msg)
	{	
		mTextView.append(msg);
	}
	
	public void show()
	{
		mTextView.setVisibility(View.VISIBLE);
	}
	
	public void hide()
	{
		mTextView.setVisibility(View.GONE);
	}
	
	public void clear()
	{
		mTextView.setText("");
	}

}
