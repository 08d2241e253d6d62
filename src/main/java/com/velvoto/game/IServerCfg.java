/*
 * Supplies the settings the lower layer reads: plugin name by index, channel, login server address
 * and a device id.
 */
package com.velvoto.game;

/**
 * 底层所需的配置信息
 */

public interface IServerCfg {
    public String getPluginName(int i);

    public String getChannel();

    public String getLoginServerIp();

    public int getLoginServerPort();

    public String getDeviceId_2();
}
