/*
 * Shared code and msg response fields that subclassed entities inherit.
 */
package com.valnevik.yifa.net.core.entity;

/**
 * Json对象的基类
 */
@SuppressWarnings("ALL")
public class JsonEntity {

    public int code;
    public String msg;

}
