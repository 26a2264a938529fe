/*
 * Refresh callback in which only onRefresh must be implemented; onfinish and onRefreshLoadMore
 * have empty default bodies, so subclasses override them only as needed.
 */
package com.valnorel.mobile.pullrefresh;

/** 
   * 用来监听下拉刷新动作，当下拉刷新触发的时候，此接口的方法会被调用。 
   */  
public abstract class MaterialRefreshListener {  
      
 
    //当下拉刷新被触发调用此方法 
    public abstract void onRefresh(MaterialRefreshLayout materialRefreshLayout);  
      

    public  void onfinish(){
        
    }
    public  void onRefreshLoadMore(MaterialRefreshLayout materialRefreshLayout){
        
    }
}
