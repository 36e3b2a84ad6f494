/*
 * Describes a signing device's identity, capturing component, physical size, active signing area
 * and its pressure, z-axis, timing and pen-angle capabilities, and converts it between an Android
 * parcel, Java serialization, a JDOM XML document and a flat list of typed values. XML is read
 * through the chain FromXml, FromXmlDoc and FromXmlElement, and written by toJDomDocument.
 * serializeTo and deserializeFrom walk the value list in one fixed order, so the two must always
 * change together. A default-constructed instance leaves every sub-object null until one of the
 * readers fills it.
 */
package com.evberel.signature;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;

import com.evberel.significantTransportProtocol.content.BoolDataType;
import com.evberel.significantTransportProtocol.content.DataType;
import com.evberel.significantTransportProtocol.content.SerializableObjectList;
import com.evberel.significantTransportProtocol.content.SignedInt32DataType;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class DeviceInformation extends SerializableObjectList implements Parcelable, Serializable {

	private static final long serialVersionUID = 3874562125854267638L;

	@Override
	public int deserializeFrom(ArrayList<DataType> input, int offset) {

		// Consumes values starting at offset and returns the index just past the last one read, so
		// the caller can continue from there. The order mirrors serializeTo: capturing component,
		// device, width, height, one skipped value, pressure, signature area, three flags, time,
		// then z-axis.
		int counter = offset;

		CapturingComponentInfo = new CapturingComponentInformation();
		counter = CapturingComponentInfo.deserializeFrom(input,counter);

		Device = new GeneralInfo();
		counter = Device.deserializeFrom(input,counter); 

		// Each cast assumes the value at that index holds an Integer. Any other value type throws
		// ClassCastException, and running past the end of the list throws
		// IndexOutOfBoundsException.
		int width = ((Integer)input.get(counter++).getValue()).intValue();
		int height = ((Integer)input.get(counter++).getValue()).intValue();
		PhysicalSizeInPoints = new Dimension(width, height); 

		// Steps over the value that serializeTo writes after the height, without reading it.
		counter++; /// TODO how is activeDisplayarea related to the physical size of the device?
 
		PressureInfo = new PressureInformation();
		counter = PressureInfo.deserializeFrom(input,counter); 

		SignatureArea = new SignatureArea();
		counter = SignatureArea.deserializeFrom(input,counter);

		// The three flags arrive in the order serializeTo writes them: azimuth, elevation, pen
		// rotation.
		AzimuthSupported = ((Boolean)input.get(counter++).getValue()).booleanValue();
		ElevationSupported = ((Boolean)input.get(counter++).getValue()).booleanValue();
		PenRotationSupported = ((Boolean)input.get(counter++).getValue()).booleanValue();

		TimeInfo = new TimeInformation();
		counter = TimeInfo.deserializeFrom(input,counter); 

		zAxisInfo = new ZAxisInformation();
		counter = zAxisInfo.deserializeFrom(input,counter);

		return counter; 
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The order must match the reading constructor exactly: the three flags go first as one
		// array, then each sub-object. Within this class, only the parcel form carries LCDSize.
		out.writeBooleanArray(new boolean[]{AzimuthSupported, ElevationSupported, PenRotationSupported});
		out.writeParcelable(Device, flags);
		out.writeParcelable(CapturingComponentInfo, flags);
		out.writeParcelable(SignatureArea, flags);
		out.writeParcelable(zAxisInfo, flags);
		out.writeParcelable(PhysicalSizeInPoints, flags);
		out.writeParcelable(LCDSize, flags);
		out.writeParcelable(PressureInfo, flags);
		out.writeParcelable(TimeInfo, flags);  
	}

	public DeviceInformation(Parcel in) {
		// The array length of 3 must match the three flags written by writeToParcel. Each
		// sub-object is read with its own class loader and comes back null if null was written.
		boolean readBoolArray[] = new boolean[3];
		in.readBooleanArray(readBoolArray);
		AzimuthSupported = readBoolArray[0];
		ElevationSupported = readBoolArray[1];
		PenRotationSupported = readBoolArray[2];
		Device = in.readParcelable(GeneralInfo.class.getClassLoader());
		CapturingComponentInfo = in.readParcelable(CapturingComponentInformation.class.getClassLoader());
		SignatureArea = in.readParcelable(SignatureArea.class.getClassLoader());
		zAxisInfo = in.readParcelable(ZAxisInformation.class.getClassLoader());
		PhysicalSizeInPoints = in.readParcelable(Dimension.class.getClassLoader());
		LCDSize = in.readParcelable(Dimension.class.getClassLoader());
		PressureInfo= in.readParcelable(PressureInformation.class.getClassLoader());
		TimeInfo= in.readParcelable(TimeInformation.class.getClassLoader()); 

	}

	/**
	 * Leaves every sub-object null. serializeTo replaces nulls with defaults, but toJDomDocument
	 * needs them all set beforehand.
	 */
	public DeviceInformation() {
	}

	public static final Parcelable.Creator<DeviceInformation> CREATOR = new Parcelable.Creator<DeviceInformation>() {
		public DeviceInformation createFromParcel(Parcel in) {
			return new DeviceInformation(in);
		}

		public DeviceInformation[] newArray(int size) {
			return new DeviceInformation[size];
		}
	};

	// the following bools describe the Capture Accessories supported by the Tablet
	public boolean AzimuthSupported;
	public boolean ElevationSupported;
	public boolean PenRotationSupported;

	public GeneralInfo Device;
	public CapturingComponentInformation CapturingComponentInfo;
	public SignatureArea SignatureArea;
	public ZAxisInformation zAxisInfo;
	public Dimension PhysicalSizeInPoints;
	public Dimension LCDSize;
	public PressureInformation PressureInfo;
	public TimeInformation TimeInfo;

	/**
	 * The name the root element must have for FromXmlElement to accept it.
	 */
	public static final String XmlRootNode = "DeviceInformation";

	private static final String XmlRootNodeVersionAttrib = "version";
	/**
	 * Written on the root by toJDomDocument; FromXmlElement does not check it.
	 */
	private static final String XmlRootNodeVersionAttribValue = "1.0";

	private static final String XmlNameDevice = "Device";
	private static final String XmlNameActiveArea = "ActiveArea";
	private static final String XmlNamePhysicalSize = "PhysicalSizeInformation";
	private static final String XmlNameTime = "TimeInformation";
	private static final String XmlNamePressure = "Pressure";
	private static final String XmlNameZAxis = "zAxisInformation";
	private static final String XmlNamePenRotation = "PenRotation";
	private static final String XmlNameElevation = "Elevation";
	private static final String XmlNameAzimuth = "Azimuth";
	private static final String XmlNameCapturingComponent = "CapturingComponent"; 


	/**
	 * Parses the whole string with JDOM and passes the document on. A malformed string or a read
	 * error is printed and yields null. Well-formed XML with wrong content still throws
	 * IllegalArgumentException out of FromXmlElement.
	 */
	public static DeviceInformation FromXml(String deviceInformationXml) {
		SAXBuilder builder = new SAXBuilder();
		// do not resolve external entities from the parsed input
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

		Document doc;
		try {
			doc = builder.build(new StringReader(deviceInformationXml));
			return FromXmlDoc(doc);
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static DeviceInformation FromXmlString(String deviceInformationXmlString) {
		return FromXml(deviceInformationXmlString);
	}

	public static DeviceInformation FromXmlDoc(Document deviceInformationDoc) {
		Element root;
		try {
			root = deviceInformationDoc.getRootElement();
			// A missing or non-root element becomes a JDOMException, so it ends in the same
			// print-and-return-null path as other parse errors.
			if (root == null || !root.isRootElement())
				throw new JDOMException("Parsing DeviceInformationXml: wrong or no root element found");

			return FromXmlElement(root);
		} catch (JDOMException e) {
			e.printStackTrace();
		}

		return null;
	}


	public static DeviceInformation FromDocument(Document deviceInformationDoc)  {
		return FromXmlDoc(deviceInformationDoc);
	}

	/**
	 * Each section is read in its own try block. Any failure there becomes an
	 * IllegalArgumentException naming that section: a missing child element (null from getChild),
	 * a missing attribute, or text that is not a number or boolean. Children are looked up by
	 * name, so their order in the XML does not matter.
	 */
	public static DeviceInformation FromXmlElement(Element e) throws IllegalArgumentException {
		DeviceInformation di = new DeviceInformation();

		// check if root
		if (!e.getName().equals(XmlRootNode))
			throw new IllegalArgumentException("Parsing DeviceInformationXml: Wrong Root Element found");

		// check if root has children at all
		if (e.getChildren().isEmpty())
			throw new IllegalArgumentException("Parsing DeviceInformationXml: No child nodes");

		try {
			Element deviceElement = e.getChild(XmlNameDevice);
			di.Device = new GeneralInfo();
			// getAttributeValue returns null for a missing attribute instead of throwing. So here
			// only a missing element fails, and absent attributes reach the setters as null; the
			// capturing component below works the same way.
			di.Device.setName(deviceElement.getAttributeValue("name"));
			di.Device.setDeviceId(deviceElement.getAttributeValue("deviceId"));
			di.Device.setDeviceVersion(deviceElement.getAttributeValue("deviceVersion"));
		} catch (Exception ex) {
			throw new IllegalArgumentException ("Parsing DeviceInformationXml: Device Information incorrect.");
		}

		try {
			Element capturingcomponentElement = e.getChild(XmlNameCapturingComponent);
			di.CapturingComponentInfo = new CapturingComponentInformation();
			di.CapturingComponentInfo.setName(capturingcomponentElement.getAttributeValue("name"));
			di.CapturingComponentInfo.setVersion(capturingcomponentElement.getAttributeValue("version"));
		} catch (Exception ex) {
			throw new IllegalArgumentException ("Parsing DeviceInformationXml: Capturing Component Information incorrect.");
		}

		try {
			Element physicalsizeElement = e.getChild(XmlNamePhysicalSize); 
			di.PhysicalSizeInPoints = new Dimension();
			// getAttribute returns null when the attribute is absent, and getIntValue throws on
			// non-integer text; both land in the catch.
			di.PhysicalSizeInPoints.setWidth(physicalsizeElement.getAttribute("width").getIntValue());
			di.PhysicalSizeInPoints.setHeight(physicalsizeElement.getAttribute("height").getIntValue());
		} catch (Exception ex) {
			throw new IllegalArgumentException ("Parsing DeviceInformationXml: Physical Size Information incorrect.");
		}

		try {
			Element activeareaElement = e.getChild(XmlNameActiveArea);  	
			// minX and minY give the corner point, and the absolute differences give the size, so
			// swapped bounds still yield a positive size. Example: minX=10, maxX=110, minY=20,
			// maxY=70 gives origin (10, 20) and size 100 x 50.
			int p0x = activeareaElement.getAttribute("minX").getIntValue();
			int p0y = activeareaElement.getAttribute("maxY").getIntValue();
			int p1x = activeareaElement.getAttribute("maxX").getIntValue();
			int p1y = activeareaElement.getAttribute("minY").getIntValue();
			int width = Math.abs(p1x - p0x);
			int height = Math.abs(p0y - p1y);
			di.SignatureArea = new SignatureArea(new Point(p0x, p1y), new Dimension(width, height));
		} catch (Exception ex) {
			throw new IllegalArgumentException ("Parsing DeviceInformationXml: ActiveArea Information incorrect.");
		}

		try {
			Element zaxisElement = e.getChild(XmlNameZAxis);  
			di.zAxisInfo = new ZAxisInformation();
			di.zAxisInfo.setSupported(zaxisElement.getAttribute("supported").getBooleanValue());
			// The int is narrowed to short, so values outside -32768..32767 wrap; for example,
			// 70000 becomes 4464. The pressure and sampling-rate values below are narrowed the
			// same way.
			di.zAxisInfo.setMaxValue((short)zaxisElement.getAttribute("maxValue").getIntValue()); 
			di.zAxisInfo.setMinValue((short)zaxisElement.getAttribute("minValue").getIntValue()); 
		} catch (Exception ex) {
			throw new IllegalArgumentException ("Parsing DeviceInformationXml: Pressure Information incorrect.");
		}

		try {
			Element pressureElement = e.getChild(XmlNamePressure); 
			di.PressureInfo = new PressureInformation();
			di.PressureInfo.setSupported(pressureElement.getAttribute("supported").getBooleanValue());
			di.PressureInfo.setAirmovesSupported(pressureElement.getAttribute("airmovesSupported").getBooleanValue()); 
			di.PressureInfo.setMinPressure((short)pressureElement.getAttribute("minPressure").getIntValue()); 
			di.PressureInfo.setMaxPressure((short)pressureElement.getAttribute("maxPressure").getIntValue()); 
		} catch (Exception ex) {
			throw new IllegalArgumentException ("Parsing DeviceInformationXml: Pressure Information incorrect.");
		}

		try {
			Element timeElement = e.getChild(XmlNameTime); 
			di.TimeInfo = new TimeInformation();
			di.TimeInfo.setSupported(timeElement.getAttribute("supported").getBooleanValue());
			di.TimeInfo.setTimeSupportDuringAirmoves(timeElement.getAttribute("timeSupportDuringAirmoves").getBooleanValue());
			di.TimeInfo.setFixedSamplingRate(timeElement.getAttribute("fixedSamplingRate").getBooleanValue()); 
			di.TimeInfo.setSamplingRatePointsPerSecond((short)timeElement.getAttribute("samplingRatePointsPerSecond").getIntValue()); 
		} catch (Exception ex) {
			throw new IllegalArgumentException ("Parsing DeviceInformationXml: Time Information incorrect.");
		}

		try {
			Element azimuthElement = e.getChild(XmlNameAzimuth);  	
			di.AzimuthSupported = azimuthElement.getAttribute("supported").getBooleanValue();
		} catch (Exception ex) {
			throw new IllegalArgumentException ("Parsing DeviceInformationXml: Azimuth Information incorrect.");
		}

		try {
			Element elevationElement = e.getChild(XmlNameElevation);  	
			di.ElevationSupported = elevationElement.getAttribute("supported").getBooleanValue();
		} catch (Exception ex) {
			throw new IllegalArgumentException ("Parsing DeviceInformationXml: Elevation Information incorrect.");
		}

		try {
			Element penrotationElement = e.getChild(XmlNamePenRotation);  	
			di.PenRotationSupported = penrotationElement.getAttribute("supported").getBooleanValue();
		} catch (Exception ex) {
			throw new IllegalArgumentException ("Parsing DeviceInformationXml: Pen Rotation Information incorrect.");
		}

		return di;
	}

	public static DeviceInformation FromElement(Element e) throws IllegalArgumentException {
		return FromXmlElement(e);
	}

	/**
	 * Builds one child element per section under a versioned root, covering the same sections
	 * FromXmlElement reads. Every sub-object must be non-null, because each is dereferenced
	 * without a check.
	 */
	public Document toJDomDocument() throws IllegalArgumentException, ParserConfigurationException, FactoryConfigurationError {

		// root node
		Element rootElement = new Element(XmlRootNode);
		rootElement.setAttribute(XmlRootNodeVersionAttrib, XmlRootNodeVersionAttribValue);

		Document result = new Document(rootElement);

		// device node
		Element deviceElement = new Element(XmlNameDevice);
		deviceElement.setAttribute("name", this.Device.getName());
		deviceElement.setAttribute("deviceVersion", this.Device.getDeviceVersion());
		deviceElement.setAttribute("deviceId", this.Device.getDeviceId());
		rootElement.addContent(deviceElement);

		// capturing component node
		Element capturingcomponentElement = new Element(XmlNameCapturingComponent);
		capturingcomponentElement.setAttribute("name", this.CapturingComponentInfo.getName());
		capturingcomponentElement.setAttribute("version", this.CapturingComponentInfo.getVersion());
		rootElement.addContent(capturingcomponentElement);

		// physical size node
		Element physicalsizeElement = new Element(XmlNamePhysicalSize);
		// The unit attribute is written out, but FromXmlElement ignores it.
		physicalsizeElement.setAttribute("unit", "points");
		physicalsizeElement.setAttribute("width", Integer.valueOf(this.PhysicalSizeInPoints.getWidth()).toString());
		physicalsizeElement.setAttribute("height", Integer.valueOf(this.PhysicalSizeInPoints.getHeight()).toString());
		rootElement.addContent(physicalsizeElement);

		// active area node
		Element activeareaElement = new Element(XmlNameActiveArea);  
		// The bounds come from the SignatureArea's left, bottom, right and top getters, under the
		// same attribute names FromXmlElement reads.
		activeareaElement.setAttribute("minX", Integer.valueOf(this.SignatureArea.getLeft()).toString());
		activeareaElement.setAttribute("minY", Integer.valueOf(this.SignatureArea.getBottom()).toString());
		activeareaElement.setAttribute("maxX", Integer.valueOf(this.SignatureArea.getRight()).toString());
		activeareaElement.setAttribute("maxY", Integer.valueOf(this.SignatureArea.getTop()).toString());
		rootElement.addContent(activeareaElement);

		// zaxis node
		Element zaxisElement = new Element(XmlNameZAxis); 		    
		zaxisElement.setAttribute("supported", Boolean.valueOf(this.zAxisInfo.isSupported()).toString()); 
		zaxisElement.setAttribute("minValue", Integer.valueOf(this.zAxisInfo.getMinValue()).toString());
		zaxisElement.setAttribute("maxValue", Integer.valueOf(this.zAxisInfo.getMaxValue()).toString());
		rootElement.addContent(zaxisElement);

		// pressure node
		Element pressureElement = new Element(XmlNamePressure); 		    
		pressureElement.setAttribute("supported", Boolean.valueOf(this.PressureInfo.isSupported()).toString()); 
		pressureElement.setAttribute("airmovesSupported", Boolean.valueOf(this.PressureInfo.isAirmovesSupported()).toString()); 
		pressureElement.setAttribute("minPressure", Integer.valueOf(this.PressureInfo.getMinPressure()).toString());
		pressureElement.setAttribute("maxPressure", Integer.valueOf(this.PressureInfo.getMaxPressure()).toString());
		rootElement.addContent(pressureElement);

		// time node
		Element timeElement = new Element(XmlNameTime); 		    
		timeElement.setAttribute("supported", Boolean.valueOf(this.TimeInfo.isSupported()).toString());    
		timeElement.setAttribute("timeSupportDuringAirmoves", Boolean.valueOf(this.TimeInfo.isTimeSupportDuringAirmoves()).toString());    
		timeElement.setAttribute("fixedSamplingRate", Boolean.valueOf(this.TimeInfo.isFixedSamplingRate()).toString());    
		timeElement.setAttribute("samplingRatePointsPerSecond", Integer.valueOf(this.TimeInfo.getSamplingRatePointsPerSecond()).toString());    
		rootElement.addContent(timeElement);

		// additional supported accessories node
		Element azimuthElement = new Element(XmlNameAzimuth);  	
		azimuthElement.setAttribute("supported", Boolean.valueOf(this.AzimuthSupported).toString());
		rootElement.addContent(azimuthElement);

		Element elevationElement = new Element(XmlNameElevation);  	
		elevationElement.setAttribute("supported", Boolean.valueOf(this.ElevationSupported).toString());
		rootElement.addContent(elevationElement);

		Element penrotationElement = new Element(XmlNamePenRotation);  	
		penrotationElement.setAttribute("supported", Boolean.valueOf(this.PenRotationSupported).toString());
		rootElement.addContent(penrotationElement);

		return result; 
	}

	@Override
	public void serializeTo(ArrayList<DataType> output) {

		if(this.CapturingComponentInfo == null) {
			this.CapturingComponentInfo = new CapturingComponentInformation();
		}
		this.CapturingComponentInfo.serializeTo(output);

		if(this.Device == null) {
			this.Device = new GeneralInfo();
		}
		this.Device.serializeTo(output);

		if(this.PhysicalSizeInPoints == null) {
			this.PhysicalSizeInPoints = new Dimension();
		}
		output.add(new SignedInt32DataType(this.PhysicalSizeInPoints.getWidth()));
		output.add(new SignedInt32DataType(this.PhysicalSizeInPoints.getHeight()));
		// A fixed value fills the slot that deserializeFrom skips, which keeps every later value
		// at the position the reader expects.
		output.add(new SignedInt32DataType(4)); /// TODO how is activeDisplayarea related to the physical size of the device? 

		if(this.PressureInfo == null) {
			this.PressureInfo = new PressureInformation();
		}
		this.PressureInfo.serializeTo(output);

		if(this.SignatureArea == null) {
			this.SignatureArea = new SignatureArea();
		}
		this.SignatureArea.serializeTo(output);

		// Capture Accessories bools
		output.add(new BoolDataType(this.AzimuthSupported));
		output.add(new BoolDataType(this.ElevationSupported));
		output.add(new BoolDataType(this.PenRotationSupported));

		if(this.TimeInfo == null) {
			this.TimeInfo = new TimeInformation();
		}
		this.TimeInfo.serializeTo(output);

		if(this.zAxisInfo == null) {
			this.zAxisInfo = new ZAxisInformation();
		}
		this.zAxisInfo.serializeTo(output);
	} 
}
