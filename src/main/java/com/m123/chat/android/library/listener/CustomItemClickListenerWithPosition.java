/*
 * Click listener that ties a fixed list position to a callback and forwards each click as a delete
 * request for that position.
 */
package com.m123.chat.android.library.listener;

import android.view.View;

public class CustomItemClickListenerWithPosition implements View.OnClickListener{

	private final int position;
	private final CustomItemClickListener callback;
	public CustomItemClickListenerWithPosition(CustomItemClickListener callback,int position){
		this.position = position;
		this.callback = callback;
	}
	
	@Override
	public void onClick(View v) {
		// A null callback makes the click a no-op.
		if (callback != null) {
			callback.onDeleteItemClick(v, position);
		}
	}
}
