/*
 * Carries, for each face of a sticker, the capture details the edit screen needs: the face info in
 * the confirm bitmap, whether the image came from the camera or from gallery history, the taken
 * file name, a generated cache file name and a filter id. The CameraModel constructor builds one
 * TakenData for each sticker face in face order, so the index passed to getTakenData is the face
 * index. Every entry gets the filter id of the camera model's currently handled face. The outer
 * list and each TakenData can both go through a Parcel, and each reads its fields back in the
 * order they were written.
 */
package com.linecorp.selfiecon.edit.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.linecorp.selfiecon.camera.model.CameraModel;
import com.linecorp.selfiecon.camera.model.FaceInfo;
import com.linecorp.selfiecon.core.controller.StickerSaver;
import com.linecorp.selfiecon.core.model.StickerJsonModel430;
import com.linecorp.selfiecon.infra.LogTag;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

public class StickerEditCameraModel implements Parcelable{

    private final static LogObject LOG = LogTag.LOG_CAMERA;

	/**
	 * Indexed by face index; it is filled only by the constructors, so its size equals the sticker
	 * face count at construction.
	 */
	private List<TakenData> takenDataList = new ArrayList<TakenData>();
	
	public static class TakenData implements Parcelable {
        private FaceInfo faceInfoInConfirmBitmap;
        private boolean fromCamera;
        private boolean fromGalleryHistory;
        private String takenFileName;
        private String cacheFileName;
        private int filterId;
        /**
         * Copies the capture fields from the camera's TakenData, then builds a cache file name
         * through StickerSaver from the current time, the sticker JSON and the face index, using
         * the END_JPG type.
         */
        public TakenData(CameraModel.TakenData takenData, StickerJsonModel430 stickerJson, int faceIndex, int filterId) {
        	this.faceInfoInConfirmBitmap = takenData.faceInfoInConfirmBitmap;
        	this.fromCamera = takenData.fromCamera;
        	this.fromGalleryHistory = takenData.fromGalleryHistory;
        	this.takenFileName = takenData.takenFileName;
            this.filterId = filterId;
        	
        	Date date = new Date();
        	cacheFileName = StickerSaver.generateURI(date, StickerSaver.URIType.END_JPG, 
                    stickerJson, faceIndex);
		}
        public TakenData(Parcel pc) {
            // Read order mirrors writeToParcel: the face info, two boolean bytes, two strings,
            // then the filter id.
            this.faceInfoInConfirmBitmap = pc.readParcelable(getClass().getClassLoader());
            this.fromCamera = pc.readByte() == 1;
            this.fromGalleryHistory = pc.readByte() == 1;
            this.takenFileName = pc.readString();
            this.cacheFileName = pc.readString();
            this.filterId = pc.readInt();
        }
        @Override
		public int describeContents() {
			return 0;
		}
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeParcelable(this.faceInfoInConfirmBitmap, 0);
			// Booleans are stored as single bytes, 1 for true and 0 for false.
			dest.writeByte((byte) (this.fromCamera ? 1 : 0));
			dest.writeByte((byte) (this.fromGalleryHistory ? 1 : 0));
			dest.writeString(this.takenFileName);
			dest.writeString(this.cacheFileName);
			dest.writeInt(this.filterId);
		}
		public static final Parcelable.Creator<TakenData> CREATOR = new Parcelable.Creator<TakenData>() {
	        public TakenData createFromParcel(Parcel in) {
	            return new TakenData(in);
	        }
	        public TakenData[] newArray(int size) {
	            return new TakenData[size];
	        }
		};
		
        /**
         * ConfirmBitmap 에 존재하는 faceInfo를 리턴한다.
         */
        public FaceInfo getFaceInfoInConfirmBitmap() {
            return this.faceInfoInConfirmBitmap;
        }

        /**
         * 카메라로 찍은 이미지인지 여부를 return 한다.
         */
        public boolean isFromCamera() {
        	return this.fromCamera;
        }
        
        /**
         * 갤러리로부터 선택된 이미지인지 여부를 return 한다.
         */
        public boolean isFromGalleryHistory() {
        	return this.fromGalleryHistory;
        }
        
        /**
         * 선택된 이미지 파일 명을 return 한다.
         */
        public String getTakenFileName() {
        	return this.takenFileName;
        }
        
        /**
         * 선택된 face 에 대한 cache 파일 명을 return 한다.
         */
        public String getCacheFileName() {
        	return this.cacheFileName;
        }

        public boolean isFilterApplied() {
            // A filter id of 0 means no filter; any other value, including a negative one, counts
            // as applied.
            return this.filterId != 0;
        }
	}
	
	public StickerEditCameraModel(CameraModel cameraModel) {
		for(int faceIndex=0; faceIndex<cameraModel.getStickerFaceCount(); faceIndex++) {
			CameraModel.TakenData takenData = cameraModel.getTakenData(faceIndex);
			// The filter id is taken from the handlingIndex entry, not from the faceIndex entry,
			// so every face in the list shares one filter id.
			takenDataList.add(new TakenData(takenData, cameraModel.stickerModel.getStickerJson(), faceIndex,
                    cameraModel.getTakenData(cameraModel.handlingIndex).filterId));
		}
	}

    public StickerEditCameraModel(Parcel pc) {
        // readList appends to the list that the field initializer has already created, restoring
        // the TakenData elements that writeList wrote.
        pc.readList(this.takenDataList, getClass().getClassLoader());
    }
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeList(this.takenDataList);
	}
	
	public static final Parcelable.Creator<StickerEditCameraModel> CREATOR = new Parcelable.Creator<StickerEditCameraModel>() {
        public StickerEditCameraModel createFromParcel(Parcel in) {
            return new StickerEditCameraModel(in);
        }
        public StickerEditCameraModel[] newArray(int size) {
            return new StickerEditCameraModel[size];
        }
	};
	public TakenData getTakenData(int faceIndex) {
		// An index outside 0 to size - 1 throws IndexOutOfBoundsException from the list.
		return this.takenDataList.get(faceIndex);
	}
}
