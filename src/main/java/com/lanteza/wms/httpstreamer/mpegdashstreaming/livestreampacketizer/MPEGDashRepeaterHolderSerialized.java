package com.lanteza.wms.httpstreamer.mpegdashstreaming.livestreampacketizer;

import com.lanteza.wms.httpstreamer.dvrrepeater.DvrRepeaterHolderSerialized;

// A repeater item ready to send: the same header and payload parts as a DVR repeater item
public class MPEGDashRepeaterHolderSerialized extends DvrRepeaterHolderSerialized
{
}
