/*
 * A unit row; the table adapter treats LocalId as its auto-increment key.
 */
package com.valnevik.yifa.database.model;

import com.raizlabs.android.dbflow.structure.BaseModel;

public class UnitModel extends BaseModel {
    public int LocalId;

    public String Name;

    public int Ordinal;

    public int isSelected;
}
