/*
 * Stand-in for the maker's common library's bean container (not served by any registry): one
 * process-wide registry of beans by type.
 */
package jp.quatenex.android.common.container;

import java.util.concurrent.ConcurrentHashMap;

public class BeanContainerImpl implements BeanContainer {

    private static final BeanContainerImpl INSTANCE = new BeanContainerImpl();

    private final ConcurrentHashMap<Class<?>, Object> beans = new ConcurrentHashMap<Class<?>, Object>();

    public static BeanContainerImpl instance() {
        return INSTANCE;
    }

    @Override
    public <T> void registerBean(Class<T> type, T bean) {
        beans.put(type, bean);
    }

    @Override
    public <T> T getBean(Class<T> type) {
        return type.cast(beans.get(type));
    }
}
