/*
 * Holds the hair and face shape lists for the head-shot camera and tracks which entry of each is
 * chosen. The constructor loads both lists from JsonResourceLoader into ShapeItemsContainer
 * objects, then restores the last chosen hair and face names from HeadShotPreference. Each
 * preferred-item setter stores the item and then moves its container's selectedIndex to the entry
 * with the same name. The preferred item and the selected index therefore stay in step unless
 * setSelectedIndex(int) is called directly.
 */
package com.linecorp.selfiecon.camera.model;

import com.linecorp.selfiecon.camera.model.headshot.HeadShotItem;
import com.linecorp.selfiecon.core.controller.JsonResourceLoader;
import com.linecorp.selfiecon.infra.LogTag;
import com.linecorp.selfiecon.storage.preference.HeadShotPreference;

import java.util.List;

import jp.quatenex.android.commons.lang.LogObject;

import junit.framework.Assert;

public class CameraHeadShotShapeModel {

	private static final LogObject LOG = LogTag.LOG_CAMERA;

	/**
	 * Wraps one shape list with the index of the chosen entry; selectedIndex starts at 0, the
	 * first entry, until it is set.
	 */
	public static class ShapeItemsContainer {
		private final List<HeadShotItem> shapeList;

		private int selectedIndex;

		public ShapeItemsContainer(List<HeadShotItem> shapeList) {
			this.shapeList = shapeList;
		}

		public List<HeadShotItem> getShapeList() {
			return shapeList;
		}

		public int getSelectedIndex() {
			return selectedIndex;
		}

		public void setSelectedIndex(int selectedIndex) {
			this.selectedIndex = selectedIndex;
		}

		/**
		 * Scans for the first entry whose name equals the given item's name, so a different object
		 * with a matching name still selects that index. If no entry matches, Assert.fail() throws
		 * and selectedIndex is left unchanged.
		 */
		public void setSelectedIndex(HeadShotItem selectedItem) {
			for (int i = 0; i < shapeList.size(); i++) {
				HeadShotItem shape = shapeList.get(i);
				if (selectedItem.name.equals(shape.name)) {
					selectedIndex = i;
					LOG.debug(String.format("%s.ShapeItemsContainer.setSelectedIndex(): name=%s, index=%d",
							CameraHeadShotShapeModel.class.getSimpleName(), shape.name, i));
					return;
				}
			}
			Assert.fail();
		}
	}

	private ShapeItemsContainer hairShapeItemsContainer;
	private ShapeItemsContainer faceShapeItemsContainer;

	private HeadShotItem prefHairShapeItem = new HeadShotItem();
	private HeadShotItem prefFaceShapeItem = new HeadShotItem();

	public CameraHeadShotShapeModel() {

		// Both containers must exist before the preference setters below, which read their lists.
		setHairShapeItemsContainer(new ShapeItemsContainer(JsonResourceLoader.getInstance().getHeadShotHairList()));
		setFaceShapeItemsContainer(new ShapeItemsContainer(JsonResourceLoader.getInstance().getHeadShotFaceList()));

		// last select shape
		setPrefHairShapeItem(HeadShotPreference.instance().getLastSelectedHairItemName());
		setPrefFaceShapeItem(HeadShotPreference.instance().getLastSelectedFaceItemName());
	}

	public ShapeItemsContainer getHairShapeItemsContainer() {
		return hairShapeItemsContainer;
	}

	public void setHairShapeItemsContainer(ShapeItemsContainer hairShapeItemsContainer) {
		this.hairShapeItemsContainer = hairShapeItemsContainer;
	}

	public ShapeItemsContainer getFaceShapeItemsContainer() {
		return faceShapeItemsContainer;
	}

	public void setFaceShapeItemsContainer(ShapeItemsContainer faceShapeItemsContainer) {
		this.faceShapeItemsContainer = faceShapeItemsContainer;
	}
	
	/**
	 * A name that is not in the list resolves to the first item, which then selects index 0.
	 */
	public void setPrefHairShapeItem(String hairShapeItemName) {

		prefHairShapeItem = getShapeItem(hairShapeItemsContainer.shapeList, hairShapeItemName);
		hairShapeItemsContainer.setSelectedIndex(prefHairShapeItem);
	}

	public HeadShotItem getPrefHairShapeItem() {
		return prefHairShapeItem;
	}
	
	/**
	 * The item is stored even if it is not in the list; selecting its index then throws unless
	 * some entry has the same name.
	 */
	public void setPrefHairShapeItem(HeadShotItem hairShapeItem) {

		LOG.debug(String.format("%s.setPrefHairShapeItem(): name=%s",
				CameraHeadShotShapeModel.class.getSimpleName(), hairShapeItem.name));
		prefHairShapeItem = hairShapeItem;
		hairShapeItemsContainer.setSelectedIndex(hairShapeItem);
	}

	public HeadShotItem getPrefFaceShapeItem() {
		return prefFaceShapeItem;
	}

	public void setPrefFaceShapeItem(String faceShapeItemName) {

		prefFaceShapeItem = getShapeItem(faceShapeItemsContainer.shapeList, faceShapeItemName);
		faceShapeItemsContainer.setSelectedIndex(prefFaceShapeItem);
	}
	
	public void setPrefFaceShapeItem(HeadShotItem faceShapeItem) {

		LOG.debug(String.format("%s.setPrefFaceShapeItem(): name=%s",
				CameraHeadShotShapeModel.class.getSimpleName(), faceShapeItem.name));
		prefFaceShapeItem = faceShapeItem;
		faceShapeItemsContainer.setSelectedIndex(faceShapeItem);
	}
	
	public HeadShotItem getHairShapeItem(int idx) {
		return hairShapeItemsContainer.shapeList.get(idx);
	}
	
	public HeadShotItem getFaceShapeItem(int idx) {
		return faceShapeItemsContainer.shapeList.get(idx);
	}
	
	/**
	 * Reads through selectedIndex, so it can differ from getPrefHairShapeItem() when the index was
	 * set by number.
	 */
	public HeadShotItem getSelectedHairShapeItem() {
		return hairShapeItemsContainer.shapeList.get(hairShapeItemsContainer.selectedIndex);
	}
	
	public HeadShotItem getSelectedFaceShapeItem() {
		return faceShapeItemsContainer.shapeList.get(faceShapeItemsContainer.selectedIndex);
	}

	public int getSelectedHairIndex() {
		return hairShapeItemsContainer.selectedIndex;
	}
	
	public int getSelectedFaceIndex() {
		return faceShapeItemsContainer.selectedIndex;
	}
	
	/**
	 * Returns the first item whose name equals itemName, or else the list's first item; an empty
	 * list makes get(0) throw IndexOutOfBoundsException.
	 */
	private HeadShotItem getShapeItem(List<HeadShotItem> shapeList, String itemName) {

		for (HeadShotItem shapeItem : shapeList) {

			if (shapeItem.name.equals(itemName)) {
				return shapeItem;
			}
		}

		return shapeList.get(0);
	}
}
