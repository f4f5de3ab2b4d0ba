/*
 * Holds a face's placement (centre, angle, scale), luminosity, outline and fixed-shape name,
 * copied from a FaceJson or a StickerJson. It returns the centre and scale adjusted by the sticker
 * image scale, which depends on memory.
 */
package com.linecorp.selfiecon.core.model;

import com.linecorp.selfiecon.common.graphics.Point;
import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.core.MemoryStrategy;

import java.io.Serializable;

public class FaceJsonModel implements Serializable {

	/**
	 * 얼굴 중심 좌표
	 */
	public Point	faceCenter		= new Point();

	/**
	 * 얼굴의 회전량.
	 */
	public float	faceAngle;

	/**
	 * 얼굴의 크기
	 */
	public float	faceScale;

	/**
	 * 얼굴 밝기.
	 */
	public int skinLuminosity;
	
	/**
	 * 테두리 색
	 */
	public int outlineColor = 0;
	
	public float borderThickness;
	
	/**
	 * 고정모양이었을 경우 고정모양 이름(헤드샷 말고)
	 */
	public String fixedShape; 
	
	// thread safe를 위해
	public volatile SkinColor skinColor = new SkinColor();
	
	public FaceJsonModel(FaceJson faceJson) {
		// The Point is shared with the source object rather than copied, so a later change to it
		// shows in both objects.
		faceCenter = faceJson.faceCenter;
		faceAngle = faceJson.faceAngle;
		faceScale = faceJson.faceScale;
		skinLuminosity = faceJson.skinLuminosity;
		this.outlineColor = faceJson.outlineColor;
		this.borderThickness = faceJson.borderThickness;
		this.fixedShape = "";
					
	}
		
	/**
	 * Unlike the FaceJson constructor, this one leaves fixedShape null.
	 */
	public FaceJsonModel(StickerJson stickerJson) {
		faceCenter = stickerJson.faceCenter;
		faceAngle = stickerJson.faceAngle;
		faceScale = stickerJson.faceScale;
		skinLuminosity = stickerJson.skinLuminosity;
		this.outlineColor = stickerJson.outlineColor;
		this.borderThickness = stickerJson.borderThickness;
	}
	
	public void setSkinColor(SkinColor skinColor) {
		this.skinColor = skinColor;
	}
	
		
	/**
	 * 메모리에 따라 StickerImage의 scale이 결정된다. 그에 따라 FaceJson의 FaceCenter, FaceScale도 재조정되어 return된다. 
	 */
	public PointF getFaceCenter(){
		// The scale is read on every call; with a scale of 0.5, a centre of (200,300) comes back
		// as (100,150).
		final float imageScale = MemoryStrategy.getStickerImageScale(); 
		return new PointF(faceCenter.x * imageScale, faceCenter.y * imageScale) ;
	}
	
	public float getFaceScale(){
		return this.faceScale * MemoryStrategy.getStickerImageScale();
	}
}
