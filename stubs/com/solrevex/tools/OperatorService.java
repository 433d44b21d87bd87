// Stand-in for the SolreVex host: reads an extension's operator registry file and creates operators by key.
package com.solrevex.tools;

import com.solrevex.operator.Operator;
import com.solrevex.operator.OperatorDescription;
import com.solrevex.operator.OperatorException;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class OperatorService {

    private static final Map<String, String> OPERATORS = new LinkedHashMap<>();

    public static void registerOperators(InputStream registryXml) throws IOException {
        Document document;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            document = factory.newDocumentBuilder().parse(registryXml);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException("Cannot read operator registry: " + e.getMessage(), e);
        }
        NodeList operators = document.getElementsByTagName("operator");
        for (int i = 0; i < operators.getLength(); i++) {
            Element operator = (Element) operators.item(i);
            String key = text(operator, "key");
            String className = text(operator, "class");
            if (key == null || className == null) {
                throw new IOException("Operator entry " + (i + 1) + " needs a <key> and a <class>");
            }
            synchronized (OPERATORS) {
                OPERATORS.put(key, className);
            }
        }
    }

    public static Operator createOperator(String key) throws OperatorException {
        String className;
        synchronized (OPERATORS) {
            className = OPERATORS.get(key);
        }
        if (className == null) {
            throw new OperatorException("Unknown operator " + key);
        }
        try {
            Class<? extends Operator> type = Class.forName(className).asSubclass(Operator.class);
            return type.getConstructor(OperatorDescription.class).newInstance(new OperatorDescription(key, className));
        } catch (InvocationTargetException e) {
            throw new OperatorException("Cannot create operator " + key + ": " + e.getCause(), e.getCause());
        } catch (ReflectiveOperationException | ClassCastException e) {
            throw new OperatorException("Cannot create operator " + key + ": " + e, e);
        }
    }

    public static Set<String> getOperatorKeys() {
        synchronized (OPERATORS) {
            return new LinkedHashSet<>(OPERATORS.keySet());
        }
    }

    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
