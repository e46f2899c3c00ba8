package com.galrotia.common.saxsoap;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SOAP parser.
 * <p>
 * This class parses a SOAP stream into a {@link SOAPEnvelope}.
 * Elements are mapped to classes through the {@link SOAPRegistry}, through the hints given by
 * {@link SOAPManualParse} objects, or through the public fields and add methods of the parent object.
 */
public class SOAPParser
{
    /**
     * The registry used to map elements to classes; the default registry unless changed.
     */
    private SOAPRegistry registry = SOAPRegistry.getDefaultRegistry();
    
    /**
     * Sets the registry used to map xml tags to classes.
     * @param r The registry where this {@link SOAPParser} will look for the xml tags   
     */
    public void setRegistry( SOAPRegistry r)
    {
        this.registry = r;
    }
	/**
     * Gets the registry used to map xml tags to classes.
     */
	public SOAPRegistry getRegistry()
	{
		return this.registry;
	}
    
    /**
     * Parses an incoming SOAP stream.
     * @param in The input steam to be parsed.
     * @exception org.xml.sax.SAXException Couldn't create the parser, or the stream couldn't be parsed.
     * @return Returns a SOAPEnvelope.
     */
    public SOAPEnvelope parse(InputStream in)
    throws
    SAXException,
    IOException
    {
        // A new factory and parser are made on every call, so no parse state is kept between
        // calls.
        SAXParserFactory factory =
            SAXParserFactory.newInstance();
        // Namespace awareness is needed because elements are matched on namespace uri plus local
        // name.
        factory.setNamespaceAware( true);
        factory.setValidating( false);


	SAXParser parser;
    	try
    	{
    	    // SOAP messages must not contain a DTD.
    	    factory.setFeature( "http://apache.org/xml/features/disallow-doctype-decl", true);
    	    // A factory that does not recognize the doctype feature throws here, and that is
    	    // reported as a SAXException.
    	    parser = factory.newSAXParser();
    	}
    	catch (Exception e)
    	{
    	    throw new SAXException( "Couldn't make SAXParser.", e);
    	}

        Handler h = new Handler();

	parser.parse(in, h);
	// Null if no SOAPEnvelope element was closed during the parse.
	return h.envelope;
    }
	
	
	/**
     * This utility method helps treating correctly the parsing process, it's used in parseCharacters and parseIgnoreableWhitespace
     * returns true if the char array passed in are all whitespace characters, false otherwise.
     */
    public static boolean isAllWhitespace(char[] ch, int start, int length) {
        // Checks ch[start] through ch[start+length-1]. A zero length counts as all whitespace.
        for (int j = 0; j < length; j++) {
            if (!Character.isWhitespace( ch[start+j]))
                return false;
        }
        return true;
    }

    /** An inner Handler class that helps on handling the parsing process. */    
    private class Handler extends DefaultHandler {

        /**
         * One entry per open element. obj is the object being built, or, for String and the
         * wrappers, the Class to build from text later. fields lists the public fields still free
         * for children; for simple types it collects the text chunks instead.
         */
        private class Element {
            public String uri;
            public Object action; // Field or Method used to store obj in the parent.
            public Object obj;
            public List fields = new ArrayList();
        }
        
        public SOAPEnvelope envelope;
	/**
	 * The top entry is the parent of the next element to start.
	 */
	private Stack elements = new Stack();

        /**
         * Picks a public, non-abstract add method with one parameter that accepts child,
         * preferring the most specific type. With add(Object) and add(String) and a String child,
         * add(String) wins in either order. Between unrelated types, the one seen first in
         * getMethods order stays.
         */
        public Method findAppropriateAddMethod( Class parent, Class child) {
            Method result = null;
            Class best = null;
            Method[] methods = parent.getMethods();
            for (int j = 0; j < methods.length; j++) {
                Method method = methods[j];
                // Public, not abstract and not varargs (varargs shares the TRANSIENT bit).
                if (method.getName().equals( "add") && (method.getModifiers()&(Modifier.PUBLIC|Modifier.PRIVATE|Modifier.PROTECTED|Modifier.TRANSIENT|Modifier.INTERFACE|Modifier.ABSTRACT)) == Modifier.PUBLIC) {
                    Class[] params = method.getParameterTypes();
                    if (params.length == 1 && params[0].isAssignableFrom( child) &&
                        (best == null || best.isAssignableFrom( params[0]))) {
                        result = method;
                        best = params[0];
                    }
                }
            }
            return result;
        }

        /**
         * Will throw SAXException if ambiguous about what field to use.
         */
        public Field findAppropriateField( List fields, Class child)
            throws SAXException
        {
            Field result = null;
            Class best = null;
            boolean ambiguous = false;
            Iterator iter = fields.iterator();
            while (iter.hasNext()) {
                Field field = (Field)iter.next();
            if ((field.getModifiers()&(Modifier.PUBLIC|Modifier.PRIVATE|Modifier.PROTECTED|Modifier.TRANSIENT|Modifier.INTERFACE|Modifier.ABSTRACT)) == Modifier.PUBLIC && field.getType().isAssignableFrom( child) &&
                    (best == null || best.isAssignableFrom( field.getType()))) {
                    ambiguous = (best == field.getType());
                    result = field;
                    best = field.getType();
                }
            }
        if (ambiguous)
            throw new SAXException( "Don't know which field you want to assign a " + child + " to.");
           return result;
        }

        /**
         * The child's class comes, in order, from the parent's manual hint, a parent field of the
         * same local name, the registry, that field's type, or SOAPUnknown. The child is then
         * attached through a field or an add method.
         */
        public void startElement(String uri, String lName, String qName,
                                 Attributes attrs)
        throws SAXException
        {
            Element top = null;
            Field field = null;
            Method assign = null;
            Object obj = null;
            Class clazz = null;
            // Only the root finds the stack empty. top then stays null and the root is attached to
            // nothing.
            try {  // Catches EmptyStackException on top.
                top = (Element)elements.peek();
                // A simple-type parent holds only text, not child elements.
                if (top.obj instanceof Class)
                    throw new SAXException( "Trying to add element under simple type " + top.obj);
                if (top.obj instanceof SOAPManualParse) {
                    SOAPManualParse mp = (SOAPManualParse)top.obj;
                    obj = mp.parseChildStartElement( uri, lName, qName, attrs);
                    if (obj != null) {
                        // For Field and Method hints, the child's class is the field type or the
                        // single parameter type.
                        if (obj instanceof Field) {
                            field = (Field)obj;
                            obj = null;
                            clazz = field.getType();
                        } else if (obj instanceof Method) {
                            assign = (Method)obj;
                            obj = null;
                            Class[] params = assign.getParameterTypes();
                            if (params.length != 1)
                                throw new SAXException( "Illegal add method " + assign + " returned from manual parse on " + top.obj);
                            clazz = params[0];
                        } else if (obj instanceof Class) {
                            clazz = (Class)obj;
                            obj = null;
                        } else {
                            clazz = obj.getClass();
                        }
                    }
                }
                // Name matching runs only when no hint gave a class, and it is case-sensitive on
                // the local name.
                if (clazz == null) {
                    for (Iterator iter = top.fields.iterator(); iter.hasNext(); ) {
                        Field f = (Field)iter.next();
                        if (f.getName().equals( lName)) {
                            field = f;
                            break;
                        }
                    }
                }
            } catch (EmptyStackException e) {}
            if (clazz == null) {
                SpacedName space = new SpacedName( uri, lName);
                // A registry entry takes precedence over the named field's type. The type check
                // below then rejects a class the field cannot hold.
                clazz = registry.lookup( space);
            }
            if (clazz == null && field != null) {
                clazz = field.getType();
            }
            if (clazz == null) {
                // Unmapped elements become SOAPUnknown instead of failing here.
                clazz = SOAPUnknown.class;
            }

            // Now I think I have an instruction of what to do with this well-formed element.
            // Type-check!
            if (field != null && !field.getType().isAssignableFrom( clazz))
                throw new SAXException( "Type mismatch between field " + field + " and class " + clazz + " for element " + uri + " " + lName);

            // Also try to add it in the obvious way.
            if (field == null && assign == null && obj == null)
            {
                if (top != null) {
                    assign = findAppropriateAddMethod( top.obj.getClass(), clazz);
                }
            }
            if (field == null && assign == null && obj == null)
            {
                if (top != null) {
                    field = findAppropriateField( top.fields, clazz);
                    if (field == null)
                        throw new SAXException( "Can't add class " + clazz + " as child of " + top.obj.getClass());
                }
            }

            //put the SOAP wrapper on builtins
            //need to handle boolean, char, int, etc.
            if (clazz == boolean.class) clazz = Boolean.class;
            if (clazz == char.class) clazz = Character.class;
            if (clazz == byte.class) clazz = Byte.class;
            if (clazz == short.class) clazz = Short.class;
            if (clazz == int.class) clazz = Integer.class;
            if (clazz == long.class) clazz = Long.class;
            if (clazz == float.class) clazz = Float.class;
            if (clazz == double.class) clazz = Double.class;
                

            // Now, create the Element.
            Element el = new Element();
            // For String and the wrappers (primitives were mapped to wrappers above), obj stays
            // the Class. The value is then built from the collected text in endElement.
            el.uri = uri;
            // The field leaves the parent's free list, so later siblings can't be assigned to it
            // by name or by type.
            if (field != null) {
                el.action = field;
                top.fields.remove( field); // Remove it from the fields even if we don't care if they pick up this message or not.
            }
            if (assign != null)
                el.action = assign;

            //prevent unnecessary processing of builtins
            if (clazz == Boolean.class ||
                clazz == Character.class ||
                clazz == Byte.class ||
                clazz == Short.class ||
                clazz == Integer.class ||
                clazz == Long.class ||
                clazz == Float.class ||
                clazz == Double.class ||
                clazz == String.class)
                el.obj = clazz;
            else {
                // A hint object is used as is. Otherwise the class needs an accessible no-argument
                // constructor.
                if (obj == null) {
                    try {
                        obj = clazz.newInstance();
                    } catch (Exception e) {
                        throw new SAXException( "Couldn't create instance of " + clazz, e);
                    }
                }
                el.obj = obj;
                // Manual objects receive the attributes and place their own children. Automatic
                // objects reject attributes and take children only through add methods or public
                // non-transient fields.
                if (obj instanceof SOAPManualParse) {
                    SOAPManualParse mp = (SOAPManualParse)obj;
                    mp.parseMyStartElement( uri, lName, qName, attrs);
                } else {
                    if (attrs != null && attrs.getLength() > 0) {
                        throw new SAXException( "Don't know what to do with element attributes: " + uri + " " + lName);
                    }
                    Field[] fields = clazz.getFields();
                    for (int j = 0; j < fields.length; j++) {
                        if ((fields[j].getModifiers() & (Modifier.TRANSIENT|Modifier.NATIVE|Modifier.INTERFACE|Modifier.ABSTRACT)) == 0)
                            el.fields.add( fields[j]);
                    }
                }
            }
            elements.push( el);
        }

        /**
         * The element closes here. A simple value is built from its text, a manual object is
         * finished, and the result is stored in the parent through the chosen field or method.
         */
        public void endElement(String uri, String lName, String qName)
        throws SAXException
        {
            Element top;
            try {
                top = (Element)elements.pop();
            } catch (EmptyStackException e) {
                throw new SAXException( "Broken parser.", e);
            }
            if (top.obj instanceof Class) {
                // Simple type case.
                try {
                    // Simple types need a public String constructor; Character has none and takes
                    // the first char. Chunks are joined first
                    // because SAX may split one text run, so "1" plus "2" becomes Integer("12").
                    // Whitespace is kept, so " 12" fails and surfaces as a SAXException.
                    Constructor con = (top.obj == Character.class) ? null : ((Class)top.obj).getConstructor(new Class[] {java.lang.String.class});
                    StringBuilder buf = new StringBuilder();
                    for (Iterator iter = top.fields.iterator(); iter.hasNext(); )
                        buf.append( iter.next());
                    top.obj = (con == null) ? Character.valueOf( buf.charAt( 0)) : con.newInstance( new Object[] {buf.toString()});
                } catch (Exception e) {
                    throw new SAXException( "Couldn't create instance of " + top.obj, e);
                }
            }
            // Runs after the value is complete and before it is handed to the parent.
            if (top.obj instanceof SOAPManualParse) {
                SOAPManualParse mp = (SOAPManualParse)top.obj;
                mp.parseMyEndElement( uri, lName, qName);
            }
            // The parent is still on the stack because this element was popped first. The root has
            // no action.
            if (top.action instanceof Field) {
                try {
                    Element parent = (Element)elements.peek();
                    ((Field)top.action).set( parent.obj, top.obj);
                } catch (Exception e) {
                    throw new SAXException( "Couldn't set field.", e);
                }
            } else if (top.action instanceof Method) {
                try {
                    Element parent = (Element)elements.peek();
                    ((Method)top.action).invoke( parent.obj, new Object[] {top.obj});
                } catch (Exception e) {
                    throw new SAXException( "Couldn't use method.", e);
                }
            }
            // The last SOAPEnvelope to close becomes the parse result.
            if (top.obj instanceof SOAPEnvelope) {
                envelope = (SOAPEnvelope)top.obj;
            }
        }

        public void characters(char[] ch, int start, int length)
        throws SAXException
        {
            Element top;
            try {
                top = (Element)elements.peek();
            } catch (EmptyStackException e) {
                throw new SAXException( "Text outside envelope", e);
            }
            // Simple types keep every chunk, whitespace included, for endElement.
            if (top.obj instanceof Class) {
                top.fields.add( new String( ch, start, length));
            } else if (top.obj instanceof SOAPManualParse) {
                SOAPManualParse mp = (SOAPManualParse)top.obj;
                if (!mp.parseCharacters(ch, start, length)) {
                    if (!isAllWhitespace( ch, start, length))
                        throw new SAXException( "Unwanted text in manual element");
                }
            } else {
                // Automatic objects allow only whitespace between their child elements.
                if (!isAllWhitespace( ch, start, length))
                    throw new SAXException( "Text in automatic element");
            }
        }

        public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException
        {
            Element top;
            try {
                top = (Element)elements.peek();
            } catch (EmptyStackException e) {
                throw new SAXException( "Text outside envelope", e);
            }
            // Handled exactly like characters.
            if (top.obj instanceof Class) {
                top.fields.add( new String( ch, start, length));
            } else if (top.obj instanceof SOAPManualParse) {
                SOAPManualParse mp = (SOAPManualParse)top.obj;
                if (!mp.parseIgnorableWhitespace(ch, start, length)) {
                    if (!isAllWhitespace( ch, start, length))
                        throw new SAXException( "Unwanted text in manual element");
                }
            } else {
                if (!isAllWhitespace( ch, start, length))
                    throw new SAXException( "Text in automatic element");
            }
        }
        
        public void skippedEntity(java.lang.String name)
            throws SAXException
        {
            // Skipped entities are rejected instead of leaving gaps in the text.
            throw new SAXException( "Unknown entity: " + name);
        }
    }
}
