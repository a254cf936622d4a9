package com.welbefen.kit.utils;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Static helpers that install a layout manager on a RecyclerView; each call replaces any layout
 * manager already set.
 */
public class RecyclerViewUtil {

    /**
     * 垂直列表布局管理器
     *
     * @param context      context
     * @param recyclerView RecyclerView
     */
    public static void vertical(Context context, RecyclerView recyclerView) {
        recyclerView.setLayoutManager(
                new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
    }

    /**
     * 水平列表布局管理器
     *
     * @param context      context
     * @param recyclerView RecyclerView
     */
    public static void horizontal(Context context, RecyclerView recyclerView) {
        recyclerView.setLayoutManager(
                new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    /**
     * 网格列表布局管理器
     *
     * @param context      context
     * @param spanCount    网格的行数或者列数。垂直网格有spanCount列，水平网格有spanCount行
     * @param recyclerView RecyclerView
     */
    public static void grid(Context context, int spanCount, RecyclerView recyclerView) {
        // Always a vertical grid, so spanCount is the number of columns here; the horizontal case
        // in the doc comment is never produced.
        recyclerView.setLayoutManager(
                new GridLayoutManager(context, spanCount, GridLayoutManager.VERTICAL, false));
    }

}
