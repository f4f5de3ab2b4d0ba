/*
 * Contract for image holders keyed by unique strings, plus a nested callback for clearing a
 * container.
 */
package com.linecorp.lineselfie.android.widget;

import java.util.Set;

public interface UniqueImageContainer {

    boolean hasUniqueKeySet();

    boolean setUniqueKey(String uniqueKey);

    void setUniqueKeySet(Set<String> uniqueKeySet);

    public interface Clearable {
        void clearImageContainer();
    }
}
