/*
 * One drawing command for a head-shot outline: a PathType plus the points it needs, both
 * serializable. Replaying a list of PathItems calls each type's buildPath on the same
 * android.graphics.Path, so the commands take effect in list order.
 */
package com.linecorp.selfiecon.camera.model.headshot;

import android.graphics.Path;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PathItem implements Serializable {
    private static final long serialVersionUID = 8598026740610707689L;
    public PathType pathType;
    public List<PointItem> pointList;

    public PathItem() {

    }

    public PathItem(PathType pathType, List<PointItem> pointList) {
        this.pathType = pathType;
        // Copies the list so later changes to the caller's list don't alter this item; a null list
        // throws here.
        this.pointList = new ArrayList<PointItem>(pointList);
    }

    public enum PathType {
        M {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                // M and L read only the first point. Calling get(0) on an empty list makes M, L,
                // QC and CC throw.
                PointItem pointItem = pointList.get(0);
                path.moveTo(pointItem.xPos, pointItem.yPos);
            }
        },
        L {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                PointItem pointItem = pointList.get(0);
                path.lineTo(pointItem.xPos, pointItem.yPos);
            }
        },
        QC {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                // QC expects the end point first and the control point second, the reverse of
                // quadTo's argument order.
                PointItem centerPoint = pointList.get(0);
                PointItem controlPoint = pointList.get(1);
                path.quadTo(controlPoint.xPos, controlPoint.yPos, centerPoint.xPos, centerPoint.yPos);
            }
        },
        CC {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                // CC likewise lists the end point first, then the two control points in the order
                // cubicTo takes them.
                PointItem endPoint = pointList.get(0);
                PointItem point1 = pointList.get(1);
                PointItem point2 = pointList.get(2);
                path.cubicTo(point1.xPos, point1.yPos, point2.xPos, point2.yPos, endPoint.xPos, endPoint.yPos);
            }
        },
        Z {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                // Z ignores its points and closes the current contour.
                path.close();
            }
        };

        public abstract void buildPath(Path path, List<PointItem> points);
    }
}
