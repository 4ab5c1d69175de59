/*
 * A single callback that reports a delete click with its view and position.
 */
package com.m123.chat.android.library.listener;

import android.view.View;

/**
 * Callback of {@link CustomItemOnClickListener}.
 */
public interface OnCustomItemClickListener {
	void OnDeleteItemClick(View view, int position);
}
