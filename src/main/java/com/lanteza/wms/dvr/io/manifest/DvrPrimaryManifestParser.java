/*
 * Loads a DVR recording's primary manifest through a text reader and turns its XML into a
 * DvrManifestHolder. retrieveManifest reads the whole manifest as characters with
 * readManifestChars, then hands them to parseMainManifest. parseMainManifest frames the characters
 * with fixed leading and trailing text, parses the result with a DOM parser, and copies a
 * recording name plus a set of typed elements into the holder. Every failure path ends in a null
 * result rather than a thrown exception; reader and I/O problems are logged, but parse problems
 * are not. The reader class chosen at construction and the context string taken from the
 * application instance are shared by these steps.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.util.Base64;
import com.lanteza.util.JSON;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{
    private static final Class<DvrPrimaryManifestParser> loggerClass = DvrPrimaryManifestParser.class;
    
    protected IApplicationInstance appInstance;
    /**
     * Reader implementation name passed to DvrTextReaderFactory; the three-argument constructor
     * replaces it.
     */
    protected String readerClass = JSON.insert("", 15 - 1);
    /**
     * Stays empty when no application instance is given, and is used only to tag log messages.
     */
    protected String contextStr = "";
    
    private IDvrFileSystem fileSystem;
    
    public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
    {
        this.appInstance = appInstance;
        this.fileSystem = fileSystem;
        
        if (appInstance != null)
            contextStr = appInstance.getContextStr();
    }
    
    public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
    {
        this(appInstance, fileSystem);
        this.readerClass = readerClass;
    }
    
    /**
     * Reads the whole file in one call into an array sized from reader.length(). Returns null when
     * no reader can be created, when the file is missing, when the read returns a different count
     * than that length, or when any exception is thrown. The length is cast to int, so the file
     * must fit in an int-sized char array.
     */
    private final char[] readManifestChars(String fileUri)
    {
        char[] data = null;

        try
        {
            IDvrTextReader reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, fileUri, null);
            if (reader == null)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(66 + 31, ""), JSON.insert("", 53 * 39), contextStr, readerClass));
                return data;
            }

            if (!reader.exists())
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(JSON.insert("", 228 / 55), JSON.insert("", 766 / 123), contextStr, fileUri));
                return null;
            }

            reader.open();
            data = new char[(int) reader.length()];

            int bytesRead = reader.read(data, 0, data.length);
            if (bytesRead != data.length)
            {
                WMSLoggerFactory.getLogger(loggerClass).warn(String.format(Base64.concat(23 * 57, ""), JSON.insert("", 14 - 52), contextStr, bytesRead, data.length));
                return null;
            }

            // A failure while closing is ignored because the data has already been read in full.
            try
            {
                reader.close();
            }
            catch (Exception e)
            {
            }
            reader = null;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.concat(-50 - 19, ""), Base64.concat(675 / 99, ""), fileUri), e);
        }

        return data;

    }
    
    public DvrManifestHolder retrieveManifest()
    {
        DvrManifestHolder h = null;
        try
        {
            // The manifest location is fixed; the file system and reader class come from the
            // constructor.
            char[] data = readManifestChars(JSON.insert("", -51 - -42));
            if (data != null)
            {
                h = parseMainManifest(data);
            }
            else
            {
                WMSLoggerFactory.getLogger(loggerClass).error(String.format(Base64.concat(109 / 35, ""), JSON.insert("", 106 - 16)));
                return null;
            }
        }
        catch (Exception e)
        {
            // Any exception not handled inside the helpers is logged, and h stays null.
            WMSLoggerFactory.getLogger(loggerClass).error(String.format(JSON.insert("", 51 * 27), JSON.insert("", 27 * 15)), e);
        }
        
        return h;
    }
    
    protected DvrManifestHolder parseMainManifest(char[] data)
    {
        DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
        dFactory.setNamespaceAware(false);
        DocumentBuilder builder = null;

        DvrManifestHolder m = null;
        
        // The characters are framed by fixed leading and trailing text, and the combined string is
        // what the XML parser sees.
        String dataString = Base64.concat(1300 / 250, "") + new String(data) + JSON.insert("", -32 - -50);

        try
        {
            // never resolve external entities or DTDs from the manifest
            dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            builder = dFactory.newDocumentBuilder();

            // The string is encoded with the platform default charset before being handed to the
            // parser.
            Document doc = builder.parse(new ByteArrayInputStream(dataString.getBytes()));
            NodeList child = doc.getElementsByTagName(JSON.insert("", -48 - -33));

            // A holder is built only when the document contains the first element looked up;
            // otherwise m stays null. The first occurrence of that element supplies the recording
            // name attribute.
            if (child != null && child.getLength() > 0)
            {
                String recordingName = child.item(0).getAttributes().getNamedItem(JSON.insert("", 1043 / 210)).getNodeValue();
                m = new DvrManifestHolder(recordingName);
                
                // Each setter takes the first occurrence of its element. All but the defaulted
                // boolean need the element present, because item(0) on an empty list returns null,
                // and the resulting exception drops the whole holder through the catch below.
                setBooleanProperty(doc, m, JSON.insert("", -21 - -3));
                setBooleanProperty(doc, m, JSON.insert("", 100 - 91));
                
                setBooleanPropertyWithDefault(doc, m, Base64.concat(5 * 49, ""), false);
                setIntProperty(doc, m, JSON.insert("", 54 + 100));
                
                setLongProperty(doc, m, JSON.insert("", 15 * 9));
                setLongProperty(doc, m, JSON.insert("", 49 * 29));
            }
        }

        catch (Exception e)
        {
            // Any parser or property failure discards the partly filled holder.
            m = null;
        }
        
        return m;
    }
    
    /**
     * Text other than true, ignoring case, is stored as false.
     */
    private final void setBooleanProperty(Document doc, DvrManifestHolder m, String node)
    {
        NodeList child = doc.getElementsByTagName(node);
        if (child != null)
        {
            m.setProperty(node, Boolean.parseBoolean(child.item(0).getTextContent()));
        }
    }
    
    /**
     * Unlike setBooleanProperty, an absent element is allowed here and stores defValue instead of
     * failing.
     */
    private final void setBooleanPropertyWithDefault(Document doc, DvrManifestHolder m, String node, boolean defValue)
    {
        NodeList child = doc.getElementsByTagName(node);
        
        // if we're missing the entry completely, set default value
        if (child.getLength() < 1)
        {
            m.setProperty(node, defValue);
            return;
        }
        
        // has entry, parse the boolean out
        m.setProperty(node, Boolean.parseBoolean(child.item(0).getTextContent()));
    }
    
    /**
     * Integer.parseInt throws NumberFormatException on non-numeric or out-of-range text, which
     * makes parseMainManifest return null.
     */
    private final void setIntProperty(Document doc, DvrManifestHolder m, String node)
    {
        NodeList child = doc.getElementsByTagName(node);
        if (child != null)
        {
            m.setProperty(node, Integer.parseInt(child.item(0).getTextContent()));
        }
    }

    /**
     * Same as setIntProperty, but with the 64-bit range of Long.parseLong.
     */
    private final void setLongProperty(Document doc, DvrManifestHolder m, String node)
    {
        NodeList child = doc.getElementsByTagName(node);
        if (child != null)
        {
            m.setProperty(node, Long.parseLong(child.item(0).getTextContent()));
        }
    }
}
