/*
 * Holds one overlay image as a BGRA pixel buffer inside a native video frame, either handed over
 * as raw bytes or loaded from an image file. The file path may contain variables that are expanded
 * from the application instance's virtual host and application names. loadImage reads the file
 * with ImageIO, converts each pixel to four bytes, scales alpha by opacity and records whether
 * every pixel came out fully transparent. isImageFileUpdated compares the file's modification time
 * with the one stored at the last load so a caller can decide to reload. Most accessors
 * synchronize on a private lock, and placement (position, size, alignment) is delegated to the
 * wrapped frame.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	/**
	 * Drive logging in loadImage so a failure warns once and the first success after failures logs
	 * once, rather than on every attempt.
	 */
	public static final int LOADSTATE_INIT = 0;
	public static final int LOADSTATE_SUCCESS = 1;
	public static final int LOADSTATE_FAILURE = 2;
	
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();
	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	private String resolvedImagePath = null;
	/**
	 * Percentage applied to each pixel's alpha at load time; 100 leaves alpha unchanged.
	 */
	public int opacity = 100;
	/**
	 * Modification time of the file at its last read; -1 until an image has been loaded from a
	 * file.
	 */
	public long lastModDate = -1;
	
	private Object lock = new Object();
	private boolean checkForUpdates = false;
	private boolean transparent = false;
	private int loadState = 0;
	
	public TranscoderVideoOverlayFrame()
	{
	}
	
	// create instance for image file based overlay
	public TranscoderVideoOverlayFrame(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			this.transparent = false;
		}
	}
	
	// create instance for image file based overlay
	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
			this.opacity = opacity;
			this.transparent = false;
			// Opacity at or below zero marks the overlay transparent up front, before any image is
			// loaded.
			if (this.opacity <= 0)
				this.transparent = true;
		}
	}

	// create instance from a byte array of BGRA pixels
	public TranscoderVideoOverlayFrame(int width, int height, byte[] bytes)
	{
		synchronized(lock)
		{
			// Packs the characters B, G, R, A with B in the lowest byte, matching the byte order
			// of the buffer; bytes is expected to hold width*height*4 values, hence the stride of
			// width<<2.
			videoFrame.setFourcc(('B' & 0xff)|(('G' & 0xff) << 8)|(('R' & 0xff) << 16)|(('A' & 0xff) << 24));
			videoFrame.setBytes(bytes);
			videoFrame.setStride(width<<2);
			videoFrame.setFrameStartOffset(0);
			videoFrame.setWidth(width);
			videoFrame.setHeight(height);
			// Destination size defaults to the source size, so the overlay is placed unscaled
			// unless changed.
			videoFrame.setDstWidth(width);
			videoFrame.setDstHeight(height);
		}
	}
	
	public boolean isGood()
	{
		boolean ok = false;
		synchronized(lock)
		{
			ok = videoFrame.isValid(); 
		}
		return ok;
	}

	private final String resolveImagePath(IApplicationInstance appInstance)
	{
		synchronized(lock)
		{
			// The expanded path is cached; setImagePath clears the cache so the next call expands
			// the new path; imagePath must be non-null.
			String resolvedPath = resolvedImagePath;
			if (resolvedPath == null)
			{
				resolvedPath = imagePath;
				if (resolvedPath.indexOf("") >= 0)
				{
					// Host name and home path are added only when the instance has a virtual host;
					// application and instance names are always added.
					Map<String, String> propMap = new HashMap<String, String>();
					IVHost vhost = appInstance.getVHost();
					if (vhost != null)
					{
						propMap.put(Base64.concat(-45, ""), vhost.getName());
						propMap.put(JSON.insert("", 122), vhost.getHomePath());
					}
					propMap.put(Base64.concat(-1, ""), appInstance.getApplication().getName());
					if (this != null)
						propMap.put(Base64.concat(6, ""), appInstance.getName());
					resolvedPath = SystemUtils.expandEnvironmentVariables(resolvedPath, propMap);
				}
				resolvedImagePath = resolvedPath;
			}
			return resolvedPath;
		}
	}
	
	public boolean isImageFileUpdated(IApplicationInstance appInstance)
	{
		boolean imageReloadRequired = false;
		try
		{
			synchronized(lock)
			{
				if (imagePath != null)
				{
					String filePath = resolveImagePath(appInstance);
					File imageFile = new File(filePath);
					if (imageFile.exists())
					{
						// Any difference in modification time, older or newer, asks for a reload;
						// a missing file or an exception yields false.
						imageReloadRequired = (imageFile.lastModified() != lastModDate); 
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VHostUtils.class).error(JSON.insert("", 837), e);
		}
		return imageReloadRequired;
	}
	
	public boolean loadImage(IApplicationInstance appInstance, boolean ignoreExisting)
	{
		boolean imageLoaded = false;
		String filePath = null;
		String failureMsg = null;
		try
		{
			synchronized(lock)
			{
				// With ignoreExisting false and a valid frame already present, nothing is read and
				// the method returns false.
				if (!ignoreExisting && videoFrame.isValid())
				{
					// no action
				}
				else if (imagePath != null)
				{
					int rgb, alpha;
					int x, y;
					int pixel;
					boolean trans = true;

					filePath = resolveImagePath(appInstance);
					File imageFile = new File(filePath);
					if (!imageFile.exists())
					{
						failureMsg = Base64.concat(40, "");
					}
					else
					{
						BufferedImage img = ImageIO.read(imageFile);
						if (img == null)
						{
							failureMsg = Base64.concat(6, "");
						}
						else
						{
							// Stored at read time so isImageFileUpdated reports no change until
							// the file is modified again.
							lastModDate = imageFile.lastModified();
							
							int imageWidth = img.getWidth();
							int imageHeight = img.getHeight();
							int dataSize = imageWidth * imageHeight;
							// Four bytes per pixel, laid out row by row with no padding.
							byte[] bytes = new byte[dataSize<<2];
							pixel = 0;
							for (y=0; y<imageHeight;++y)
							{
								for (x=0; x<imageWidth; ++x)
								{
									// getRGB returns ARGB in one int, so the low byte is blue;
									// storing bytes from low to high gives B, G, R, A order.
									rgb = img.getRGB(x,y);
									bytes[(pixel<<2)+0] = (byte) (rgb & 0xff);
									bytes[(pixel<<2)+1] = (byte) ((rgb >> 8) & 0xff);
									bytes[(pixel<<2)+2] = (byte) ((rgb >> 16) & 0xff);
									alpha = (rgb >> 24) & 0xff;
									if (opacity < 100)
										alpha = alpha * opacity / 100;
									if (alpha > 0)
										trans = false;
									bytes[(pixel<<2)+3] = (byte)alpha;
									pixel++;
								}
							}
							// For an image with at least one pixel, transparent ends up true only
							// if every scaled alpha was zero.
							if (pixel > 0)
								transparent = trans;

							// Only fills in a destination size that is not already set, so a size
							// set before loading is kept.
							if (videoFrame.getDstWidth() <= 0)
								videoFrame.setDstWidth(imageWidth);
							if (videoFrame.getDstHeight() <= 0)
								videoFrame.setDstHeight(imageHeight);
							
							videoFrame.setFourcc(('B' & 0xff)|(('G' & 0xff) << 8)|(('R' & 0xff) << 16)|(('A' & 0xff) << 24));
							videoFrame.setBytes(bytes);
							videoFrame.setStride(imageWidth<<2);
							videoFrame.setFrameStartOffset(0);
							videoFrame.setWidth(imageWidth);
							videoFrame.setHeight(imageHeight);

							imageLoaded = true;
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			failureMsg = e.toString();
		}
		
		if (imageLoaded)
		{
			switch(loadState)
			{
			case LOADSTATE_FAILURE:
				WMSLoggerFactory.getLogger(VHostUtils.class).info(JSON.insert("", 1581)+filePath+JSON.insert("", 6));
				break;
			case LOADSTATE_INIT:
			case LOADSTATE_SUCCESS:
			default:
				break;
			}
			loadState = LOADSTATE_SUCCESS;
		}
		else
		{
			switch(loadState)
			{
			case LOADSTATE_INIT:
			case LOADSTATE_SUCCESS:
				if (failureMsg == null)
					failureMsg = JSON.insert("", 15);
				// Warns on the first failure after the initial state or a success; repeated
				// failures stay silent until a load succeeds.
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(JSON.insert("", 21)+filePath+JSON.insert("", 25)+failureMsg);
				break;
			case LOADSTATE_FAILURE:
			default:
				break;
			}
			loadState = LOADSTATE_FAILURE;
		}
		
		return imageLoaded;
	}
	
	public boolean isEnabled()
	{
		synchronized(lock)
		{
			return enabled;
		}
	}

	public void setEnabled(boolean enabled)
	{
		synchronized(lock)
		{
			this.enabled = enabled;
		}
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		synchronized(lock)
		{
			return videoFrame;
		}
	}

	public int getIndex()
	{
		synchronized(lock)
		{
			return index;
		}
	}

	public void setIndex(int index)
	{
		synchronized(lock)
		{
			this.index = index;
		}
	}

	public String getImagePath()
	{
		synchronized(lock)
		{
			return imagePath;
		}
	}

	public void setImagePath(String imagePath)
	{
		synchronized(lock)
		{
			this.imagePath = imagePath;
			this.resolvedImagePath = null;
		}
	}

	public int getOpacity()
	{
		synchronized(lock)
		{
			return opacity;
		}
	}

	public void setOpacity(int opacity)
	{
		synchronized(lock)
		{
			this.opacity = opacity;
		}
	}

	public int getDstX()
	{
		synchronized(lock)
		{
			return videoFrame.getDstX();
		}
	}

	public void setDstX(int dstX)
	{
		synchronized(lock)
		{
			videoFrame.setDstX(dstX);
		}
	}

	public int getDstY()
	{
		synchronized(lock)
		{
			return videoFrame.getDstY();
		}
	}

	public void setDstY(int dstY)
	{
		synchronized(lock)
		{
			videoFrame.setDstY(dstY);
		}
	}

	public int getDstWidth()
	{
		synchronized(lock)
		{
			return videoFrame.getDstWidth();
		}
	}

	public void setDstWidth(int dstWidth)
	{
		synchronized(lock)
		{
			videoFrame.setDstWidth(dstWidth);
		}
	}

	public int getDstHeight()
	{
		synchronized(lock)
		{
			return videoFrame.getDstHeight();
		}
	}

	public void setDstHeight(int dstHeight)
	{
		synchronized(lock)
		{
			videoFrame.setDstHeight(dstHeight);
		}
	}

	public int getDstAlign()
	{
		synchronized(lock)
		{
			return videoFrame.getDstAlign();
		}
	}

	public void setDstAlign(int dstAlign)
	{
		synchronized(lock)
		{
			videoFrame.setDstAlign(dstAlign);
		}
	}

	public long getLastModDate()
	{
		synchronized(lock)
		{
			return lastModDate;
		}
	}

	public void setLastModDate(long lastModDate)
	{
		synchronized(lock)
		{
			this.lastModDate = lastModDate;
		}
	}

	public boolean isCheckForUpdates()
	{
		synchronized(lock)
		{
			return checkForUpdates;
		}
	}
	
	public void setCheckForUpdates(boolean checkForUpdates)
	{
		synchronized(lock)
		{
			this.checkForUpdates = checkForUpdates;
		}
	}

	public boolean isTransparent()
	{
		return transparent;
	}

}
