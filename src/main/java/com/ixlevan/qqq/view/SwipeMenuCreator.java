package com.ixlevan.qqq.view;

/**
 * 滑动菜单的创建接口
 *
 */
public interface SwipeMenuCreator {

	/**
	 * 创建菜单
	 *
	 * @param menu
	 */
	void create(SwipeMenu menu);
}
