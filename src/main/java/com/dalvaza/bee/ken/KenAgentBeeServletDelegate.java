/*
 * Routes each request to one call on the target agent, choosing the operation by the request's
 * path info. POST requests go through handleObjectPost, which reads a JAXB-bound XML body from the
 * request stream. GET requests go through handleGET, which builds the same input types from query
 * parameters. Operations that return a value send it as XML or JSON according to the accept list
 * and send 204 when the value is null. Operations that return nothing always answer 204. Unknown
 * paths get a 404 error.
 */
package com.dalvaza.bee.ken;

import com.dalvaza.bee.BeeServiceServlet;
import com.dalvaza.bee.BeeServiceServletDelegate;
import com.dalvaza.bee.Parameters2Object;
import com.dalvaza.xml.ExaXML;
import com.dalvaza.xml.JAXBHelper;

import exa.bee.LongValue;
import exa.bee.StringValue;
import exa.bee.ken2.GetLogSize;
import exa.bee.ken2.GetLogTail;
import exa.bee.ken2.GetProcessStatus;
import exa.bee.ken2.KenProcessStatus;
import exa.bee.ken2.KenProcessStatusList;
import exa.bee.ken2.KillProcess;
import exa.bee.ken2.ListAllProcesses;
import exa.bee.ken2.ListAllProcessesText;
import exa.bee.ken2.ListLogFile;
import exa.bee.ken2.LoadDescription;
import exa.bee.ken2.LogFiles2;
import exa.bee.ken2.LogLines;
import exa.bee.ken2.RegisterProcess;
import exa.bee.ken2.RestartProcess;
import exa.bee.ken2.RestartProcess2;
import exa.bee.ken2.RestartProcessAnswer;
import exa.bee.ken2.SetMonitoringStatus;
import exa.bee.ken2.StartProcess;
import exa.bee.ken2.StopProcess;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

/**
 * Exposes the same set of operation paths through both entry points. Only the HTTP handling
 * differs between them: the input comes from the request body in one and from parameters in the
 * other. The output rules are identical in both.
 */
public class KenAgentBeeServletDelegate implements BeeServiceServletDelegate {

	/**
	 * Uses the shared "exa.debugging" category rather than the class name, so request and response
	 * tracing is switched on through that category. Each trace block checks isTraceEnabled first,
	 * so ExaXML.writeToString only serializes entities when tracing is active.
	 */
	private static final Logger logger = Logger.getLogger("exa.debugging");
	
	/**
	 * Assigned from outside the class. Every matched branch in both handlers dereferences it, so
	 * it must be set before the first request reaches a known path. Only the 404 branches and
	 * handleGET's null-path check run without it.
	 */
	public KenAgent target;
	
	/** Reads the request body with DTDs and external entities disabled. */
	private static XMLStreamReader openRequestReader(HttpServletRequest req) throws Exception {
		// Builds a new factory on every call. Both properties are set on the factory before
		// createXMLStreamReader, so they apply to the reader returned here.
		XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		// The reader consumes the servlet input stream directly. The request body can be read only
		// once, so each branch opens exactly one reader and unmarshals from it.
		return factory.createXMLStreamReader(req.getInputStream());
	}
	
	/**
	 * The format parameter is the request body's media type, and accept lists the media types the
	 * caller will take back. The method returns after setting a status or error on resp. It
	 * signals bad formats by throwing IllegalArgumentException rather than by writing a status.
	 */
	public void handleObjectPost(String format, String[] accept, 
		HttpServletRequest req, HttpServletResponse resp	
	) 
	throws Exception
	{
		// Matching below uses exact, case-sensitive String.equals on the whole path info. For
		// example, "/startProcess/" or "/StartProcess" matches no branch and reaches the 404 at
		// the end.
		String method = req.getPathInfo();
		if (method.equals("/startProcess")) {
			StartProcess in = null;
			// The format must equal one of the two strings exactly. For example, "text/xml;
			// charset=UTF-8" fails both comparisons and goes to the throw, and the body is never
			// read.
			if (format.equals("text/xml") || format.equals("application/xml")) {
				// The context for package exa.bee.ken2 covers every input type read in this
				// method. The cast to JAXBElement expects the root to come wrapped as a declared
				// element. The second cast throws ClassCastException if the body holds a different
				// ken2 element, such as a StopProcess posted to this path.
				JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
				Unmarshaller u = context.createUnmarshaller();
				in = (StartProcess) ((JAXBElement<?>) u.unmarshal(openRequestReader(req))).getValue();
			}
			else {
				// Thrown before the body is read or the target is called, so no side effect has
				// happened yet.
				throw new IllegalArgumentException("Illegal input format " + format);
			}
			// Traces the unmarshalled object, not the raw bytes, so it shows what JAXB bound
			// rather than what the client sent.
			if (logger.isTraceEnabled()) {
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in, true));
			}
			// The call returns nothing, so 204 with no body follows. An exception from the target
			// propagates out before the status is set.
			target.startProcess(in);
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/stopProcess")) {
			// Same pattern as startProcess: XML-only input, a void target call, and 204 on
			// success.
			StopProcess in = null;
			if (format.equals("text/xml") || format.equals("application/xml")) {
				JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
				Unmarshaller u = context.createUnmarshaller();
				in = (StopProcess) ((JAXBElement<?>) u.unmarshal(openRequestReader(req))).getValue();
			}
			else {
				throw new IllegalArgumentException("Illegal input format " + format);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in, true));
			}
			// The status is set only after stopProcess returns, so a failing stop never reports
			// 204.
			target.stopProcess(in);
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/restartProcess")) {
			// This path passes a RestartProcess and ignores any result. Use /restartProcess2 when
			// the caller needs an answer.
			RestartProcess in = null;
			if (format.equals("text/xml") || format.equals("application/xml")) {
				JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
				Unmarshaller u = context.createUnmarshaller();
				in = (RestartProcess) ((JAXBElement<?>) u.unmarshal(openRequestReader(req))).getValue();
			}
			else {
				throw new IllegalArgumentException("Illegal input format " + format);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in, true));
			}
			// Resolves to the overload taking RestartProcess, which is used here as a void call.
			target.restartProcess(in);
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/restartProcess2")) {
			// Takes a RestartProcess2 body and, unlike /restartProcess, returns a
			// RestartProcessAnswer to the caller.
			RestartProcess2 in = null;
			if (format.equals("text/xml") || format.equals("application/xml")) {
				JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
				Unmarshaller u = context.createUnmarshaller();
				in = (RestartProcess2) ((JAXBElement<?>) u.unmarshal(openRequestReader(req))).getValue();
			}
			else {
				throw new IllegalArgumentException("Illegal input format " + format);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in, true));
			}
			// Resolves to the restartProcess overload taking RestartProcess2, the only one whose
			// result is sent back.
			RestartProcessAnswer out = target.restartProcess(in);
			// A null answer means no body at all: the else branch sends 204 instead of an empty
			// XML or JSON document.
			if (out != null) {
				// The status is set before the output format is chosen. If no accept entry
				// matches, the exception below is thrown with 200 already set on resp.
				resp.setStatus(200);
				List<String> mimes = Arrays.asList(accept);
				if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || 
				  mimes.contains("*/*")) {
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
					// Declares text/xml even when the caller asked only for application/xml or a
					// wildcard.
					resp.setContentType("text/xml");
					// The answer type is marshalled inside an explicit JAXBElement, whose QName in
					// namespace "exa:exa.bee.ken2" becomes the root element. Clients parse the
					// reply by that name.
					JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
					Marshaller m = context.createMarshaller();
					m.marshal(
					  new JAXBElement<RestartProcessAnswer>(new QName("exa:exa.bee.ken2", "RestartProcessAnswer"), RestartProcessAnswer.class, out), 
					  resp.getOutputStream()
					);
				}
				else if (mimes.contains("application/json")) {
					resp.setContentType("application/json");
					// Uses UTF-8 explicitly rather than the response's character encoding.
					Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
					BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
					// The flush pushes buffered JSON into the servlet stream; without it the
					// BufferedWriter could hold the tail of the output. The writer is not closed,
					// so the container still owns the stream.
					writer.flush();
					// In the JSON branch the trace runs after writing, so the logged form is the
					// XML rendering of the same object, not the JSON that was sent.
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
				}
				else {
					// Reached when the accept list has no XML type, no wildcard and no
					// application/json, for example {"text/html"}; an empty accept array also ends
					// here.
					throw new IllegalArgumentException("Illegal output format " + mimes );
				}
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		else
		if (method.equals("/killProcess")) {
			// Same input handling as stopProcess; the kill is a void call answered with 204.
			KillProcess in = null;
			if (format.equals("text/xml") || format.equals("application/xml")) {
				JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
				Unmarshaller u = context.createUnmarshaller();
				in = (KillProcess) ((JAXBElement<?>) u.unmarshal(openRequestReader(req))).getValue();
			}
			else {
				throw new IllegalArgumentException("Illegal input format " + format);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in, true));
			}
			target.killProcess(in);
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/getProcessStatus")) {
			// Returns one status object for the requested process, with the same null-means-204
			// rule as restartProcess2.
			GetProcessStatus in = null;
			if (format.equals("text/xml") || format.equals("application/xml")) {
				JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
				Unmarshaller u = context.createUnmarshaller();
				in = (GetProcessStatus) ((JAXBElement<?>) u.unmarshal(openRequestReader(req))).getValue();
			}
			else {
				throw new IllegalArgumentException("Illegal input format " + format);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in, true));
			}
			// A null status leads to 204, so a caller cannot tell "no status" from an error by the
			// body, only by the code.
			KenProcessStatus out = target.getProcessStatus(in);
			if (out != null) {
				resp.setStatus(200);
				List<String> mimes = Arrays.asList(accept);
				if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || 
				  mimes.contains("*/*")) {
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
					resp.setContentType("text/xml");
					JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
					Marshaller m = context.createMarshaller();
					m.marshal(
					  new JAXBElement<KenProcessStatus>(new QName("exa:exa.bee.ken2", "KenProcessStatus"), KenProcessStatus.class, out), 
					  resp.getOutputStream()
					);
				}
				else if (mimes.contains("application/json")) {
					resp.setContentType("application/json");
					Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
					BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
					writer.flush();
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
				}
				else {
					throw new IllegalArgumentException("Illegal output format " + mimes );
				}
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		else
		if (method.equals("/registerProcess")) {
			// Unmarshals a RegisterProcess body, hands it to the target, and replies 204.
			RegisterProcess in = null;
			if (format.equals("text/xml") || format.equals("application/xml")) {
				JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
				Unmarshaller u = context.createUnmarshaller();
				in = (RegisterProcess) ((JAXBElement<?>) u.unmarshal(openRequestReader(req))).getValue();
			}
			else {
				throw new IllegalArgumentException("Illegal input format " + format);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in, true));
			}
			target.registerProcess(in);
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/stopAllProcesses")) {
			// Reads no body and never checks format, so this path succeeds with any content type,
			// even one that every other body-taking branch would reject.
			target.stopAllProcesses();
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/listAllProcesses")) {
			// The request body is still required and must be XML even though this is a listing.
			ListAllProcesses in = null;
			if (format.equals("text/xml") || format.equals("application/xml")) {
				JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
				Unmarshaller u = context.createUnmarshaller();
				in = (ListAllProcesses) ((JAXBElement<?>) u.unmarshal(openRequestReader(req))).getValue();
			}
			else {
				throw new IllegalArgumentException("Illegal input format " + format);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in, true));
			}
			// Returns the whole list in one response; a null list gives 204 rather than an empty
			// list element.
			KenProcessStatusList out = target.listAllProcesses(in);
			if (out != null) {
				resp.setStatus(200);
				List<String> mimes = Arrays.asList(accept);
				if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || 
				  mimes.contains("*/*")) {
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
					resp.setContentType("text/xml");
					JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
					Marshaller m = context.createMarshaller();
					m.marshal(
					  new JAXBElement<KenProcessStatusList>(new QName("exa:exa.bee.ken2", "KenProcessStatusList"), KenProcessStatusList.class, out), 
					  resp.getOutputStream()
					);
				}
				else if (mimes.contains("application/json")) {
					resp.setContentType("application/json");
					Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
					BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
					writer.flush();
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
				}
				else {
					throw new IllegalArgumentException("Illegal output format " + mimes );
				}
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		else
		if (method.equals("/listAllProcessesText")) {
			// Produces a plain-text listing wrapped in a StringValue from package exa.bee rather
			// than ken2.
			ListAllProcessesText in = null;
			if (format.equals("text/xml") || format.equals("application/xml")) {
				JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
				Unmarshaller u = context.createUnmarshaller();
				in = (ListAllProcessesText) ((JAXBElement<?>) u.unmarshal(openRequestReader(req))).getValue();
			}
			else {
				throw new IllegalArgumentException("Illegal input format " + format);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in, true));
			}
			StringValue out = target.listAllProcessesText(in);
			if (out != null) {
				resp.setStatus(200);
				List<String> mimes = Arrays.asList(accept);
				if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || 
				  mimes.contains("*/*")) {
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
					resp.setContentType("text/xml");
					// StringValue belongs to package exa.bee, so it needs the exa.bee context and
					// the "exa:exa.bee" namespace below. Using the ken2 context here would not
					// know the type.
					JAXBContext context = JAXBHelper.getJAXBContext("exa.bee");
					Marshaller m = context.createMarshaller();
					m.marshal(
					  new JAXBElement<StringValue>(new QName("exa:exa.bee", "StringValue"), StringValue.class, out), 
					  resp.getOutputStream()
					);
				}
				else if (mimes.contains("application/json")) {
					resp.setContentType("application/json");
					Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
					BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
					writer.flush();
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
				}
				else {
					throw new IllegalArgumentException("Illegal output format " + mimes );
				}
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		else
		if (method.equals("/killAllProcesses")) {
			// Like stopAllProcesses, this needs no body and ignores format.
			target.killAllProcesses();
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/setMonitoringStatus")) {
			// Unmarshals a SetMonitoringStatus body, passes it on, and replies 204 with no result.
			SetMonitoringStatus in = null;
			if (format.equals("text/xml") || format.equals("application/xml")) {
				JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
				Unmarshaller u = context.createUnmarshaller();
				in = (SetMonitoringStatus) ((JAXBElement<?>) u.unmarshal(openRequestReader(req))).getValue();
			}
			else {
				throw new IllegalArgumentException("Illegal input format " + format);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in, true));
			}
			target.setMonitoringStatus(in);
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/getLogTail")) {
			// Returns a LogLines value for the request; null again maps to 204.
			GetLogTail in = null;
			if (format.equals("text/xml") || format.equals("application/xml")) {
				JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
				Unmarshaller u = context.createUnmarshaller();
				in = (GetLogTail) ((JAXBElement<?>) u.unmarshal(openRequestReader(req))).getValue();
			}
			else {
				throw new IllegalArgumentException("Illegal input format " + format);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in, true));
			}
			LogLines out = target.getLogTail(in);
			if (out != null) {
				resp.setStatus(200);
				List<String> mimes = Arrays.asList(accept);
				if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || 
				  mimes.contains("*/*")) {
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
					resp.setContentType("text/xml");
					JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
					Marshaller m = context.createMarshaller();
					m.marshal(
					  new JAXBElement<LogLines>(new QName("exa:exa.bee.ken2", "LogLines"), LogLines.class, out), 
					  resp.getOutputStream()
					);
				}
				else if (mimes.contains("application/json")) {
					resp.setContentType("application/json");
					Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
					BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
					writer.flush();
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
				}
				else {
					throw new IllegalArgumentException("Illegal output format " + mimes );
				}
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		else
		if (method.equals("/getLogSize")) {
			// Returns the size as a LongValue, which, like StringValue, is an exa.bee type.
			GetLogSize in = null;
			if (format.equals("text/xml") || format.equals("application/xml")) {
				JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
				Unmarshaller u = context.createUnmarshaller();
				in = (GetLogSize) ((JAXBElement<?>) u.unmarshal(openRequestReader(req))).getValue();
			}
			else {
				throw new IllegalArgumentException("Illegal input format " + format);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in, true));
			}
			LongValue out = target.getLogSize(in);
			if (out != null) {
				resp.setStatus(200);
				List<String> mimes = Arrays.asList(accept);
				if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || 
				  mimes.contains("*/*")) {
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
					resp.setContentType("text/xml");
					// The exa.bee context and namespace are used for the same reason as for
					// StringValue above.
					JAXBContext context = JAXBHelper.getJAXBContext("exa.bee");
					Marshaller m = context.createMarshaller();
					m.marshal(
					  new JAXBElement<LongValue>(new QName("exa:exa.bee", "LongValue"), LongValue.class, out), 
					  resp.getOutputStream()
					);
				}
				else if (mimes.contains("application/json")) {
					resp.setContentType("application/json");
					Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
					BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
					writer.flush();
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
				}
				else {
					throw new IllegalArgumentException("Illegal output format " + mimes );
				}
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		else
		if (method.equals("/listLogFile")) {
			// Returns LogFiles2, a ken2 type, so the ken2 context and namespace apply again.
			ListLogFile in = null;
			if (format.equals("text/xml") || format.equals("application/xml")) {
				JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
				Unmarshaller u = context.createUnmarshaller();
				in = (ListLogFile) ((JAXBElement<?>) u.unmarshal(openRequestReader(req))).getValue();
			}
			else {
				throw new IllegalArgumentException("Illegal input format " + format);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in, true));
			}
			LogFiles2 out = target.listLogFile(in);
			if (out != null) {
				resp.setStatus(200);
				List<String> mimes = Arrays.asList(accept);
				if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || 
				  mimes.contains("*/*")) {
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
					resp.setContentType("text/xml");
					JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
					Marshaller m = context.createMarshaller();
					m.marshal(
					  new JAXBElement<LogFiles2>(new QName("exa:exa.bee.ken2", "LogFiles2"), LogFiles2.class, out), 
					  resp.getOutputStream()
					);
				}
				else if (mimes.contains("application/json")) {
					resp.setContentType("application/json");
					Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
					BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
					writer.flush();
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
				}
				else {
					throw new IllegalArgumentException("Illegal output format " + mimes );
				}
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		else
		if (method.equals("/reloadDescription")) {
			// No input object is built; the target reloads from its own state, and the reply is
			// 204.
			target.reloadDescription();
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/loadDescription")) {
			// The body-based variant of description loading, unlike /reloadDescription, which
			// takes no input.
			LoadDescription in = null;
			if (format.equals("text/xml") || format.equals("application/xml")) {
				JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
				Unmarshaller u = context.createUnmarshaller();
				in = (LoadDescription) ((JAXBElement<?>) u.unmarshal(openRequestReader(req))).getValue();
			}
			else {
				throw new IllegalArgumentException("Illegal input format " + format);
			}
			if (logger.isTraceEnabled()) {
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in, true));
			}
			target.loadDescription(in);
			resp.setStatus(204);
			return;
		}
		else {
			// sendError writes the 404 itself, so the method returns normally here instead of
			// throwing like the format checks do.
			resp.sendError(404, "Method not found: " + method);
		}
	}
	
	/**
	 * Offers the same operation paths as handleObjectPost, but builds inputs from query parameters
	 * and never checks a request format. Nothing here logs the request entity; only responses are
	 * traced.
	 */
	public void handleGET(String[] accept,
		HttpServletRequest req, HttpServletResponse resp
	)
	throws Exception
	{
		// Path info is null when the request URL ends at the servlet mapping itself, with nothing
		// after it.
		String method = req.getPathInfo();
			
		// Rejects that case before any equals call, so a bare servlet URL ends in
		// IllegalArgumentException rather than a 404.
		if (method == null)
			throw new IllegalArgumentException("NO METHOD");
		
		if (method.equals("/startProcess")) {
			// Parameters2Object.create maps the request's parameter map onto a new StartProcess.
			// How each parameter is converted depends on that helper.
			StartProcess in = Parameters2Object.create(StartProcess.class, req.getParameterMap());
			// A GET on this path starts a process just as a POST does, so any plain link to the
			// URL triggers the action.
			target.startProcess(in);
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/stopProcess")) {
			StopProcess in = Parameters2Object.create(StopProcess.class, req.getParameterMap());
			target.stopProcess(in);
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/restartProcess")) {
			// Builds a RestartProcess from parameters; as in the POST handler, any result is
			// dropped and the reply is 204.
			RestartProcess in = Parameters2Object.create(RestartProcess.class, req.getParameterMap());
			target.restartProcess(in);
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/restartProcess2")) {
			// Fills in RestartProcess2 from parameters so the call reaches the overload that
			// returns an answer.
			RestartProcess2 in = Parameters2Object.create(RestartProcess2.class, req.getParameterMap());
			RestartProcessAnswer out = target.restartProcess(in);
			if (out != null) {
				resp.setStatus(200);
				// accept must be non-null here, because Arrays.asList on a null array throws. The
				// same negotiation applies as in the POST handler, with XML chosen before JSON.
				List<String> mimes = Arrays.asList(accept);
				if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || 
				  mimes.contains("*/*")) {
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
					resp.setContentType("text/xml");
					JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
					Marshaller m = context.createMarshaller();
					m.marshal(
					  new JAXBElement<RestartProcessAnswer>(new QName("exa:exa.bee.ken2", "RestartProcessAnswer"), RestartProcessAnswer.class, out), 
					  resp.getOutputStream()
					);
				}
				else if (mimes.contains("application/json")) {
					resp.setContentType("application/json");
					Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
					BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
					writer.flush();
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
				}
				else {
					throw new IllegalArgumentException("Illegal output format " + mimes );
				}
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		else
		if (method.equals("/killProcess")) {
			// Same parameter-based construction, followed by a void call and 204.
			KillProcess in = Parameters2Object.create(KillProcess.class, req.getParameterMap());
			target.killProcess(in);
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/getProcessStatus")) {
			// GetProcessStatus is built from parameters; the negotiation and null handling below
			// mirror the POST branch.
			GetProcessStatus in = Parameters2Object.create(GetProcessStatus.class, req.getParameterMap());
			KenProcessStatus out = target.getProcessStatus(in);
			if (out != null) {
				resp.setStatus(200);
				List<String> mimes = Arrays.asList(accept);
				if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || 
				  mimes.contains("*/*")) {
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
					resp.setContentType("text/xml");
					JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
					Marshaller m = context.createMarshaller();
					m.marshal(
					  new JAXBElement<KenProcessStatus>(new QName("exa:exa.bee.ken2", "KenProcessStatus"), KenProcessStatus.class, out), 
					  resp.getOutputStream()
					);
				}
				else if (mimes.contains("application/json")) {
					resp.setContentType("application/json");
					Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
					BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
					writer.flush();
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
				}
				else {
					throw new IllegalArgumentException("Illegal output format " + mimes );
				}
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		else
		if (method.equals("/registerProcess")) {
			// Registration by GET uses parameters only, so any field Parameters2Object cannot fill
			// keeps whatever value the type's constructor gives it.
			RegisterProcess in = Parameters2Object.create(RegisterProcess.class, req.getParameterMap());
			target.registerProcess(in);
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/stopAllProcesses")) {
			// Takes no parameters, so anything in the query string is ignored.
			target.stopAllProcesses();
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/listAllProcesses")) {
			// The listing input comes from parameters; the output path is the same as in the POST
			// handler.
			ListAllProcesses in = Parameters2Object.create(ListAllProcesses.class, req.getParameterMap());
			KenProcessStatusList out = target.listAllProcesses(in);
			if (out != null) {
				resp.setStatus(200);
				List<String> mimes = Arrays.asList(accept);
				if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || 
				  mimes.contains("*/*")) {
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
					resp.setContentType("text/xml");
					JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
					Marshaller m = context.createMarshaller();
					m.marshal(
					  new JAXBElement<KenProcessStatusList>(new QName("exa:exa.bee.ken2", "KenProcessStatusList"), KenProcessStatusList.class, out), 
					  resp.getOutputStream()
					);
				}
				else if (mimes.contains("application/json")) {
					resp.setContentType("application/json");
					Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
					BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
					writer.flush();
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
				}
				else {
					throw new IllegalArgumentException("Illegal output format " + mimes );
				}
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		else
		if (method.equals("/listAllProcessesText")) {
			// The response is marshalled with the exa.bee context, because StringValue is not a
			// ken2 type.
			ListAllProcessesText in = Parameters2Object.create(ListAllProcessesText.class, req.getParameterMap());
			StringValue out = target.listAllProcessesText(in);
			if (out != null) {
				resp.setStatus(200);
				List<String> mimes = Arrays.asList(accept);
				if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || 
				  mimes.contains("*/*")) {
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
					resp.setContentType("text/xml");
					// This must stay the exa.bee context for StringValue to marshal.
					JAXBContext context = JAXBHelper.getJAXBContext("exa.bee");
					Marshaller m = context.createMarshaller();
					m.marshal(
					  new JAXBElement<StringValue>(new QName("exa:exa.bee", "StringValue"), StringValue.class, out), 
					  resp.getOutputStream()
					);
				}
				else if (mimes.contains("application/json")) {
					resp.setContentType("application/json");
					Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
					BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
					writer.flush();
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
				}
				else {
					throw new IllegalArgumentException("Illegal output format " + mimes );
				}
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		else
		if (method.equals("/killAllProcesses")) {
			// Ignores any parameters, as in the POST handler.
			target.killAllProcesses();
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/setMonitoringStatus")) {
			// Monitoring changes by GET take their input from parameters and reply 204.
			SetMonitoringStatus in = Parameters2Object.create(SetMonitoringStatus.class, req.getParameterMap());
			target.setMonitoringStatus(in);
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/getLogTail")) {
			// Log tail parameters are converted by Parameters2Object; any conversion failure
			// propagates out of this method.
			GetLogTail in = Parameters2Object.create(GetLogTail.class, req.getParameterMap());
			LogLines out = target.getLogTail(in);
			if (out != null) {
				resp.setStatus(200);
				List<String> mimes = Arrays.asList(accept);
				if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || 
				  mimes.contains("*/*")) {
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
					resp.setContentType("text/xml");
					JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
					Marshaller m = context.createMarshaller();
					m.marshal(
					  new JAXBElement<LogLines>(new QName("exa:exa.bee.ken2", "LogLines"), LogLines.class, out), 
					  resp.getOutputStream()
					);
				}
				else if (mimes.contains("application/json")) {
					resp.setContentType("application/json");
					Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
					BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
					writer.flush();
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
				}
				else {
					throw new IllegalArgumentException("Illegal output format " + mimes );
				}
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		else
		if (method.equals("/getLogSize")) {
			// LongValue output again needs the exa.bee context and namespace.
			GetLogSize in = Parameters2Object.create(GetLogSize.class, req.getParameterMap());
			LongValue out = target.getLogSize(in);
			if (out != null) {
				resp.setStatus(200);
				List<String> mimes = Arrays.asList(accept);
				if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || 
				  mimes.contains("*/*")) {
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
					resp.setContentType("text/xml");
					// This must stay the exa.bee context for LongValue to marshal.
					JAXBContext context = JAXBHelper.getJAXBContext("exa.bee");
					Marshaller m = context.createMarshaller();
					m.marshal(
					  new JAXBElement<LongValue>(new QName("exa:exa.bee", "LongValue"), LongValue.class, out), 
					  resp.getOutputStream()
					);
				}
				else if (mimes.contains("application/json")) {
					resp.setContentType("application/json");
					Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
					BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
					writer.flush();
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
				}
				else {
					throw new IllegalArgumentException("Illegal output format " + mimes );
				}
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		else
		if (method.equals("/listLogFile")) {
			// Builds ListLogFile from parameters; a null LogFiles2 from the target gives 204.
			ListLogFile in = Parameters2Object.create(ListLogFile.class, req.getParameterMap());
			LogFiles2 out = target.listLogFile(in);
			if (out != null) {
				resp.setStatus(200);
				List<String> mimes = Arrays.asList(accept);
				if (mimes.contains("text/xml") || mimes.contains("application/xml") || mimes.contains("*") || 
				  mimes.contains("*/*")) {
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
					resp.setContentType("text/xml");
					JAXBContext context = JAXBHelper.getJAXBContext("exa.bee.ken2");
					Marshaller m = context.createMarshaller();
					m.marshal(
					  new JAXBElement<LogFiles2>(new QName("exa:exa.bee.ken2", "LogFiles2"), LogFiles2.class, out), 
					  resp.getOutputStream()
					);
				}
				else if (mimes.contains("application/json")) {
					resp.setContentType("application/json");
					Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(), "UTF-8"));
					BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
					writer.flush();
					if (logger.isTraceEnabled()) {
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out, true));
					}
				}
				else {
					throw new IllegalArgumentException("Illegal output format " + mimes );
				}
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		else
		if (method.equals("/reloadDescription")) {
			// Reload takes no input in either handler.
			target.reloadDescription();
			resp.setStatus(204);
			return;
		}
		else
		if (method.equals("/loadDescription")) {
			// Builds LoadDescription from parameters instead of an XML body.
			LoadDescription in = Parameters2Object.create(LoadDescription.class, req.getParameterMap());
			target.loadDescription(in);
			resp.setStatus(204);
			return;
		}
		else {
			// Paths that match no branch get a 404 whose message echoes the requested path info.
			resp.sendError(404, "Method not found: " + method);
		}
	}
	
}
