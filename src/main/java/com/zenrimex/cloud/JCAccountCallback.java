package com.zenrimex.cloud;

import java.util.List;

/**
 * 账号查询回调
 */
public interface JCAccountCallback {
    /**
     * @param resultList 失败时为null
     */
    void onQueryUserStatusResult(int operationId, boolean result, List<JCAccountItem> resultList);
}
