/*
 * One segment of a shape outline: a command type plus the points it needs, replayed onto an
 * android Path. Each PathType constant maps to exactly one Path call. For curves, the first stored
 * point is the end point and the following points are control points, so the points reach Path in
 * a different order than they are stored. A full outline is built by calling buildPath for each
 * segment, in order, on the same Path.
 */
package com.linecorp.lineselfie.android.camera.resource;

import android.graphics.Path;

import com.linecorp.lineselfie.android.model.BaseModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PathItem extends BaseModel implements Serializable {
    private static final long serialVersionUID = 8598026740610707689L;

    public PathType pathType;
    public List<PointItem> pointList;

    public PathItem() {
    }

    public PathItem(PathType pathType, List<PointItem> pointList) {
        super();
        this.pathType = pathType;
        // The list is copied, so later changes to the caller's list do not affect this item.
        // Passing a null list throws here.
        this.pointList = new ArrayList<PointItem>(pointList);
    }

    public enum PathType {
        // moveTo
        M {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                // Needs at least one point; an empty list throws IndexOutOfBoundsException.
                PointItem point = pointList.get(0);
                path.moveTo(point.xPos, point.yPos);
            }
        },
        // lineTo
        L {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                PointItem point = pointList.get(0);
                path.lineTo(point.xPos, point.yPos);
            }
        },
        // quadTo
        QC {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                PointItem p0 = pointList.get(0);
                PointItem p1 = pointList.get(1);
                // Points are stored as [end, control]. For example, stored points (10,10),(5,0)
                // become quadTo(5, 0, 10, 10).
                path.quadTo(p1.xPos, p1.yPos, p0.xPos, p0.yPos);
            }
        },
        // cubicTo
        CC {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                PointItem p0 = pointList.get(0);
                PointItem p1 = pointList.get(1);
                PointItem p2 = pointList.get(2);
                // Points are stored as [end, control1, control2], so the end point goes last to
                // cubicTo.
                path.cubicTo(p1.xPos, p1.yPos, p2.xPos, p2.yPos, p0.xPos, p0.yPos);
            }
        },
        // close
        Z {
            @Override
            public void buildPath(Path path, List<PointItem> pointList) {
                // Ignores the point list, so this type may carry an empty one.
                path.close();
            }
        };

        public abstract void buildPath(Path path, List<PointItem> pitemList);
    }

}
