package com.lanteza.wms.dvr;

/**
 * Where a chunk is stored: its chunk group container, its artifact name and size.
 */
public class DvrChunkArtifact
{
	public String container;
	public String artifact;
	public int size;

	public DvrChunkArtifact(String container, String artifact, int size)
	{
		this.container = container;
		this.artifact = artifact;
		this.size = size;
	}

	public String getPath()
	{
		// A null or empty container gives the artifact alone. Example: "g1" and "c5" give "g1/c5".
		return container == null || container.length() == 0 ? artifact : container + "/" + artifact;
	}

	@Override
	public String toString()
	{
		return "DvrChunkArtifact[" + getPath() + " size:" + size + "]";
	}
}
