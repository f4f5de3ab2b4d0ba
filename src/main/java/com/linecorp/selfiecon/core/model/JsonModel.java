/*
 * Groups the container types that parsed json is mapped onto: two lists of HeadShotItem under
 * shapeList and one list of BalloonItem under balloonSetList.
 */
package com.linecorp.selfiecon.core.model;

import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;

import java.util.ArrayList;
import java.util.List;

public class JsonModel {
    public class JsonFaceMaskList {
        public List<HeadShotItem> shapeList = new ArrayList<HeadShotItem>();
    }

    public class JsonHeadShotList {
        public List<HeadShotItem> shapeList = new ArrayList<HeadShotItem>();
    }

    public class JsonTextBalloonList {
        public List<BalloonItem> balloonSetList = new ArrayList<BalloonItem>();
    }
}
