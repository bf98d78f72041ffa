package com.calvovex.poster.widget;

/**
 * 加载状态
 */
public enum LoadingState {

    /**
     * 加载中
     */
    LOADING,

    /**
     * 加载完成
     */
    FINISH,

    /**
     * 没有更多数据
     */
    NO_MORE_DATA,

    /**
     * 加载失败
     */
    LOAD_FAILED;
}
