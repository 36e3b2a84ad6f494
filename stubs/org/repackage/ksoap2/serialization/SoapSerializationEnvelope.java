/*
 * Stand-in for kSOAP2 (renamed package org.repackage.ksoap2; not served by any registry).
 * Own code written from the app's callers. Writes the body object (a SoapObject or a
 * KvmSerializable) as nested elements, .NET style when dotNet is set (every element in the
 * request's namespace, declared as the default namespace), and reads the response body back:
 * an element mapped with addMapping becomes an instance of its class (its properties read by
 * name), a byte[] property is read by MarshalBase64, an element with child elements becomes a
 * SoapObject and one with only text a SoapPrimitive; xsi:nil gives null. Types are always
 * implicit: no xsi:type attributes are written (the callers set implicitTypes), and only
 * mapped element names or an xsi:type naming a mapping select a class when reading.
 */
package org.repackage.ksoap2.serialization;

import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;

import org.repackage.ksoap2.SoapEnvelope;
import org.repackage.xmlpull.v1.XmlPullParser;
import org.repackage.xmlpull.v1.XmlPullParserException;
import org.repackage.xmlpull.v1.XmlSerializer;

public class SoapSerializationEnvelope extends SoapEnvelope {
    /** Writes child elements in the namespace of their parent (as .NET services expect). */
    public boolean dotNet;
    /** Writes no xsi:type attributes. */
    public boolean implicitTypes;
    /** Handed to KvmSerializable.getPropertyInfo. */
    public Hashtable properties = new Hashtable();

    private boolean addAdornments = true;
    private final HashMap<String, Class> qNameToClass = new HashMap<String, Class>();
    private final HashMap<Class, Marshal> classToMarshal = new HashMap<Class, Marshal>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    /** When set, the body element carries the encoding root attribute. */
    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    public void addMapping(String namespace, String name, Class clazz) {
        addMapping(namespace, name, clazz, null);
    }

    /** Elements (or xsi:types) namespace:name are read as clazz; marshal, if given, reads and writes them. */
    public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
        qNameToClass.put(namespace + ":" + name, clazz);
        if (marshal != null) {
            classToMarshal.put(clazz, marshal);
        }
    }

    // ------------------------------------------------------------------ writing

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        if (!(bodyOut instanceof SoapObject)) {
            super.writeBody(writer);
            return;
        }
        SoapObject body = (SoapObject) bodyOut;
        String namespace = body.getNamespace() == null ? "" : body.getNamespace();
        if (dotNet) {
            writer.setPrefix("", namespace);
        }
        writer.startTag(namespace, body.getName());
        if (addAdornments) {
            writer.attribute(enc, "root", "1");
        }
        writeObjectBody(writer, body);
        writer.endTag(namespace, body.getName());
    }

    /** Writes each property of obj as a child element of the element being written. */
    public void writeObjectBody(XmlSerializer writer, KvmSerializable obj) throws IOException {
        int count = obj.getPropertyCount();
        for (int i = 0; i < count; i++) {
            PropertyInfo info = new PropertyInfo();
            obj.getPropertyInfo(i, properties, info);
            Object value = obj.getProperty(i);
            String namespace = info.namespace != null ? info.namespace : (dotNet ? writer.getNamespace() : "");
            writer.startTag(namespace, info.name);
            writeProperty(writer, value, info);
            writer.endTag(namespace, info.name);
        }
    }

    private void writeProperty(XmlSerializer writer, Object value, PropertyInfo info) throws IOException {
        if (value == null) {
            writer.attribute(xsi, "nil", "true");
            return;
        }
        Marshal marshal = classToMarshal.get(value.getClass());
        if (marshal == null && info.type instanceof Class) {
            marshal = classToMarshal.get(info.type);
        }
        if (marshal != null) {
            marshal.writeInstance(writer, value);
        } else if (value instanceof KvmSerializable) {
            writeObjectBody(writer, (KvmSerializable) value);
        } else {
            writer.text(value.toString());
        }
    }

    // ------------------------------------------------------------------ reading

    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, org.xmlpull.v1.XmlPullParserException {
        bodyIn = null;
        if (parser.nextTag() == XmlPullParser.START_TAG) {
            if (isFault(parser)) {
                bodyIn = readFault(parser);
            } else {
                bodyIn = read(parser, null);
            }
            // Any further body elements are read and dropped.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                skip(parser);
            }
        }
    }

    /** Reads the element at the parser's start tag, up to its end tag. */
    private Object read(XmlPullParser parser, PropertyInfo expected) throws IOException, org.xmlpull.v1.XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        String nil = parser.getAttributeValue(xsi, "nil");
        if ("true".equals(nil) || "1".equals(nil)) {
            skip(parser);
            return null;
        }

        Class clazz = null;
        String xsiType = parser.getAttributeValue(xsi, "type");
        if (xsiType != null) {
            int colon = xsiType.indexOf(':');
            String typeNamespace = parser.getNamespace(colon < 0 ? "" : xsiType.substring(0, colon));
            clazz = qNameToClass.get(typeNamespace + ":" + xsiType.substring(colon + 1));
        }
        if (clazz == null && expected != null && expected.type instanceof Class && expected.type != PropertyInfo.OBJECT_CLASS) {
            clazz = (Class) expected.type;
        }
        if (clazz == null) {
            clazz = qNameToClass.get(namespace + ":" + name);
        }

        Marshal marshal = clazz == null ? null : classToMarshal.get(clazz);
        if (marshal != null) {
            int depth = parser.getDepth();
            Object value = marshal.readInstance(parser, namespace, name, expected);
            // A marshal may return without reading the element; its content is then dropped.
            if (parser.getEventType() == XmlPullParser.START_TAG && parser.getDepth() == depth) {
                skip(parser);
            }
            return value;
        }
        if (clazz != null && KvmSerializable.class.isAssignableFrom(clazz)) {
            KvmSerializable obj;
            try {
                obj = (KvmSerializable) clazz.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("cannot create " + clazz.getName(), e);
            }
            readProperties(parser, obj);
            return obj;
        }
        if (clazz == String.class || clazz == Integer.class || clazz == Long.class || clazz == Boolean.class
                || clazz == Double.class || clazz == Float.class) {
            return convert(clazz, readText(parser));
        }
        return readGeneric(parser, namespace, name);
    }

    /** Reads the child elements of the element at the parser's start tag into obj's properties by name. */
    private void readProperties(XmlPullParser parser, KvmSerializable obj) throws IOException, org.xmlpull.v1.XmlPullParserException {
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String childName = parser.getName();
            int index = -1;
            PropertyInfo info = null;
            for (int i = 0; i < obj.getPropertyCount() && index < 0; i++) {
                info = new PropertyInfo();
                obj.getPropertyInfo(i, properties, info);
                if (childName.equals(info.name)) {
                    index = i;
                }
            }
            if (index >= 0) {
                obj.setProperty(index, read(parser, info));
            } else if (obj instanceof SoapObject) {
                PropertyInfo child = new PropertyInfo();
                child.name = childName;
                child.namespace = parser.getNamespace();
                child.value = read(parser, null);
                ((SoapObject) obj).addProperty(child);
            } else {
                skip(parser);
            }
        }
    }

    /**
     * An element with child elements becomes a SoapObject, one with text a SoapPrimitive, and an
     * empty one a SoapObject without properties.
     */
    private Object readGeneric(XmlPullParser parser, String namespace, String name) throws IOException, org.xmlpull.v1.XmlPullParserException {
        SoapObject object = null;
        StringBuilder text = new StringBuilder();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_TAG) {
            if (type == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                PropertyInfo child = new PropertyInfo();
                child.name = parser.getName();
                child.namespace = parser.getNamespace();
                child.value = read(parser, null);
                object.addProperty(child);
            } else if (type == XmlPullParser.TEXT || type == XmlPullParser.CDSECT || type == XmlPullParser.ENTITY_REF) {
                text.append(parser.getText());
            } else if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document in " + name);
            }
        }
        if (object != null) {
            return object;
        }
        if (text.length() == 0) {
            return new SoapObject(namespace, name);
        }
        return new SoapPrimitive(namespace, name, text.toString());
    }

    private static String readText(XmlPullParser parser) throws IOException, org.xmlpull.v1.XmlPullParserException {
        StringBuilder text = new StringBuilder();
        int type;
        while ((type = parser.next()) != XmlPullParser.END_TAG) {
            if (type == XmlPullParser.START_TAG) {
                skip(parser);
            } else if (type == XmlPullParser.TEXT || type == XmlPullParser.CDSECT || type == XmlPullParser.ENTITY_REF) {
                text.append(parser.getText());
            } else if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document");
            }
        }
        return text.toString();
    }

    private static Object convert(Class clazz, String text) {
        String trimmed = text.trim();
        if (clazz == Integer.class) {
            return Integer.valueOf(trimmed);
        } else if (clazz == Long.class) {
            return Long.valueOf(trimmed);
        } else if (clazz == Boolean.class) {
            return Boolean.valueOf("true".equals(trimmed) || "1".equals(trimmed));
        } else if (clazz == Double.class) {
            return Double.valueOf(trimmed);
        } else if (clazz == Float.class) {
            return Float.valueOf(trimmed);
        }
        return text;
    }

    /** Skips the element at the parser's start tag, leaving the parser on its end tag. */
    private static void skip(XmlPullParser parser) throws IOException, org.xmlpull.v1.XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int type = parser.next();
            if (type == XmlPullParser.START_TAG) {
                depth++;
            } else if (type == XmlPullParser.END_TAG) {
                depth--;
            } else if (type == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document");
            }
        }
    }
}
