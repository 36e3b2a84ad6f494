package com.caltevan.HwBeautify;

/************************************************************************
// 类    名: ReturnInfo
// 功    能: 返回值的类
//
// 备    注: 功能: resultValue 返回是否出错; contourNum:返回轮廓数目
*************************************************************************/
public class ReturnInfo
{
    public int resultValue;
    public int contourNum;

    /**
     * Package-private constructor, so code outside the package can read instances but not create
     * them.
     */
    ReturnInfo()
    {
    }
}
