package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

/**
 * Encrypts HLS media either as whole chunks or per sample. init binds the key info and the chunk
 * index the encryptor works on.
 */
public interface ICupertinoEncryptor
{
	public void init(CupertinoEncInfo encInfo, long chunkIndex);
	public boolean isChunkEncryptor();
	public boolean isSampleEncryptor();
	public byte[] encryptChunk(byte[] buffer, int offset, int len, boolean doFinalize);
	public byte[] encryptVideoNALUnit(byte[] inBuf, int offset, int size);
	public byte[] encryptAudioFrame(int codec, byte[] inBuf, int offset, int orgSize, int startPos);
	public void close();
}
