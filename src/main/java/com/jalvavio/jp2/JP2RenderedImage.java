package com.jalvavio.jp2;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.util.Vector;

/**
 * The base of a decoded JPEG 2000 image: the layout that the subclass sets, and the data read
 * region by region through getTile(int, int, Rectangle).
 */
abstract class JP2RenderedImage implements RenderedImage
{

    protected int minX;
    protected int minY;
    protected int width;
    protected int height;
    protected int tileWidth;
    protected int tileHeight;
    protected int tileGridXOffset;
    protected int tileGridYOffset;
    protected SampleModel sampleModel;
    protected ColorModel colorModel;

    /**
     * Returns a raster of tile (tileX, tileY) that covers at least the given region.
     */
    abstract Raster getTile(int tileX, int tileY, Rectangle rectangle);

    public int tileXToX(int tx)
    {
        return tx * tileWidth + tileGridXOffset;
    }

    public int tileYToY(int ty)
    {
        return ty * tileHeight + tileGridYOffset;
    }

    public Vector<RenderedImage> getSources()
    {
        return null;
    }

    public Object getProperty(String name)
    {
        return Image.UndefinedProperty;
    }

    public String[] getPropertyNames()
    {
        return null;
    }

    public ColorModel getColorModel()
    {
        return colorModel;
    }

    public SampleModel getSampleModel()
    {
        return sampleModel;
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public int getMinX()
    {
        return minX;
    }

    public int getMinY()
    {
        return minY;
    }

    public int getNumXTiles()
    {
        return (width + tileWidth - 1) / tileWidth;
    }

    public int getNumYTiles()
    {
        return (height + tileHeight - 1) / tileHeight;
    }

    public int getMinTileX()
    {
        return 0;
    }

    public int getMinTileY()
    {
        return 0;
    }

    public int getTileWidth()
    {
        return tileWidth;
    }

    public int getTileHeight()
    {
        return tileHeight;
    }

    public int getTileGridXOffset()
    {
        return tileGridXOffset;
    }

    public int getTileGridYOffset()
    {
        return tileGridYOffset;
    }

    public Raster getData()
    {
        return getData(new Rectangle(minX, minY, width, height));
    }

    /**
     * The tile raster can be larger than the region, so exactly the region is copied out of it.
     */
    public Raster getData(Rectangle rectangle)
    {
        Raster tile = getTile(0, 0, rectangle);
        return copy(tile, tile.createCompatibleWritableRaster(rectangle));
    }

    public WritableRaster copyData(WritableRaster raster)
    {
        if(raster == null)
            raster = Raster.createWritableRaster(sampleModel, new Point(minX, minY));
        return copy(getTile(0, 0, raster.getBounds()), raster);
    }

    /**
     * Copies the samples within the target's bounds.
     */
    private static WritableRaster copy(Raster source, WritableRaster target)
    {
        Rectangle r = target.getBounds();
        target.setPixels(r.x, r.y, r.width, r.height, source.getPixels(r.x, r.y, r.width, r.height, (int[])null));
        return target;
    }
}
