package com.fx.fish.utils;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The list wrapper of most replies: the items, and for paged lists the page information.
 */
public class DataInfo<T> {
    /**
     * Takes either spelling of each key; a key that is missing leaves its field null.
     */
    @SerializedName(value = "DataInfo", alternate = {"dataInfo"})
    private List<T> dataInfo;
    @SerializedName(value = "PageInfo", alternate = {"pageInfo"})
    private List<PageInfo> pageInfo;

    public List<T> getDataInfo() {
        return dataInfo;
    }

    public List<PageInfo> getPageInfo() {
        return pageInfo;
    }
}
