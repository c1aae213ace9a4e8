/*
 * Callbacks for a permission request's outcome: granted, with or without the permission list,
 * denied, or a rationale to show.
 */
package com.valnevik.yifa.net.core.handler;

@SuppressWarnings("ALL")
public interface PermissionResultCallBack {

    void onPermissionGranted();

    void onPermissionGranted(String... permissions);

    void onPermissionDenied(String... permission);

    void onRationalShow(String... permission);
}
