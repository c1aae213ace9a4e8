package com.fendario.print.until;

/**
 * BMP 文件头和信息头（BITMAPFILEHEADER + BITMAPINFOHEADER）的字段，供位图打印换算行宽和大小。
 * 全程共用一份，getbitmaphead() 取回。
 */
public class BITMAPHEAD {
    private static final BITMAPHEAD INSTANCE = new BITMAPHEAD();

    /** 文件大小（字节） */
    public long bfSize;
    /** 像素数据在文件中的偏移 */
    public long bfOffBits;
    /** 宽（像素） */
    public long biWidth;
    /** 高（像素） */
    public long biHeight;
    /** 每像素位数 */
    public long biBitCount;
    /** 像素数据大小（字节），可为 0 */
    public long biSizeImage;

    public static BITMAPHEAD getbitmaphead() {
        return INSTANCE;
    }
}
