/*
 * Holds a name string and an integer id in public fields, with no behaviour.
 */
package com.valnevik.yifa.net.custom.helper;

public class UnitJson {

    public String Name;
    public int Id;
}
