/*
 * Builds one closed android Path from an array of contour points: the first point starts the path
 * and later points are read in groups as cubic Bezier segments. The Path is created on first use
 * and kept, so a caller rewinds it with clearPath before drawing the next contour into it.
 */
package com.caltevan.HwBeautify;

import android.graphics.Path;
import android.graphics.Point;

/************************************************************************
// 类    名: BasicBezier
// 功    能:
//
// 备    注: 此版本为java端贝塞尔画路径的接口
************************************************************************/
public class BasicBezier
{
    /* 三次贝塞尔曲线 */
    private Path path;
    /* 如果从下标一开始出列的点为（0，0）则不再继续画点*/
    private boolean terminateOnZero = true;
    
    /**
     * Stays null until setBezierContour has run at least once.
     */
    public Path getPath()
    {
        return path;
    }
    
    public void clearPath()
    {
        if (path != null)
        {
            path.rewind();
        }
    }
    
    /********************************************************
    * 功能: 画三次贝塞尔曲线的接口函数
    * 输入: 轮廓点的数组,轮廓点的个数
    * 输出:
    *********************************************************/
    public void setBezierContour(Point[] contour, int length)
    {
        if (path == null)
        {
            path = new Path();
        }
        // The early return happens after the Path exists, so getPath still returns a non-null,
        // possibly empty, path.
        if (length > contour.length)
        {
            return;
        }
        path.moveTo(contour[0].x, contour[0].y);
        new StringBuilder().append("[BasicBezier] setBezierContour(); moveTo(")
                .append(contour[0].x).append(",").append(contour[0].y)
                .append("), length:").append(length);
        // Each step of four reads entries i, i+1 and i+2 as two control points and an end point,
        // and never reads entry i+3; with length 9 the segments come from entries 1 to 3 and 5 to
        // 7, and the loop stops at i = 9.
        for (int i = 1; i < length; i += 4)
        {
            if (terminateOnZero && contour[i].x == 0 && contour[i].y == 0)
            {
                break;
            }
            path.cubicTo(contour[i].x, contour[i].y, contour[i + 1].x,
                    contour[i + 1].y, contour[i + 2].x, contour[i + 2].y);
            
        }
        // Closing adds a line from the last segment end back to the moveTo point.
        path.close();
    }
}
