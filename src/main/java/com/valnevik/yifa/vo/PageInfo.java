package com.valnevik.yifa.vo;

/**
 * 数据分页对象
 */
public class PageInfo {
    //页号
    public int PageIndex = -1;
    //数据量
    public int PageLength = 10;
    //总条数
    public int TotalCount;
    //排序列
    public String SortedColumn = "CreatedTime";
    //排序方式
    public int SortOrder = 2;
}
