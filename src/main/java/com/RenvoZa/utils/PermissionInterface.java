package com.RenvoZa.utils;

import android.support.annotation.NonNull;

/**
 * 权限请求的回调
 */
public interface PermissionInterface {

    /**
     * 权限请求成功的回调
     *
     * @param requestCode 请求码
     */
    void requestPermissionsSuccess(int requestCode);

    /**
     * 权限请求被拒绝的回调
     *
     * @param requestCode  请求码
     * @param permissions  权限名称集合
     * @param grantResults 授权结果
     */
    void requestPermissionsFail(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);

    /**
     * @param requestKey 权限组对应的key
     * @return 该key对应的权限
     */
    String[] getPermissions(@NonNull String requestKey);
}
