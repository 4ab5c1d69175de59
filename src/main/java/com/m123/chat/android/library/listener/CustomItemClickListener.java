/*
 * A single callback that reports a delete click on the view at a position.
 */
package com.m123.chat.android.library.listener;

import android.view.View;

/**
 * Callback of {@link CustomItemClickListenerWithPosition}.
 */
public interface CustomItemClickListener {
	void onDeleteItemClick(View v, int position);
}
