package cz.dorvezo.host;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Stand-in for the phone's own SAX parser factory (Android's wraps its native XML parser, which the host lacks): it hands
 * out the JDK's parsers, set up as Android's are by default, namespace-aware, so that handlers get each element's local
 * name. Named in META-INF/services, which SAXParserFactory.newInstance() reads.
 */
public class PhoneSAXParserFactory extends SAXParserFactory
{
	private final SAXParserFactory mFactory = SAXParserFactory.newDefaultInstance();

	public PhoneSAXParserFactory()
	{
		setNamespaceAware(true);
	}

	@Override
	public SAXParser newSAXParser() throws ParserConfigurationException, SAXException
	{
		mFactory.setNamespaceAware(isNamespaceAware());
		mFactory.setValidating(isValidating());
		return mFactory.newSAXParser();
	}

	@Override
	public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
	{
		mFactory.setFeature(name, value);
	}

	@Override
	public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException
	{
		return mFactory.getFeature(name);
	}
}
