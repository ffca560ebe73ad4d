package com.ixlevan.qqq.listener;

/**
 * 搜索结果回调接口
 */
public interface SearchViewListener {

    /**
     * 当搜索框 文本改变时 触发的回调 ,更新自动补全数据
     * 
     * @param text 搜索文本
     */
    void onRefreshAutoComplete(String text);

    /**
     * 点击搜索键时edit text触发的回调
     * 
     * @param text 文本内容
     */
    void onSearch(String text);
    
    /**
     * 点击搜索条目的回调
     * 
     * @param text text
     */
    
    void onClickItem(String text);
}
