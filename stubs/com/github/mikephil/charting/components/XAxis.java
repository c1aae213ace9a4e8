// Stand-in for MPAndroidChart v3.0.0-beta1 (com.github.mikephil.charting), written for this project: only what the app calls.
package com.github.mikephil.charting.components;

/**
 * 横轴，标签画在图的上方或下方。
 */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition position = XAxisPosition.TOP;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public XAxisPosition getPosition() {
        return position;
    }
}
