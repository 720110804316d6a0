package com.gardemex.utils;

/**
 * This callback will be called when the user grants the app with required permission
 */
public interface PermissionGrantedCallback {
    void onPermissionGranted();
}
