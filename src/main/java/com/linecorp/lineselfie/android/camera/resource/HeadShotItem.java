/*
 * Serializable model of one head-shot shape. It holds a name, a width and height, and an ordered
 * list of path segments that together trace its outline.
 */
package com.linecorp.lineselfie.android.camera.resource;

import com.linecorp.lineselfie.android.model.BaseModel;

import java.io.Serializable;
import java.util.List;

public class HeadShotItem extends BaseModel implements Serializable {
    private static final long serialVersionUID = 5189334304324451261L;

    private static final String THUMBNAIL_POSTFIX = "_t";

    public String name;
    public int width;
    public int height;
    public List<PathItem> pathList;

    public HeadShotItem(String name, int width, int height, List<PathItem> pathList) {
        super();
        this.name = name;
        this.width = width;
        this.height = height;
        this.pathList = pathList;
    }

    public HeadShotItem() {
    }

    /**
     * The thumbnail name is the shape name with "_t" appended. For example, a shape named "a"
     * gives "a_t", which the list adapter uses to look up its drawable.
     */
    public String getThumbImageName() {
        return this.name + THUMBNAIL_POSTFIX;
    }


}
