/*
 * Click listener that remembers a list position and, on each click, passes the view and that
 * position to the callback's delete handler.
 */
package com.m123.chat.android.library.listener;

import android.view.View;

public class CustomItemOnClickListener implements View.OnClickListener{

	private final int position;
	private final OnCustomItemClickListener callback;
	public CustomItemOnClickListener(OnCustomItemClickListener callback,int position){
		this.position = position;
		this.callback = callback;
	}
	
	@Override
	public void onClick(View v) {
		// With no callback the click is ignored.
		if (callback != null) {
			callback.OnDeleteItemClick(v, position);
		}
	}
}
