/*
 * Stand-in for the maker's common library's bean container (not served by any registry): a
 * registry of shared objects looked up by their type.
 */
package jp.quatenex.android.common.container;

public interface BeanContainer {

    /**
     * Registers bean under type, replacing any bean registered under that type before.
     */
    <T> void registerBean(Class<T> type, T bean);

    /**
     * The bean registered under type, or null when none is.
     */
    <T> T getBean(Class<T> type);
}
