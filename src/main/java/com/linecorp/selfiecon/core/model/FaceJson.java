package com.linecorp.selfiecon.core.model;

import com.linecorp.selfiecon.common.graphics.Point;
import com.linecorp.selfiecon.common.graphics.PointF;
import com.linecorp.selfiecon.core.MemoryStrategy;

import java.io.Serializable;

/**
 * Json을 객체로 만든 Class
 */
@Deprecated
public class FaceJson  implements Serializable {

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
	
	// thread safe를 위해
	public volatile SkinColor skinColor = new SkinColor();
		
	/**
	 * faceCenter is the same Point object as in stickerJson, not a copy. skinColor is not taken
	 * over and starts as a new SkinColor.
	 */
	public FaceJson(StickerJson stickerJson) {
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
		// The scale is read on every call. For example, faceCenter (100,80) at scale 0.5 gives
		// (50,40).
		final float imageScale = MemoryStrategy.getStickerImageScale(); 
		return new PointF(faceCenter.x * imageScale, faceCenter.y * imageScale) ;
	}
	
	public float getFaceScale(){
		return this.faceScale * MemoryStrategy.getStickerImageScale();
	}
}
