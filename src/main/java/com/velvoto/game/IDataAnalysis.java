package com.velvoto.game;

/**
 * 数据收集接口
 */

public interface IDataAnalysis {
    /**
     * 统计帐号信息
     * @param account
     */
    public void anylysis(String account);
}
