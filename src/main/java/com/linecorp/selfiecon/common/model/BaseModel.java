package com.linecorp.selfiecon.common.model;

import com.linecorp.selfiecon.utils.HandyToStringBuilder;

/**
 * {@link #toString} 메소드를 재정의 한다는 것만 다릅니다.
 */
public abstract class BaseModel {

    /**
     * Every subclass gets this unless it overrides toString again.
     */
    @Override
    public String toString() {
        return HandyToStringBuilder.toString(this);
    }
}
