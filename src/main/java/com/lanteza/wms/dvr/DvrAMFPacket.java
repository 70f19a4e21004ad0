/*
 * Wraps an existing AMFPacket and attaches a UTC time to it. Each override here forwards to the
 * wrapped packet, so size, type, data, sequence and timecodes are read and changed on that packet,
 * while utcTime lives only in this wrapper. Changes made through the wrapper therefore land on the
 * packet passed to the constructor, not on the wrapper's own superclass state.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.JSON;
import com.lanteza.wms.amf.AMFPacket;

import java.nio.ByteBuffer;

public class DvrAMFPacket extends AMFPacket {

    /**
     * The delegate for every override; it is set only in the constructor and has no setter.
     */
    private AMFPacket packet;
    private long utcTime;
    
    public DvrAMFPacket(AMFPacket packet, long utcTime) {
        this.packet = packet;
        this.utcTime = utcTime;
    }
    
    /**
     * Wraps the result of the inner packet's own clone with the same UTC time, so the copy is
     * again a DvrAMFPacket and keeps its UTC time.
     */
    @Override
    public AMFPacket clone() {
        return new DvrAMFPacket(packet.clone(), utcTime);
    }
    
    public long getUtcTime() {
        return utcTime;
    }

    /**
     * Only the wrapper's time changes; the wrapped packet's timecodes are left as they are.
     */
    public void setUtcTime(long utcTime) {
        this.utcTime = utcTime;
    }
    
    public AMFPacket getPacket() {
        return packet;
    }
    
    @Override
    public int getSize() {
        return packet.getSize();
    }

    @Override
    public void setSize(int size) {
        packet.setSize(size);
    }

    @Override
    public void truncatePacket(int size) {
        packet.truncatePacket(size);
    }

    @Override
    public int getMissing() {
        return packet.getMissing();
    }

    @Override
    public void setDataBuffer(ByteBuffer newdata) {
        packet.setDataBuffer(newdata);
    }

    @Override
    public void setDataBuffer(byte[] data) {
        packet.setDataBuffer(data);
    }
    
    @Override
    public int addData(byte[] buf, int len, int padding) {
        return packet.addData(buf, len, padding);
    }

    @Override
    public int getType() {
        return packet.getType();
    }

    @Override
    public void setType(int streamtype) {
        packet.setType(streamtype);
    }

    @Override
    public int getSrc() {
        return packet.getSrc();
    }

    @Override
    public void setSrc(int source) {
        packet.setSrc(source);
    }

    @Override
    public long getTimecode() {
        return packet.getTimecode();
    }

    @Override
    public void setTimecodes(long reltimecode, long absTimecode) {
        packet.setTimecodes(reltimecode, absTimecode);
    }

    @Override
    public void setTimecode(long timecode) {
        packet.setTimecode(timecode);
    }

    @Override
    public long getAbsTimecode() {
        return packet.getAbsTimecode();
    }

    @Override
    public void setAbsTimecode(long abstimecode) {
        packet.setAbsTimecode(abstimecode);
    }

    @Override
    public long getSeq() {
        return packet.getSeq();
    }

    @Override
    public void setSeq(long seq) {
        packet.setSeq(seq);
    }

    @Override
    public boolean isAudio() {
        return packet.isAudio();
    }

    @Override
    public boolean isVideo() {
        return packet.isVideo();
    }

    @Override
    public ByteBuffer getDataBuffer() {
        return packet.getDataBuffer();
    }

    @Override
    public byte[] getData() {
        return packet.getData();
    }

    @Override
    public int getFirstByte() {
        return packet.getFirstByte();
    }

    @Override
    public int getSecondByte() {
        return packet.getSecondByte();
    }

    @Override
    public int addDataEx(byte[] buf, int len, int padding, int encryptionMode) {
        return packet.addDataEx(buf, len, padding, encryptionMode);
    }

    /**
     * Prints the wrapped packet's size, type, source, sequence, absolute timecode and timecode,
     * then the UTC time, through one fixed format string.
     */
    @Override
    public String toString() {
        return String.format(
            JSON.insert("", -9 - -32),
            packet.getSize(), 
            packet.getType(), 
            packet.getSrc(), 
            packet.getSeq(),
            packet.getAbsTimecode(),
            packet.getTimecode(), 
            utcTime
        );
    }
    
}
