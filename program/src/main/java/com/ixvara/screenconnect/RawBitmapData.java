package com.ixvara.screenconnect;

/**
 * 未经编码的原始数据
 *
 */
public class RawBitmapData implements BitmapData 
{
	/**
	 * 构造函数
	 * @param x x坐标
	 * @param y y坐标
	 * @param width 宽度
	 * @param height 高度
	 * @param rgbPixelData 数据
	 * @param rgbPixelDataOffset 偏移
	 * @param stride 行跨度
	 */
	public RawBitmapData(int x, int y, int width, int height, int[] rgbPixelData, int rgbPixelDataOffset, int stride)
    {
        this.width = width;
        this.height = height;
        this.rgbPixelData = rgbPixelData;
        this.rgbPixelDataOffset = rgbPixelDataOffset;
        this.stride = stride;
        this.x = x;
        this.y = y;
    }
	
	/**
	 * x坐标
	 */
	int x;
	
	/**
	 * y坐标
	 */
	int y;
	
	/**
	 * 宽度
	 */
	int width;
	
	/**
	 * 高度
	 */
	int height;
	
	/**
	 * 偏移
	 */
	int rgbPixelDataOffset;
	
	/**
	 * 行跨度
	 */
	int stride;
	
	/**
	 * 数据
	 */
	int[] rgbPixelData;
	
	public int getX()
	{
		return x;
	}
	
	public int getY()
	{
		return y;
	}
	
	public int getWidth()
	{
		return width;
	}
	
	public int getHeight()
	{
		return height;
	}
	
	/**
	 * Pixels are packed as 0xRRGGBB inside each int.
	 */
	public int getRedBitShift()
	{
		return 16;
	}
	
	public int getGreenBitShift()
	{
		return 8;
	}
	
	public int getBlueBitShift()
	{
		return 0;
	}
	
	public int[] getRgbPixelData() 
	{
		return rgbPixelData;
	}
	
	public int getRgbPixelDataOffset() 
	{
		return rgbPixelDataOffset;
	}
	
	public int getStride() 
	{
		return stride;
	}
	
	/**
	 * 按照区域裁剪
	 * @param region 区域
	 * @return 未经编码的原始数据
	 */
	public RawBitmapData crop(CoreRect region)
    {
		// Offset of the region's top-left pixel within the shared array. For example, region
		// (12,5) on a bitmap at (10,3) with stride 100 adds 2*100+2=202. The pixel array is
		// shared, not copied.
		int off = this.rgbPixelDataOffset + (region.y - this.y) * stride + (region.x - this.x);
		
		return new RawBitmapData(region.x, region.y, region.width, region.height, this.rgbPixelData, off, this.stride);
    }
	
	/**
	 * 按行获取数据
	 * @param row 行
	 * @return 数据片段
	 */
	public IntArraySegment getRowRgbPixelData(int row)
	{
		// A row starts stride ints after the previous one and holds width ints; stride may exceed
		// width when the bitmap is a view into a wider buffer.
		return new IntArraySegment(rgbPixelData, rgbPixelDataOffset + stride * row, width);
	}
}
