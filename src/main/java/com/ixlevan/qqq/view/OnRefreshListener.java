package com.ixlevan.qqq.view;

public interface OnRefreshListener {
	/**
	 * loading more data
	 */
	void onLoadingMore();

	/**
	 * The flag tells the implementer whether to show or hide its refresh control.
	 */
	void showRefreshButtom(boolean show);
}
