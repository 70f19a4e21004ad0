package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Storage of one DVR stream: a stream container holding chunk group containers and their artifacts.
 */
public interface IDvrFileSystem
{
	/**
	 * Joins container and artifact names in paths, whatever the underlying storage uses.
	 */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);
	public String getStreamContainer();
	public boolean doesFileSystemExist();
	public boolean createFileSystem();
	public boolean deleteFileSystem();
	public boolean moveFileSystem(String newStreamContainer);
	public boolean delete(String assetPath);
	/**
	 * The recordable store calls this with a chunk group container and one artifact name.
	 */
	public boolean delete(String assetPath, String assetName);
	public String[] listContainerArtifacts(String assetPath);
	public String[] listContainers();
	public boolean createContainer(String assetPath);
	public boolean rename(String oldAssetPath, String newAssetPath);
	public boolean exists(String assetPath);
	public boolean exists(String assetPath, String assetName);
	public boolean doesStreamContainerExist(String streamContainer);
	public String getAbsolutePath(String assetPath);
	public String getBasePath();
	public long getSize(String assetPath);
}
