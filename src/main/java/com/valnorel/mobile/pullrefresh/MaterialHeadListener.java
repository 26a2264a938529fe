/*
 * Callbacks for a custom header view of MaterialRefreshLayout, one per pull stage: start, pulling
 * and release with a fraction, refreshing, and completion, each given the layout itself.
 */
package com.valnorel.mobile.pullrefresh;

/** 
   * 自定义头部View需要用到的接口，当对MaterialRefreshLayout加入自定义头部的时进行调用的监听接口。 
   */  
public interface MaterialHeadListener {  
    //开始下拉的时候调用 
    void onBegin(MaterialRefreshLayout materialRefreshLayout);  
  
    //释放刷新的时候调用 
    void onRefreshing(MaterialRefreshLayout materialRefreshLayout);  
  
    //手指按在屏幕上下拉时调用 
    void onPull(MaterialRefreshLayout materialRefreshLayout, float fraction);  
  
    //手指放开时调用 
    void onRelease(MaterialRefreshLayout materialRefreshLayout, float fraction);  
      
    void onComlete(MaterialRefreshLayout materialRefreshLayout);
}
