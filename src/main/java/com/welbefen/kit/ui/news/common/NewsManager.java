/*
 * Shared holder for the news screen: it keeps references to two header views, a domain-name text
 * view and the MXNewsActivity. It also stores one listener for each callback type declared here.
 * Callers register listeners through the setters and read them back through the getters, and a
 * later set replaces the earlier value. Only switchNetwork calls a stored listener itself, and it
 * does nothing when none is registered.
 */
package com.welbefen.kit.ui.news.common;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welbefen.kit.ui.news.activity.MXNewsActivity;

public class NewsManager {

    /**
     * Both header views are supplied from outside through their setters; nothing here creates or
     * inflates them.
     */
    private View headerView,
            examinationHeaderView;
    private TextView domainNameView;
    private MXNewsActivity mNewsActivity;
    private HomeScreenBackListener backListener;
    private TitlePositionChangeListener positionChangeListener;
    private OnNewsRefreshListener RefreshListener;
    private OnNewsRefreshCompleListener refreshCompleListener;
    private NetworkSwitchListener networkSwitchListener;
    /**
     * Public as well as exposed through a getter and setter, so it can be replaced either way.
     */
    public ChangeCurrentTab changeCurrentTab;

    /**
     * Single-method callback that receives a tab position.
     */
    public interface ChangeCurrentTab{

        public void change(int position);

    }

    /**
     * Callback receiving the id that switchNetwork forwards.
     */
    public interface NetworkSwitchListener{

        public void switchNetwork(int id);

    }

    /**
     * Callback receiving a title position.
     */
    public interface TitlePositionChangeListener{

        public void onChange(int position);

    }

    /**
     * Back callback that receives a Context and returns a boolean to whoever calls it.
     */
    public interface HomeScreenBackListener{

        public boolean onBack(Context mContext);

    }

    /**
     * 下来刷新的监听
     */
    public interface OnNewsRefreshListener {
        /**
         * 刷新
         */
        void onRefresh();

        /**
         * 加载更多
         */
        void onLoadMore();
    }

    /**
     * 下拉刷新完成后的监听
     */
    public interface OnNewsRefreshCompleListener{

        void onRefreshComplete();

    }

    public View getHeaderView() {
        return headerView;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public View getExaminationHeaderView() {
        return examinationHeaderView;
    }

    public void setExaminationHeaderView(View examinationHeaderView) {
        this.examinationHeaderView = examinationHeaderView;
    }

    public TextView getDomainNameView() {
        return domainNameView;
    }

    public void setDomainNameView(TextView domainNameView) {
        this.domainNameView = domainNameView;
    }

    public MXNewsActivity getmNewsActivity() {
        return mNewsActivity;
    }

    public void setmNewsActivity(MXNewsActivity mNewsActivity) {
        this.mNewsActivity = mNewsActivity;
    }

    public HomeScreenBackListener getBackListener() {
        return backListener;
    }

    public void setBackListener(HomeScreenBackListener backListener) {
        this.backListener = backListener;
    }

    public TitlePositionChangeListener getPositionChangeListener() {
        return positionChangeListener;
    }

    public void setPositionChangeListener(TitlePositionChangeListener positionChangeListener) {
        this.positionChangeListener = positionChangeListener;
    }

    public OnNewsRefreshListener getRefreshListener() {
        return RefreshListener;
    }

    public void setRefreshListener(OnNewsRefreshListener refreshListener) {
        RefreshListener = refreshListener;
    }

    public OnNewsRefreshCompleListener getRefreshCompleListener() {
        return refreshCompleListener;
    }

    public void setRefreshCompleListener(OnNewsRefreshCompleListener refreshCompleListener) {
        this.refreshCompleListener = refreshCompleListener;
    }

    public NetworkSwitchListener getNetworkSwitchListener() {
        return networkSwitchListener;
    }

    public void setNetworkSwitchListener(NetworkSwitchListener networkSwitchListener) {
        this.networkSwitchListener = networkSwitchListener;
    }

    /**
     * Forwards the id to the registered NetworkSwitchListener. With none registered, the call is
     * silently dropped.
     */
    public void switchNetwork(int id){
        if(networkSwitchListener != null)
            networkSwitchListener.switchNetwork(id);
    }

    public ChangeCurrentTab getChangeCurrentTab() {
        return changeCurrentTab;
    }

    public void setChangeCurrentTab(ChangeCurrentTab changeCurrentTab) {
        this.changeCurrentTab = changeCurrentTab;
    }
}
