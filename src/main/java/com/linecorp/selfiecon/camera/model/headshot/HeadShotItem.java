/*
 * Serializable description of one head-shot item: its name, a width and height, and the ordered
 * PathItem commands for its outline. getThumbImageName builds a resource name by appending name to
 * a fixed prefix.
 */
package com.linecorp.selfiecon.camera.model.headshot;

import java.io.Serializable;
import java.util.List;

public class HeadShotItem implements Serializable {

    private static final long serialVersionUID = 5189334304324451261L;

    public String name;
    public int width;
    public int height;
    public List<PathItem> pathList;

    private static final String RESOURCE_NAME_PREFIX = "selfiecon_selector_headshot_icon_";
    
    public boolean gabalHair = false;

    public HeadShotItem() {
    }

    public HeadShotItem(String name, int width, int height, List<PathItem> pathList) {
        this.name = name;
        this.width = width;
        this.height = height;
        this.pathList = pathList;
    }

    public String getThumbImageName() {
        return RESOURCE_NAME_PREFIX + name;
    }


}
