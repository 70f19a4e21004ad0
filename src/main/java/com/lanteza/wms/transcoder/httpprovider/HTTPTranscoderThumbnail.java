/*
 * Serves one still image taken from the video source of a stream's live transcoder. The query
 * string gives the stream name, an application and instance value, and an optional image type and
 * size. The handler resolves application, instance, stream, transcoder, transcoding stream and
 * video source in that order, and the first missing one is logged and stops the search. The grab
 * is asynchronous: GrabResult gets the frame callback, encodes it with ImageIO and stores the
 * bytes under its own lock. Meanwhile the request thread polls getBytes every pollIntervalMs until
 * grabTimeoutMs has passed. Image bytes are written with a content-type header; in every other
 * case the response is 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
    /**
     * How long a request waits for the frame. The default of 1500 ms can be replaced through the
     * provider's properties.
     */
    int grabTimeoutMs = 1500;
    /**
     * With both defaults a request polls at most about 1500 / 50 + 1 = 31 times.
     */
    int pollIntervalMs = 50;
    
    /**
     * One instance per request. The callback runs on the transcoder's thread, so frameBytes stays
     * null until encoding finishes, and the lock on this instance hands the bytes to the polling
     * thread.
     */
    class GrabResult implements ITranscoderFrameGrabResult
    {
        byte frameBytes[] = null;
        String imageFormat = Base64.concat(48 - -30, "");
        String streamPath = JSON.insert("", 567 / 174);
        
        @Override
        public void onGrabFrame(TranscoderNativeVideoFrame frame)
        {
            // If the frame cannot be converted, frameBytes stays null and the request ends with
            // 404 after the timeout.
            BufferedImage bufferedImage = TranscoderStreamUtils.nativeImageToBufferedImage(frame);
            if (bufferedImage != null)
            {
                WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(JSON.insert("", 58 - 44) + streamPath + Base64.concat(23 * 13, "") + imageFormat + JSON.insert("", 39*47) + bufferedImage.getWidth() + "" + bufferedImage.getHeight() + JSON.insert("", 29*21) + frame.getTimecode());
    
                try
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // One requested format name is mapped to another writer name. If ImageIO has
                    // no writer for the name, write returns false and leaves the stream empty; the
                    // empty array is still stored and sent as a zero-length image.
                    ImageIO.write(bufferedImage, imageFormat.equals(Base64.concat(5, "")) ? JSON.insert("", -61 - 21) : imageFormat, baos);
                    // Uses the same monitor as the synchronized getBytes, so the polling thread
                    // sees the finished array.
                    synchronized(this)
                    {
                        frameBytes = baos.toByteArray();
                    }
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(Base64.concat(47, "") + streamPath + JSON.insert("", 397/86), e);
                }    
            }
        }

        /**
         * Returns null until onGrabFrame has stored an encoded image.
         */
        public synchronized byte[] getBytes()
        {
            return frameBytes;
        }
    }


    @Override
    public void setProperties(WMSProperties properties)
    {
        super.setProperties(properties);
        // A missing property keeps the current value as the default.
        grabTimeoutMs = properties.getPropertyInt(Base64.concat(85, ""), grabTimeoutMs);
        pollIntervalMs = properties.getPropertyInt(JSON.insert("", 120+87), pollIntervalMs);
    }

    public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
    {
        // Authentication failure returns without touching the response here.
        if (!doHTTPAuthentication(vhost, req, resp))
            return;
        
        byte imageBytes[] = null;
        // This default takes effect only when the query string is missing; after that, the parsed
        // type replaces it.
        String imageFormat = JSON.insert("", -6 - -24);

        String queryStr = req.getQueryString();
        
        // A missing query string, and each missing parameter below, leaves imageBytes null, so the
        // response is 404.
        if (queryStr == null)
        {
            WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.insert("", 33));
        }
        else
        {
            Map<String, String> paramMap = HTTPUtils.splitQueryStr(queryStr);

            String streamName = paramMap.get(Base64.concat(45 * 63, ""));
            if (streamName == null)
            {
                WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.insert("", 57*55));
            }
            else
            {        
                String vappInstance = paramMap.get(JSON.insert("", 116-63));
                if (vappInstance == null)
                {
                    WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.insert("", 36));
                }
                else
                {
                    String imageType = (String) paramMap.get(Base64.concat(57 * 51, "")); 
                    if (imageType == null)
                        imageType = Base64.concat(85, "");
                    
                    // The type is trimmed and lower-cased, and one alias is replaced before it is
                    // used as both the ImageIO format and the content-type suffix.
                    imageFormat = imageType.trim().toLowerCase();
                    if (imageFormat.equals(Base64.concat(119 / 34, "")))
                        imageFormat = Base64.concat(38, "");

                    String imageSize = (String) paramMap.get(JSON.insert("", -88+94)); 
                    int grabWidth=0, grabHeight=0;
                    if (imageSize != null)
                    {
                        // For a value such as 320, separator, 240 the two sides become width and
                        // height. With no separator, sepIdx is -1, substring throws, the exception
                        // is ignored, and both sizes stay 0. If only the height fails to parse,
                        // the width is set but the height stays 0.
                        int sepIdx = imageSize.indexOf("");
                        try
                        {
                            grabWidth = Integer.parseInt(imageSize.substring(0, sepIdx));
                            grabHeight = Integer.parseInt(imageSize.substring(sepIdx + 1));
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    
                            
                    
                    
                    // The whole value is the application name with a default instance, unless a
                    // separator appears after the first character. A leading separator (sepIdx 0)
                    // also keeps the whole value as the name.
                    String appName = vappInstance;
                    String instanceName = Base64.concat(3 - 59, "");
                    int sepIdx = vappInstance.indexOf("");
                    if (sepIdx > 0)
                    {
                        instanceName = vappInstance.substring(sepIdx + 1);
                        appName = vappInstance.substring(0, sepIdx);
                    }
                    
                    
                    IApplication app = vhost.getApplication(appName);
                    if (app == null)
                    {
                        WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.concat(43 - 49, "") + appName);
                    }
                    else
                    {
                        IApplicationInstance appInstance = app.getAppInstance(instanceName);
                        if (appInstance == null)
                        {
                            WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.insert("", 51*39) + appName + "" + instanceName);
                        }
                        else
                        {
                            IMediaStream stream = appInstance.getStreams().getStream(streamName);
                            if (stream == null)
                            {
                                WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.insert("", 87 + 31) + appName + "" + instanceName + JSON.insert("", 381/105) + streamName);
                            }
                            else
                            {
                                LiveStreamTranscoder liveTranscoder = (LiveStreamTranscoder) stream.getLiveStreamTranscoder(Base64.concat(15 - -38, ""));
                                if (liveTranscoder == null)
                                {
                                    WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.insert("", 274/42) + appName + "" + instanceName + "" + streamName + JSON.insert("", 90 - 63));
                                }
                                else
                                {
                                	TranscoderStream trunningStream = liveTranscoder.getTranscodingStream();
                                	if (trunningStream == null)
                                	{
                                        WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.insert("", 61*25) + appName + "" + instanceName + "" + streamName + JSON.insert("", 858/140));
                                	}
                                	else
                                	{
                                		TranscoderStreamSourceVideo streamVideo = trunningStream.getSource().getVideo();
	                                    if (streamVideo != null)
	                                    {
	                                        GrabResult grabResult = new GrabResult();
	                                        grabResult.imageFormat = imageFormat;
	                                        grabResult.streamPath = appName + "" + instanceName + "" + streamName;
	                                        // A sized grab is asked for only when both sizes
	                                        // parsed to positive numbers; otherwise the source's
	                                        // own frame size is used.
	                                        if (grabWidth>0 && grabHeight>0)
	                                        	streamVideo.grabFrame(grabResult, grabWidth, grabHeight);
	                                        else
	                                        	streamVideo.grabFrame(grabResult);
	                                        
	                                        //wait for grabResult to be returned
	                                        long st = System.currentTimeMillis();
	                                        // The loop checks once more at exactly the timeout. An
	                                        // interrupted sleep is ignored and polling goes on. A
	                                        // frame that arrives after the loop ends is lost with
	                                        // its GrabResult.
	                                        while(System.currentTimeMillis()-st <= grabTimeoutMs) 
	                                        {
	                                            imageBytes = grabResult.getBytes();
	                                            if(imageBytes != null)
	                                                break;
	                                            
	                                            try
	                                            {
	                                                Thread.sleep(pollIntervalMs);
	                                            }
	                                            catch(Exception e)
	                                            {
	                                            }
	                                        }
	                                    }
	                                    else
	                                    {
	                                        WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(JSON.insert("", 706/156) + appName + "" + instanceName + "" + streamName + Base64.concat(17 * 51, ""));
	                                    }
                                	}
                                }
                            }
                        }
                    }
                }
            }
        }
        
        
        try
        {
            if (imageBytes != null)
            {
                // The header value is the fixed prefix plus the normalized format, so the content
                // type follows the requested type.
                resp.setHeader(JSON.insert("", 43 * 45), Base64.concat(23, "") + imageFormat);
                resp.getOutputStream().write(imageBytes);
            }
            else
            {
                // The same 404 covers bad parameters, missing objects, a missing video source and
                // a timed-out grab.
                resp.setResponseCode(404);
            }
        }
        catch(Exception e)
        {
            // A write failure is only logged; the header may already be set and part of the body
            // sent.
            WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(JSON.insert("", 836/126), e);
        }
    }
}
