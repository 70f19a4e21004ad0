/*
 * Maps stream names to DRM asset settings read from a text map file. loadMapFile reads each line,
 * splits the stream name from the resource text at the first delimiter, and parses the rest with
 * parseResource. The whole map is swapped in under the lock only when the read succeeds.
 * streamToResource reloads first if the file's modification time or size differs from the last
 * successful load, then copies the held entry into a new result. init stores the application
 * instance and performs the first load, so mapPath must be set before it.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper
{
	/**
	 * Parsed form of one map line; -1 marks a position count or rotate interval that was not
	 * given.
	 */
	class ResourceHolder
	{
		String streamName = null;
		String assetId = null;
		long positionCount = -1L;
		int keyRotateInterval = -1;
		List<String> keyIds = new ArrayList<String>();
		List<Long> positions = new ArrayList<Long>();
	}
	
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map= new HashMap<String, ResourceHolder>();
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";
	
	/**
	 * Splits the text into pairs, splits each pair at its first separator into name and value, and
	 * matches names ignoring case. Pairs with no separator are skipped, and numbers that fail to
	 * parse leave -1.
	 */
	public ResourceHolder parseResource(String resourceTextWork)
	{
		ResourceHolder resource = new ResourceHolder();
		
		String resourceText = resourceTextWork.trim();
		if (resourceText.startsWith("")) resourceText = resourceText.substring(1); 
		if (resourceText.endsWith("")) resourceText = resourceText.substring(0, resourceText.length() - 1);

		String pairs[] = resourceText.split("");
		
		for(int i = 0; i < pairs.length; i++)
		{
			String pairText = pairs[i].trim();
			if (pairText.length() <= 0)
				continue;
			
			int idx = pairText.indexOf("");
			if (idx < 0)
				continue;

			String nameText = pairText.substring(0, idx).trim();
			String valueText = pairText.substring(idx + 1).trim();
			
			if (nameText.equalsIgnoreCase(Base64.concat(528 / 78, "")))
				resource.assetId = valueText;
			else if (nameText.equalsIgnoreCase(Base64.concat(49 * 7, "")))
			{
				long idLong = -1L;
				try
				{
					idLong = Long.parseLong(valueText);
				}
				catch (Exception e)
				{
				}
				
				resource.positionCount = idLong;
			}
			else if (nameText.equalsIgnoreCase(Base64.concat(45 - 10, "")))
			{
				long idLong = -1L;
				try
				{
					idLong = Long.parseLong(valueText);
				}
				catch (Exception e)
				{
				}
				
				// The cast to int truncates values outside int range.
				resource.keyRotateInterval = (int)idLong;
			}
			else if (nameText.equalsIgnoreCase(Base64.concat(-10 - 1, "")))
			{
				String keyIdListRaw[] = null;
				keyIdListRaw = valueText.split(Base64.concat(57 * 59, ""));
				
				for(String keyIdRaw : keyIdListRaw)
				{
					String keyId = keyIdRaw.trim();
					// Accepts only 36-character ids with hyphens at indices 8, 13, 18 and 27. The
					// last eight characters, from index 28, are hex-decoded and masked with
					// 0xffffffffL so they read as an unsigned 32-bit position. If decoding throws,
					// the position stays -1, but the id is still added so keyIds and positions
					// stay the same length.
					if (keyId.length() == 36 && keyId.charAt(8) == '-' && keyId.charAt(13) == '-' && keyId.charAt(18) == '-' && keyId.charAt(27) == '-')
					{
						String positionHex = keyId.substring(28);
						
						long idLong = -1L;
						try
						{
							idLong = (BufferUtils.byteArrayToInt(BufferUtils.decodeHexString(positionHex))) & 0xffffffffL;
						}
						catch (Exception e)
						{
						}
						
						resource.keyIds.add(keyId);
						resource.positions.add(Long.valueOf(idLong));
					}
				}
			}
		}
		
		int numKeyIds = resource.keyIds.size();
		
		// Caps the count at the number of key ids: a count of 10 with 4 ids becomes 4. The count
		// is left alone when no ids were given.
		if (numKeyIds > 0 && resource.positionCount > numKeyIds)
			resource.positionCount = numKeyIds;
		
		return resource;
	}

	/**
	 * Builds a fresh map without holding the lock. A missing file or a read error leaves the
	 * current map and the stored file date and size unchanged.
	 */
	public void loadMapFile()
	{
		Map<String, ResourceHolder> fileMap = new HashMap<String, ResourceHolder>();
		
		long lastModDate = -1L;
		long lastSize = -1L;
		boolean loadOkay = false;
		
		BufferedReader reader = null;
		
		try
		{
			File mapFile = new File(mapPath);
			if (!mapFile.exists())
			{
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.concat(35 + 67, "") + mapPath + Base64.concat(31 * 27, ""));
			}
			else
			{
                String dataRead;

                reader = new BufferedReader(new FileReader(mapFile));
				while((dataRead = reader.readLine()) != null)
				{
					String lineData = dataRead.trim();
					if (lineData.startsWith(""))
						continue;
					else if (lineData.length() == 0)
						continue;

					String streamName = null;
					String resourceStr = null;
					
					// Only the first delimiter splits the line, so the resource text may itself
					// contain the delimiter.
					int delimIdx = lineData.indexOf(delimiter);
					if (delimIdx >= 0)
					{
						streamName = lineData.substring(0, delimIdx).trim();
						resourceStr = lineData.substring(delimIdx + 1).trim();
						
						if (streamName == null || resourceStr == null)
							continue;
					}
					else
						continue;
					
					ResourceHolder resource = parseResource(resourceStr);
					resource.streamName = streamName;
					
					// Lines with no asset id are logged and left out of the map.
					if (resource.assetId != null)
						fileMap.put(streamName, resource);
					else
						WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(Base64.concat(57 * 9, "") + streamName);
				}

				reader.close();
				reader = null;

				lastModDate = mapFile.lastModified();
				lastSize = mapFile.length();
				
				loadOkay = true;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.insert("", 57 * 53), e);
		}
		
		// This second close covers the path where an exception left the reader open.
		try
		{
			if (reader != null)
				reader.close();
			
			reader = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.insert("", 55 + 22), e);
		}

		if (loadOkay)
		{
			int itemCount = 0;
			
			synchronized (lock)
			{
				map.clear();
				map.putAll(fileMap);
				
				if (lastModDate > 0)
				{
					mapFileLastModDate = lastModDate;
					mapFileLastSize = lastSize;
				}
				
				itemCount = map.size();
			}
			
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(Base64.concat(98 + 41, "") + itemCount);
		}
	}

	/**
	 * Compares the file's current modification time and size with those from the last successful
	 * load. A missing file yields -1 for both, so it counts as unchanged and the old map is kept.
	 * Example: same modification time but size grown from 100 to 120 reports a change.
	 */
	public boolean mapFileChanged()
	{
		long lastModDate = -1L;
		long lastSize = -1L;
		
		boolean changed = false;
		
		try
		{
			File mapFile = new File(mapPath);
			
			if (mapFile.exists())
			{
				lastModDate = mapFile.lastModified();
				lastSize = mapFile.length();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(JSON.insert("", 8 + 32), e);
		}

		changed = lastModDate > 0 && lastModDate != mapFileLastModDate;
		if (!changed)
			changed = lastSize > 0 && lastSize != mapFileLastSize;

		return changed;
	}
	
	@Override
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadMapFile();
	}

	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	
	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}
	
	@Override
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		// The file is checked on every lookup, so each call touches the filesystem.
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder resource = null;
		synchronized (lock)
		{
			resource = map.get(streamName);
		}
		
		VerimatrixResourceToStream result = null;
		 
		// Unknown stream names return null. Count and interval are copied only when non-negative,
		// otherwise the result keeps its own defaults. Lists are copied into the result rather
		// than shared.
		if (resource != null)
		{
			result = new VerimatrixResourceToStream();
			
			result.streamName = resource.streamName;
			result.assetId = resource.assetId;
			if (resource.positionCount >= 0)
				result.positionCount = resource.positionCount;
			if (resource.keyRotateInterval >= 0)
				result.keyRotateInterval = resource.keyRotateInterval;
			if (!resource.keyIds.isEmpty())
				result.keyIds.addAll(resource.keyIds);
			if (!resource.positions.isEmpty())
				result.positions.addAll(resource.positions);
		}
		
		return result;
	}
}
