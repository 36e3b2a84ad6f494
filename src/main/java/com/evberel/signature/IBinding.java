/*
 * Declares the XML form a binding must produce and adds two static helpers: one turns a binding
 * into an XML string, and the other parses such a string and picks a concrete binding type from
 * the root element's name.
 */
package com.evberel.signature;

import java.io.StringReader;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.InputSource;

public interface IBinding {
	Document toJDomDocument() 
			throws ParserConfigurationException,
			FactoryConfigurationError;
	
	Element toElement() 
			throws ParserConfigurationException,
			FactoryConfigurationError;
	
	public static String toString(IBinding binding)
	{
		// Returns null both for a null binding and when building or printing the document throws.
		try
		{
			if (binding != null)
			{
				XMLOutputter xmlOutputter = new XMLOutputter();
				return xmlOutputter.outputString(binding.toJDomDocument());
			}
			else
			{
				return null;
			}
		}
		catch (Exception e)
		{
			return null;
		}
	}
	
	public static IBinding getBindingFromString(String bindingString)
	{
		try 
		{
			SAXBuilder builder = new SAXBuilder();
			// never resolve external entities or DTDs
			builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			Document doc = builder.build(new StringReader(bindingString));
			
			// Root names MultiBinding, HashBinding and TransactionBinding each map to a parser;
			// any other name, like a parse error, yields null.
			String bindingType = doc.getRootElement().getName();
			
			switch(bindingType)
			{
			case "MultiBinding": 
				return SignOnPhoneMultiBinding.FromXmlElement(doc.getRootElement());	
				
			case "HashBinding": 
				return SignOnPhoneHashBinding.FromXmlElement(doc.getRootElement());
				
			case "TransactionBinding": 
				return SignOnPhoneTransactionBinding.FromXmlElement(doc.getRootElement());
			}			
		} 
		catch (Exception e) 
		{
			return null;
		}
		
		return null;
	}
}
