package com.valnevik.yifa.net.core.entity;

/**
 * 默认的空Entity对象
 */
@SuppressWarnings("ALL")
public class EmptyEntity extends JsonEntity {
}
