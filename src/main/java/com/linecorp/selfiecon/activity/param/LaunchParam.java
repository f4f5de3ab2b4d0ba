/*
 * Carries how the app was launched, plus the target ids, as a Parcelable that can be passed
 * between components. buildFromYcon and buildFromLine are the only ways to create one from
 * outside, since both constructors are private. getLineUser turns the ids into a LineUser target.
 */
package com.linecorp.selfiecon.activity.param;

import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.selfiecon.core.model.LaunchMode;
import com.linecorp.selfiecon.line.model.LineUser;

import jp.quatenex.android.commons.lang.StringUtils;

public class LaunchParam implements Parcelable {

    /**
     * Required by Parcelable; rebuilds instances through the private Parcel constructor.
     */
    public static final Parcelable.Creator<LaunchParam> CREATOR
            = new Parcelable.Creator<LaunchParam>() {

        @Override
        public LaunchParam createFromParcel(Parcel in) {
            return new LaunchParam(in);
        }

        @Override
        public LaunchParam[] newArray(int size) {
            return new LaunchParam[size];
        }
    };

    /**
     * 들어온 경로
     */
    public LaunchMode launchMode = LaunchMode.YCON_APP;

    /**
     * 전송대상
     */
    public String mid;
    public String gid;
    public String stickerId;

    private LaunchParam() {
    }

    /**
     * Fields must be read in the same order writeToParcel writes them: launchMode, then mid, then
     * gid.
     */
    private LaunchParam(Parcel in) {
        launchMode = (LaunchMode) in.readSerializable();
        mid = in.readString();
        gid = in.readString();
    }

    public static LaunchParam buildFromYcon() {
        LaunchParam param = new LaunchParam();
        param.launchMode = LaunchMode.YCON_APP;
        return param;
    }

    public static LaunchParam buildFromLine(String mid, String gid) {
        LaunchParam param = new LaunchParam();
        param.launchMode = LaunchMode.FROM_LINE;
        param.mid = mid;
        param.gid = gid;
        return param;
    }

    /**
     * The id is mid unless mid is empty, and then it is gid. isGroup depends only on gid. For
     * example, mid "a" with gid "g" gives id "a" and isGroup true; mid "a" with an empty gid gives
     * isGroup false.
     */
    public LineUser getLineUser() {
        String lineId = mid;
        if (StringUtils.isEmpty(mid)) {
            lineId = gid;
        }
        LineUser lineUser = new LineUser(lineId, "", "");
        lineUser.isGroup = false;
        if (StringUtils.isNotEmpty(gid)) {
            lineUser.isGroup = true;
        }
        return lineUser;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(launchMode);
        dest.writeString(mid);
        dest.writeString(gid);
    }
}
