/*
 * Holds the shared header views, the domain name label, a discovery activity reference and a set
 * of listener callbacks, so that separate parts of the home and discovery screens can reach each
 * other through one object. Each field is set and read through plain accessors with no checks.
 * Only switchNetwork adds behaviour: it forwards a network id to the registered
 * NetworkSwitchListener. The nested interfaces are the callback contracts that callers implement:
 * tab change, refresh and load-more, back handling, title position, refresh completion and network
 * switching.
 */
package com.welbefen.kit.ui.home;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.welbefen.kit.ui.news.activity.MXDiscoveryActivity;

public class DiscoverManager {

    private View headerView;
    private View examinationHeaderView;

    private TextView domainNameView;

    private MXDiscoveryActivity mDiscoverActivity;

    private TitlePositionChangeListener positionChangeListener;

    private HomeScreenBackListener backListener;

    private OnNewsRefreshListener RefreshListener;

    private OnNewsRefreshCompleListener refreshCompleListener;

    private NetworkSwitchListener networkSwitchListener;

    /**
     * Unlike the other fields this one is public, so it can be read or replaced directly as well
     * as through its accessors.
     */
    public ChangeCurrentTab changeCurrentTab;

    public View getHeaderView() {
        return headerView;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
    }

    public TextView getDomainNameView() {
        return domainNameView;
    }

    public void setDomainNameView(TextView domainNameView) {
        this.domainNameView = domainNameView;
    }

    /**
     * This accessor pair is named for a news activity but reads and writes mDiscoverActivity.
     */
    public MXDiscoveryActivity getmNewsActivity() {
        return mDiscoverActivity;
    }

    public void setmNewsActivity(MXDiscoveryActivity NewsActivity) {
        this.mDiscoverActivity = NewsActivity;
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

    public void setPositionChangeListener(
            TitlePositionChangeListener positionChangeListener) {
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

    public void setRefreshCompleListener(
            OnNewsRefreshCompleListener refreshCompleListener) {
        this.refreshCompleListener = refreshCompleListener;
    }

    public NetworkSwitchListener getNetworkSwitchListener() {
        return networkSwitchListener;
    }

    public void setNetworkSwitchListener(NetworkSwitchListener networkSwitchListener) {
        this.networkSwitchListener = networkSwitchListener;
    }

    /**
     * Does nothing when no listener is registered, so a call made before setNetworkSwitchListener
     * drops the id silently.
     */
    public void switchNetwork(int networkId) {
        if (networkSwitchListener != null) {
            networkSwitchListener.switchNetwork(networkId);
        }
    }

    public View getExaminationHeaderView() {
        return examinationHeaderView;
    }

    public void setExaminationHeaderView(View examinationHeaderView) {
        this.examinationHeaderView = examinationHeaderView;
    }

    public ChangeCurrentTab getChangeCurrentTab() {
        return changeCurrentTab;
    }

    public void setChangeCurrentTab(ChangeCurrentTab changeCurrentTab) {
        this.changeCurrentTab = changeCurrentTab;
    }

    /**
     * Receives a tab index; nothing here checks its range.
     */
    public interface ChangeCurrentTab {
        public void change(int index);
    }

    /**
     * Puts both list gestures, pull-to-refresh and load-more, in one listener.
     */
    public interface OnNewsRefreshListener {
        public void onRefresh();

        public void onLoadMore();
    }

    public interface HomeScreenBackListener {
        public boolean onBack(Context context);
    }

    public interface TitlePositionChangeListener {
        public void onChange(int position);
    }

    public interface OnNewsRefreshCompleListener {
        /**
         * stop refresh
         */
        public void onRefreshComplete();
    }

    public interface NetworkSwitchListener {
        public void switchNetwork(int networkId);
    }

}
