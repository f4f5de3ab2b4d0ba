/*
 * Finds and caches the ids of the front- and back-facing cameras, scanning all cameras the first
 * time either getter is called.
 */
package com.linecorp.selfiecon.camera.controller.camerasub;

import android.hardware.Camera;

import jp.quatenex.android.commons.lang.LogObject;

public class CameraIdGetter {

    private static final LogObject LOG = new LogObject("FrontCameraIdMap");
    public static int INVALID_CAMERA_ID = -1;

    private static int frontCameraId = INVALID_CAMERA_ID;

    private static int backCameraId = INVALID_CAMERA_ID;

    private static boolean inited = false;
    
    public static int getFrontCameraId(){
        if(!inited){
            init();
        }
        return frontCameraId;
    }
    
    public static int getBackCameraId(){
        if(!inited){
            init();
        }
        return backCameraId;
    }
    
    private static void init() {
        try{
        int n = Camera.getNumberOfCameras();
        
        // Each match overwrites the last, so the highest index of each facing wins; a facing with
        // no camera keeps INVALID_CAMERA_ID.
        for(int i=0; i < n; i++){
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            if(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
                frontCameraId = i;
            }
            
            if(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
                backCameraId = i;
            }
            
            
        }
        
        inited = true;
        
        } catch(Exception e){
            // On failure both ids fall back to 0 and inited stays false, so the next getter call
            // scans again.
            backCameraId = 0;
            frontCameraId = 0;
            LOG.warn(e);
        }
        
    }
}
