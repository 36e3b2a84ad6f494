/*
 * Moves a string-to-string map between Android components as a Parcel, and to and from an
 * AdditionalInformation XML element. In that element each entry is one Information child, with the
 * key in a key attribute and the value as text. writeToParcel and the private Parcel constructor
 * must agree on the layout: a count, then alternating key and value strings. toJdomElement and
 * FromXmlElement use the same element and attribute names, so each reads what the other writes.
 */
package com.evberel.webservice;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class AdditionalInformation extends HashMap<String, String> implements Parcelable{

	// XML Name
	public static final String XmlRoot = "AdditionalInformation";
	private static final String XmlInformationNode = "Information";
	private static final String XmlAttributeNameKey = "key";
	
	// #region constructor 
	public AdditionalInformation() {
	}
	// #endregion
	// PARCELABLE METHODS

	// private constructor for parcelables    
	private AdditionalInformation(Parcel in){          

		// The stored count is twice the number of entries, so the loop steps by two. For three
		// entries the parcel holds 6 and the loop runs for i = 0, 2, 4, reading one key and one
		// value each time.
		int entrySetSize = in.readInt();
		
		for(int i = 0; i < entrySetSize; i+=2)
		{
			this.put(in.readString(), in.readString());
		}    
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {

		Set<Map.Entry<String, String>> entries = entrySet();
		
		// The count is doubled to match the two strings written per entry and the step of two in
		// the reading constructor.
		int entryCount = entries != null ? entries.size() * 2 : 0;
		
		dest.writeInt(entryCount);
		
		if(entries != null)
			for(Map.Entry<String, String> e : entries)
			{
			   // Each entry is stored as two strings: the key followed by the value.
			   dest.writeString(e.getKey());
			   dest.writeString(e.getValue());
			}
    }
	
	public static final Parcelable.Creator<AdditionalInformation> CREATOR
	= new Parcelable.Creator<AdditionalInformation>() {
		public AdditionalInformation createFromParcel(Parcel in) {
			return new AdditionalInformation(in);
		}
	
		public AdditionalInformation[] newArray(int size) {
			return new AdditionalInformation[size];
		}
	};
	
   // #endregion Parcelable 
	
	// #region Xml Helper Functions
	public Element toJdomElement(){
		Element root = new Element(XmlRoot);
		// Entries come out in HashMap iteration order, so the order of Information children is not
		// defined.
		for (Map.Entry<String, String> entry : this.entrySet()) {
			Element information = new Element(XmlInformationNode);
			information.addContent(entry.getValue());
			information.setAttribute(new Attribute(XmlAttributeNameKey, entry.getKey()));
			root.addContent(information);
		}
		return root;
	}
	
	/**
	 * A null root yields an empty map. An Information child without a key attribute is stored
	 * under a null key, and a repeated key keeps the value of the last such child.
	 */
	public static AdditionalInformation FromXmlElement (Element root){
		AdditionalInformation Informations = new AdditionalInformation();
		if (root != null){
			List<Element> list = root.getChildren(XmlInformationNode);
			if (list != null) 
			{
				for (int i = 0 ; i < list.size(); i++ ) 
				{
					Element information = list.get(i);
					Informations.put(information.getAttributeValue(XmlAttributeNameKey), information.getValue());
				}
			}
		}
		return Informations;
	}
	// #endregion Xml Helper Functions
	
}
