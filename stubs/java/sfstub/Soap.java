// Part of the Salesforce replacement (stubs/), used because Salesforce cannot be had here: reads SOAP requests and writes answers and faults with the force-wsc classes.
package sfstub;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import javax.xml.namespace.QName;

import com.sforce.ws.ConnectionException;
import com.sforce.ws.bind.TypeMapper;
import com.sforce.ws.bind.XMLizable;
import com.sforce.ws.parser.PullParserException;
import com.sforce.ws.parser.XmlInputStream;
import com.sforce.ws.parser.XmlOutputStream;
import com.sun.net.httpserver.HttpExchange;

final class Soap
{
    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String SOBJECT = "urn:sobject.partner.soap.sforce.com";

    static final class Request
    {
        final String operation;
        final String sessionId;
        final Integer batchSize;
        final XmlInputStream in;

        Request(String operation, String sessionId, Integer batchSize, XmlInputStream in)
        {
            this.operation = operation;
            this.sessionId = sessionId;
            this.batchSize = batchSize;
            this.in = in;
        }
    }

    private Soap()
    {
    }

    // reads the envelope up to the operation element (peeked, so that its *_element class can load it); the body may be gzipped
    static Request read(InputStream body) throws IOException
    {
        BufferedInputStream b = new BufferedInputStream(body);
        b.mark(2);
        boolean gzip = b.read() == 0x1f && b.read() == 0x8b;
        b.reset();
        XmlInputStream in = new XmlInputStream();
        String session = null;
        Integer batch = null;
        try {
            in.setInput(gzip ? new GZIPInputStream(b) : b, "UTF-8");
            in.nextTag();
            in.nextTag();
            if (in.getName().equals("Header")) {
                for (int depth = 1; depth > 0; ) {
                    int e = in.next();
                    // Only sessionId and batchSize are read; every other header, such as
                    // AllOrNoneHeader or AssignmentRuleHeader, is stepped over by depth and has no
                    // effect here, unlike Salesforce, which honours them.
                    if (e == XmlInputStream.START_TAG && in.getName().equals("sessionId"))
                        session = in.nextText();
                    else if (e == XmlInputStream.START_TAG && in.getName().equals("batchSize"))
                        batch = Integer.valueOf(in.nextText().trim());
                    else if (e == XmlInputStream.START_TAG)
                        depth++;
                    else if (e == XmlInputStream.END_TAG)
                        depth--;
                }
                in.nextTag();
            }
            in.peekTag();
        } catch (PullParserException e) {
            throw new IOException(e);
        } catch (ConnectionException e) {
            throw new IOException(e);
        }
        return new Request(in.getName(), session, batch, in);
    }

    private static XmlOutputStream open(ByteArrayOutputStream b, String sf) throws IOException
    {
        XmlOutputStream out = new XmlOutputStream(b, false);
        out.setPrefix("soapenv", ENV);
        out.setPrefix("xsi", XSI);
        out.setPrefix("xsd", "http://www.w3.org/2001/XMLSchema");
        out.setPrefix("sf", sf);
        out.startDocument();
        out.writeStartTag(ENV, "Envelope");
        out.writeStartTag(ENV, "Body");
        return out;
    }

    private static void send(HttpExchange ex, int status, XmlOutputStream out, ByteArrayOutputStream b) throws IOException
    {
        out.writeEndTag(ENV, "Body");
        out.writeEndTag(ENV, "Envelope");
        out.endDocument();
        out.close();
        // The answer is never compressed here, even when the client sends Accept-Encoding gzip,
        // whereas Salesforce compresses responses on that request.
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, b.size());
        ex.getResponseBody().write(b.toByteArray());
        ex.close();
    }

    static void reply(HttpExchange ex, String namespace, String elementName, XMLizable response) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        XmlOutputStream out = open(b, SOBJECT);
        response.write(new QName(namespace, elementName), out, new TypeMapper());
        send(ex, 200, out, b);
    }

    static void fault(HttpExchange ex, String namespace, String faultType, String exceptionCode, String message) throws IOException
    {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        XmlOutputStream out = open(b, namespace);
        out.writeStartTag(ENV, "Fault");
        out.writeStringElement("", "faultcode", "sf:" + exceptionCode);
        out.writeStringElement("", "faultstring", exceptionCode + ": " + message);
        out.writeStartTag("", "detail");
        out.writeStartTag(namespace, faultType);
        out.writeAttribute(XSI, "type", "sf:" + faultType);
        out.writeStringElement(namespace, "exceptionCode", exceptionCode);
        out.writeStringElement(namespace, "exceptionMessage", message);
        out.writeEndTag(namespace, faultType);
        out.writeEndTag("", "detail");
        out.writeEndTag(ENV, "Fault");
        send(ex, 500, out, b);
    }
}
