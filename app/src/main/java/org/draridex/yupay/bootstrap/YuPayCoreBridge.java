/*
 * Lifecycle contract the plugin calls on the reflectively loaded core.
 */
package org.draridex.yupay.bootstrap;

import org.draridex.yupay.Yupay;

public interface YuPayCoreBridge {

    void onLoad(Yupay plugin) throws Exception;

    void onEnable() throws Exception;

    void onDisable() throws Exception;
}
