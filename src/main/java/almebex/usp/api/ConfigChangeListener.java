/*
 * Callback that Config invokes with a ConfigChangeEvent after each background refresh.
 */
package almebex.usp.api;

/**
 * 配置文件变化事件
 */
public interface ConfigChangeListener {
    void onChange(Config.ConfigChangeEvent e);
}
