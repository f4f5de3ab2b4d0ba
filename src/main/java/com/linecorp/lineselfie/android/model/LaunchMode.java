package com.linecorp.lineselfie.android.model;

/**
 * Tells how the app was entered; see each constant.
 */
public enum LaunchMode 
{
    SELFIE_APP, //셀피 어플을 실행
    FROM_LINE   //LINE에서 셀피 기능 실행(커메라/편집)
}
