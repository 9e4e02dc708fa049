package com.dr.culturalglory.util.permission;

/**
 * 权限申请结果回调
 */
public interface PermissionListener {

    /**
     * 所有权限都已获得
     *
     * @param permission 申请的权限
     */
    void permissionGranted(String[] permission);

    /**
     * 有权限被拒绝
     *
     * @param permission 被拒绝的权限
     */
    void permissionDenied(String[] permission);
}
