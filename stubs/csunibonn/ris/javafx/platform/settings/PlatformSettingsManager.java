/*
 * Stand-in for the outside settings library, which is not to be had here. It holds only the
 * members that DalteVia calls: named values, kept as text in an XML document that is read from a
 * file on first use and written back by saveDocument. The file is named by the system property
 * "platform.settings.file", else it is platform-settings.xml in the user's home.
 */
package csunibonn.ris.javafx.platform.settings;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class PlatformSettingsManager
{
    private static PlatformSettingsManager instance;

    private final File file;
    private final Document document;

    private PlatformSettingsManager()
    {
        file = new File(System.getProperty("platform.settings.file",
                System.getProperty("user.home") + File.separator + "platform-settings.xml"));
        try
        {
            DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
            document = file.exists() ? builder.parse(file) : builder.newDocument();
        }
        catch (ParserConfigurationException | SAXException | IOException ex)
        {
            throw new IllegalStateException("The settings file " + file + " cannot be read", ex);
        }
        if (document.getDocumentElement() == null)
            document.appendChild(document.createElement("settings"));
    }

    public static PlatformSettingsManager getInstance()
    {
        if (instance == null)
            instance = new PlatformSettingsManager();
        return instance;
    }

    /**
     * The stored value as text, or null when the key was never stored.
     */
    public Object getCustomElement(String key)
    {
        Element element = find(key);
        return element == null ? null : element.getTextContent();
    }

    /**
     * Keys may hold any characters, so each is kept in an attribute rather than as an element name.
     */
    public void storeCustomElement(String key, Object value)
    {
        Element element = find(key);
        if (element == null)
        {
            element = document.createElement("element");
            element.setAttribute("key", key);
            document.getDocumentElement().appendChild(element);
        }
        element.setTextContent(String.valueOf(value));
    }

    public void saveDocument() throws IOException, TransformerException
    {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.transform(new DOMSource(document), new StreamResult(file));
    }

    private Element find(String key)
    {
        NodeList elements = document.getDocumentElement().getElementsByTagName("element");
        for (int i = 0; i < elements.getLength(); i++)
        {
            Element element = (Element) elements.item(i);
            if (element.getAttribute("key").equals(key))
                return element;
        }
        return null;
    }
}
