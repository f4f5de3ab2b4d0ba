/*
 * Enumerates six hair overlays, each pairing a name, a position value and a drawable resource, all
 * with the same 640 by 852 size. find maps a name to a constant, and getHeadShotItem turns a
 * constant into a HeadShotItem flagged as gabal hair.
 */
package com.linecorp.selfiecon.core.model;

import com.linecorp.lineselfie.android.R;
import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;

/*
       { "name" : "womanhair_gabal_01", "width" : 640, "height" : 852 },
       { "name" : "womanhair_gabal_02", "width" : 640, "height" : 852 },
       { "name" : "womanhair_gabal_03", "width" : 640, "height" : 852 },
       { "name" : "manhair_gabal_01", "width" : 640, "height" : 852 },
       { "name" : "manhair_gabal_02", "width" : 640, "height" : 852 },
       { "name" : "manhair_gabal_03", "width" : 640, "height" : 852 },
 */
public enum GabalHairType {

    GABAL_01("womanhair_gabal_01", 0,  R.drawable.headshot_03_wig_01),
    GABAL_02("womanhair_gabal_02", 1,  R.drawable.headshot_03_wig_02),
    GABAL_03("womanhair_gabal_03", 2,  R.drawable.headshot_03_wig_03),

    GABAL_04("manhair_gabal_01", 11,  R.drawable.headshot_04_wig_01),
    GABAL_05("manhair_gabal_02", 12,  R.drawable.headshot_04_wig_02),
    GABAL_06("manhair_gabal_03", 13,  R.drawable.headshot_04_wig_03),;

    String name;
    int resourceId;
    int width;
    int height;

    /**
     * Position is stored as each constant gives it and is only returned by getPosition.
     */
    int position;

    /**
     * Width and height are not parameters: every constant gets 640 and 852 here.
     */
    private GabalHairType(final String name, final int position, final int resourceId) {
        this.name = name;
        this.position = position;
        this.resourceId = resourceId;
        this.width = 640;
        this.height = 852;
    }


    public HeadShotItem toHeadShotItem() {
        return null;
    }

    public int getResourceId() {
        return resourceId;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getPosition() {
        return position;
    }


    public static HeadShotItem getHeadShotItem(GabalHairType gabalHairType) {
        // The last constructor argument is passed as null; only name, width and height come from
        // the constant.
        HeadShotItem headShotItem = new HeadShotItem(gabalHairType.name, gabalHairType.width, gabalHairType.height, null);
        headShotItem.gabalHair = true;
        return headShotItem;
    }


    /**
     * Case-insensitive match on name, so "MANHAIR_GABAL_02" returns GABAL_05; an unknown or null
     * name returns null.
     */
    public static GabalHairType find(String name) {
        for (GabalHairType gabalHairType : GabalHairType.values()) {
            if (gabalHairType.name.equalsIgnoreCase(name)) {
                return gabalHairType;
            }
        }
        return null;
    }

}
