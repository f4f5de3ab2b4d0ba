/*
 * Contract for flagging an object dirty with an id and then consuming that flag.
 */
package com.linecorp.lineselfie.android.resource.bo;

public interface AbleToSetDirty {

    public void setDirty(long dirtyId);

    public boolean getAndClearDirty();

    public long popDirtyId();

}
