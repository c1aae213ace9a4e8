// Stand-in for MPAndroidChart v3.0.0-beta1 (com.github.mikephil.charting), written for this project: only what the app calls.
package com.github.mikephil.charting.components;

/**
 * 纵轴（左侧或右侧）。
 */
public class YAxis extends AxisBase {
}
