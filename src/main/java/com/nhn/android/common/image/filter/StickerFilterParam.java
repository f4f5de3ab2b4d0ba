/*
 * Assembles parameter structs for the StickerFilter operations: skin, manga, caricature (normal
 * and low), color fill, plain filter and eyes. Each static builder creates a fresh struct, writes
 * the image size with four channels, and in most cases sets fixed strength values. The face-based
 * builders first turn FaceInfo's float rectangles into integer sticker_region boxes, through
 * FaceInfoParam or setStickerRegion. No state is shared between calls, so the builders can be
 * called in any order.
 */
package com.nhn.android.common.image.filter;

import android.graphics.Color;
import android.graphics.RectF;

import com.linecorp.selfiecon.camera.model.FaceInfo;
import com.nhn.android.common.image.filter.StickerFilter.sticker_caricuture_param;
import com.nhn.android.common.image.filter.StickerFilter.sticker_color;
import com.nhn.android.common.image.filter.StickerFilter.sticker_color_fill_param;
import com.nhn.android.common.image.filter.StickerFilter.sticker_eyes_param;
import com.nhn.android.common.image.filter.StickerFilter.sticker_filter_param;
import com.nhn.android.common.image.filter.StickerFilter.sticker_manga_param;
import com.nhn.android.common.image.filter.StickerFilter.sticker_region;
import com.nhn.android.common.image.filter.StickerFilter.sticker_skin_color_param;

import jp.quatenex.android.commons.AppConfig;

public class StickerFilterParam {
    
    // skin
    public static sticker_skin_color_param buildSkinParam(int imgWidth, int imgHeight) {

        // The skin region is the whole image starting at 0,0, since this builder takes no face
        // data.
        sticker_region face = new sticker_region();
        setStickerRegion(face, 0, 0, imgWidth, imgHeight);

        sticker_skin_color_param param = new sticker_skin_color_param();
        param.face = face;
        param.image_width = imgWidth;
        param.image_height = imgHeight;
        // Four channels per pixel, the same value every builder here writes.
        param.image_channel = 4;

        return param;
    }
    
    // manga
    public static sticker_manga_param buildFaceMangaParam(int imgWidth, int imgHeight, FaceInfo faceInfo) {
        
        // FaceInfoParam converts the face, eye and mouth rectangles to integer regions, or sets a
        // whole-image face region when detection failed.
        FaceInfoParam faceInfoParam = new FaceInfoParam(imgWidth, imgHeight, faceInfo); 
        
        sticker_manga_param param = new sticker_manga_param();
        param.face = faceInfoParam.face;
        param.lEye = faceInfoParam.lEye;
        param.rEye = faceInfoParam.rEye;
        param.mouth = faceInfoParam.mouth;
        param.image_width = imgWidth;
        param.image_height = imgHeight;
        param.image_channel = 4;

        // Fixed manga values, the same ones the caricature builder starts from.
        param.manga_arg0 = 2f;
        param.manga_arg1 = 10.5f;
        param.manga_arg2 = 100f;
        param.manga_arg3 = 2f;

        return param;
    }

    // caricature
    public static sticker_caricuture_param buildFaceCaricatureParam(int imgWidth, int imgHeight, FaceInfo faceInfo, int color) {
        
        FaceInfoParam faceInfoParam = new FaceInfoParam(imgWidth, imgHeight, faceInfo);

        sticker_caricuture_param param = new sticker_caricuture_param();
        param.face = faceInfoParam.face;
        param.lEye = faceInfoParam.lEye;
        param.rEye = faceInfoParam.rEye;
        param.mouth = faceInfoParam.mouth;

        param.image_width = imgWidth;
        param.image_height = imgHeight;
        param.image_channel = 4;

        param.blemish_power = 30;
        param.white_power = 30;
        param.eye_l_power = 100;
        param.eye_r_power = 100;
        param.mouth_power = 0;
        // Each radius is the width of its integer region, so a 41.8-pixel-wide eye rectangle gives
        // radius 41. After failed detection the eye and mouth regions are freshly constructed and
        // left unset by FaceInfoParam.
        param.eye_l_radius = faceInfoParam.lEye.width;
        param.eye_r_radius = faceInfoParam.rEye.width;
        param.mouth_radius = faceInfoParam.mouth.width;

        param.manga_arg0 = 2f;
        param.manga_arg1 = 10.5f;
        param.manga_arg2 = 100f;
        param.manga_arg3 = 2f;

        // The manga values switch to the second set only in debug builds and only when both sides
        // are below 250. A 200x240 image switches; a 200x300 image keeps the defaults.
        if (AppConfig.isDebug() && (imgHeight < 250) && (imgWidth < 250) ) {
            param.manga_arg0 = 1.1f;
            param.manga_arg1 = 5f;
            param.manga_arg2 = 60f;
            param.manga_arg3 = -40f;
        }

        // Splits the packed ARGB int into 0–255 components and drops alpha: 0xFF336699 gives 51,
        // 102 and 153.
        param.lineR = Color.red(color);
        param.lineG = Color.green(color);
        param.lineB = Color.blue(color);

        int flow_smooth = 30;
        param.flow_smooth = flow_smooth;

        return param;
    }

    // caricature low
    public static sticker_caricuture_param buildFaceCaricatureLowParam(int imgWidth, int imgHeight, FaceInfo faceInfo, int color) {
        
        // Same layout as the caricature builder but with lighter strengths and smoothing 20
        // instead of 30. No manga values are assigned here, so those fields keep whatever the
        // struct starts with.
        FaceInfoParam faceInfoParam = new FaceInfoParam(imgWidth, imgHeight, faceInfo);

        sticker_caricuture_param param = new sticker_caricuture_param();
        param.face = faceInfoParam.face;
        param.lEye = faceInfoParam.lEye;
        param.rEye = faceInfoParam.rEye;
        param.mouth = faceInfoParam.mouth;

        param.image_width = imgWidth;
        param.image_height = imgHeight;
        param.image_channel = 4;

        param.blemish_power = 0;
        param.white_power = 30;
        param.eye_l_power = 30;
        param.eye_r_power = 30;
        param.mouth_power = 0;
        param.eye_l_radius = faceInfoParam.lEye.width;
        param.eye_r_radius = faceInfoParam.rEye.width;
        param.mouth_radius = faceInfoParam.mouth.width;

        param.lineR = Color.red(color);
        param.lineG = Color.green(color);
        param.lineB = Color.blue(color);

        int flow_smooth = 20;
        param.flow_smooth = flow_smooth;

        return param;
    }

    // color fill
    public static sticker_color_fill_param buildColorFillParam(int imgWidth, int imgHeight, sticker_color stickerColor, int skinLuminosity) {
        // Needs no face data. It copies the sticker color and the skin's normal and shadow colors
        // from stickerColor field by field, then adds the given luminosity.
        sticker_color_fill_param param = new sticker_color_fill_param();

        param.image_width = imgWidth;
        param.image_height = imgHeight;
        param.image_channel = 4;

        //스티커의 색
        param.r = stickerColor.r;
        param.g = stickerColor.g;
        param.b = stickerColor.b;

        //피부색의 일반 색
        param.r1 = stickerColor.r1;
        param.g1 = stickerColor.g1;
        param.b1 = stickerColor.b1;

        //피부색의 그림자 색
        param.r2 = stickerColor.r2;
        param.g2 = stickerColor.g2;
        param.b2 = stickerColor.b2;

        //피부색의 휘도
        param.skinLuminosity = skinLuminosity;
        
        return param;
    }

    /**
     * Carries only the image size and a caller-chosen power, with no region data.
     */
    public static sticker_filter_param buildStickerFilterParam(int imgWidth, int imgHeight, int power) {
        sticker_filter_param param = new sticker_filter_param();
        param.image_channel = 4;
        param.image_width = imgWidth;
        param.image_height = imgHeight;
        param.power = power;
        return param;
    }

    // eye
    public static sticker_eyes_param buildStickerEyesParam(int imgWidth, int imgHeight, FaceInfo faceInfo) {
        sticker_eyes_param param = new sticker_eyes_param();

        param.image_width = imgWidth;
        param.image_height = imgHeight;
        param.image_channel = 4;

        param.rEye = new sticker_region();
        param.lEye = new sticker_region();

        // Reads the eye rectangles directly, with no check for failed detection, so both
        // rectangles must be set on faceInfo.
        setStickerRegion(param.rEye, faceInfo.rightEyeRect);
        setStickerRegion(param.lEye, faceInfo.leftEyeRect);

        param.eye_l_power = 30;
        param.eye_l_radius = (int)faceInfo.leftEyeRect.width();
        param.eye_r_power = 30;
        param.eye_r_radius = (int)faceInfo.rightEyeRect.width();
        return param;
    }

    /**
     * The casts truncate toward zero: left 10.9 and width 20.6 give x 10 and width 20, so a region
     * can be up to a pixel smaller than its float rectangle.
     */
    private static void setStickerRegion(sticker_region region, RectF rectF) {
        setStickerRegion(region, (int)rectF.left, (int)rectF.top, (int)rectF.width(), (int)rectF.height());
    }

    private static void setStickerRegion(sticker_region region, int x, int y, int width, int height) {
        region.x = x;
        region.y = y;
        region.width = width;
        region.height = height;
    }
    
    /**
     * Holds integer copies of the four face-part regions that the manga and caricature builders
     * share.
     */
    static class FaceInfoParam {
        public sticker_region face = new sticker_region();
        public sticker_region lEye = new sticker_region();
        public sticker_region rEye = new sticker_region();
        public sticker_region mouth = new sticker_region();
        
        public FaceInfoParam(int imgWidth, int imgHeight, FaceInfo faceInfo) {
            face = new sticker_region();
            lEye = new sticker_region();
            rEye = new sticker_region();
            mouth = new sticker_region();
            
            // On failure only the face region is filled, and it covers the whole image; the eye
            // and mouth regions stay as just constructed.
            if (faceInfo.isFaceDetectionFailed()) {
                // for face detection fail.
                setStickerRegion(face, 0, 0, imgWidth, imgHeight);
            } else {
                // These locals shadow the fields, so the calls below write through this.
                RectF face = faceInfo.faceRect;
                RectF lEye = faceInfo.leftEyeRect;
                RectF rEye = faceInfo.rightEyeRect;
                RectF mouth = faceInfo.mouthRect;
                
                setStickerRegion(this.face, (int)face.left, (int)face.top, (int)face.width(), (int)face.height());
                setStickerRegion(this.lEye, (int)lEye.left, (int)lEye.top, (int)lEye.width(), (int)lEye.height());
                setStickerRegion(this.rEye, (int)rEye.left, (int)rEye.top, (int)rEye.width(), (int)rEye.height());
                setStickerRegion(this.mouth, (int)mouth.left, (int)mouth.top, (int)mouth.width(), (int)mouth.height());
            }
            
        }
    }
}
