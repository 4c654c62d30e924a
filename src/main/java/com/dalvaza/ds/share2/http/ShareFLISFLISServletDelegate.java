/*
 * Routes each ShareFLIS call, picked by the request's path info, to the matching method of the
 * target service, over three transports: an XML entity sent by POST, a binary FLEA stream, and GET
 * request parameters. Each branch builds the input object, calls target, calls
 * NGProfiler.mergeClear, and then writes the reply. Calls that return a value answer 200 with the
 * serialized result, or 204 when the service returns null. notify, commitSession and abortSession
 * answer 204 once the call returns. A path that matches no call gets a 404 error naming the path,
 * and target must be set before any handler runs.
 */
package com.dalvaza.ds.share2.http;

import com.dalvaza.bee.BeeServiceServlet;
import com.dalvaza.bee.FLISServletDelegate;
import com.dalvaza.bee.Parameters2Object;
import com.dalvaza.ds.share2.command.AbortSession;
import com.dalvaza.ds.share2.command.ActiveGeneration;
import com.dalvaza.ds.share2.command.CommitSession;
import com.dalvaza.ds.share2.command.Files;
import com.dalvaza.ds.share2.command.Generation;
import com.dalvaza.ds.share2.command.Ls;
import com.dalvaza.ds.share2.command.Notify;
import com.dalvaza.ds.share2.command.SessionId;
import com.dalvaza.ds.share2.command.StartSession;
import com.dalvaza.flea.FleaInputStream;
import com.dalvaza.flea.FleaOutputStream;
import com.dalvaza.io.FastBufferedInputStream;
import com.dalvaza.io.FastBufferedOutputStream;
import com.dalvaza.util.NGProfiler;
import com.dalvaza.xml.ExaXML;

import java.io.BufferedWriter;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Service delegate for the ShareFLIS service, containing the HTTP Request/Response handling logic
 * @see FLISServletDelegate
 */
public class ShareFLISFLISServletDelegate implements FLISServletDelegate {

	/**
	 * Shared trace logger; request and response entities are rendered as indented XML only inside
	 * isTraceEnabled checks, so the formatting cost is skipped when trace is off.
	 */
	private static final Logger logger = Logger.getLogger("exa.debugging");	
	
	/**
	 * Reference to the ShareFLIS service
	 */
	public ShareFLIS target;
	
	/**
	 * Handles a POST whose body is an XML entity; format is the request content type and accept
	 * holds the response types the client takes. Only text/xml and application/xml are read as
	 * input, and any other format throws IllegalArgumentException before the service is called.
	 */
	public void handleObjectPost(String format, String[] accept,HttpServletRequest req, HttpServletResponse resp) throws Exception {
		// The path info after the servlet mapping selects the call, e.g. /ls; matching uses
		// equals, so it is exact and case-sensitive, and /ls/ or /LS fall through to the 404 at
		// the end.
		String method = req.getPathInfo();
		
		if(method.equals("/ls")) {
			
			Ls in = null;
			// The generic XML reader's result is cast to Ls, so a body holding another type fails
			// with ClassCastException.
			if(format.equals("text/xml") || format.equals("application/xml")) {
				in = (Ls) ExaXML.readFrom(req.getInputStream());
			}
			else throw new IllegalArgumentException("Illegal input format "+format);
			
			// The request is traced before the service call, so it shows up in the log even when
			// the call throws.
			if(logger.isTraceEnabled())
			{
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in,true));
			}

			// The result decides the status: non-null gives 200 and a body, null gives 204 with no
			// body.
			Files out = target.ls(in);
			// Called once per request directly after the service call and before any response
			// output, on both the 200 and the 204 path.
			NGProfiler.mergeClear();
			
			if(out!=null) {
				// The status is set before anything is written, while the response is not yet
				// committed.
				resp.setStatus(200);
				
				// Accept is only checked after the service call and after status 200 is set, so an
				// unsupported accept list throws IllegalArgumentException after the call has
				// already run. If the result is null, accept is never checked.
				List<String> mimes = Arrays.asList(accept);
				if(mimes.contains("text/xml") || mimes.contains("application/xml")|| mimes.contains("*") || mimes.contains("*/*")) {
					resp.setContentType("text/xml");
					ExaXML.writeTo(out, resp.getOutputStream());
					
					if(logger.isTraceEnabled())
					{
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out,true));
					}
				}
				else if(mimes.contains("application/json")) {
					resp.setContentType("application/json");
					// The UTF-8 writer buffers characters, so the flush below is what pushes the
					// serialized JSON into the response stream.
					Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(),"UTF-8"));
					BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
					writer.flush();
					
					if(logger.isTraceEnabled())
					{
						logger.trace("Response Entity:");
						// The JSON reply is still traced in its XML form.
						logger.trace(ExaXML.writeToString(out,true));
					}
				}
				else throw new IllegalArgumentException("Illegal output format "+mimes);
			}
			else {
				// With a null result the reply has no content type and no body, whatever the
				// client accepts.
				resp.setStatus(204);
			}
			// Each branch returns, so a matched path never reaches the 404 at the end.
			return;
		}
		
		// Same steps as /ls, with ActiveGeneration in and Generation out.
		if(method.equals("/activeGeneration")) {
			
			ActiveGeneration in = null;
			if(format.equals("text/xml") || format.equals("application/xml")) {
				in = (ActiveGeneration) ExaXML.readFrom(req.getInputStream());
			}
			else throw new IllegalArgumentException("Illegal input format "+format);
			
			if(logger.isTraceEnabled())
			{
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in,true));
			}

			Generation out = target.activeGeneration(in);
			NGProfiler.mergeClear();
			
			if(out!=null) {
				resp.setStatus(200);
				
				List<String> mimes = Arrays.asList(accept);
				if(mimes.contains("text/xml") || mimes.contains("application/xml")|| mimes.contains("*") || mimes.contains("*/*")) {
					resp.setContentType("text/xml");
					ExaXML.writeTo(out, resp.getOutputStream());
					
					if(logger.isTraceEnabled())
					{
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out,true));
					}
				}
				else if(mimes.contains("application/json")) {
					resp.setContentType("application/json");
					Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(),"UTF-8"));
					BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
					writer.flush();
					
					if(logger.isTraceEnabled())
					{
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out,true));
					}
				}
				else throw new IllegalArgumentException("Illegal output format "+mimes);
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		
		// notify returns nothing, so accept is never consulted, and the reply is 204 with no body
		// once the call returns.
		if(method.equals("/notify")) {
			
			Notify in = null;
			if(format.equals("text/xml") || format.equals("application/xml")) {
				in = (Notify) ExaXML.readFrom(req.getInputStream());
			}
			else throw new IllegalArgumentException("Illegal input format "+format);
			
			if(logger.isTraceEnabled())
			{
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in,true));
			}

			target.notify(in);
			NGProfiler.mergeClear();
			
			resp.setStatus(204);
			return;
		}
		
		// Same steps as /ls, with StartSession in and SessionId out.
		if(method.equals("/startSession")) {
			
			StartSession in = null;
			if(format.equals("text/xml") || format.equals("application/xml")) {
				in = (StartSession) ExaXML.readFrom(req.getInputStream());
			}
			else throw new IllegalArgumentException("Illegal input format "+format);
			
			if(logger.isTraceEnabled())
			{
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in,true));
			}

			SessionId out = target.startSession(in);
			NGProfiler.mergeClear();
			
			if(out!=null) {
				resp.setStatus(200);
				
				List<String> mimes = Arrays.asList(accept);
				if(mimes.contains("text/xml") || mimes.contains("application/xml")|| mimes.contains("*") || mimes.contains("*/*")) {
					resp.setContentType("text/xml");
					ExaXML.writeTo(out, resp.getOutputStream());
					
					if(logger.isTraceEnabled())
					{
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out,true));
					}
				}
				else if(mimes.contains("application/json")) {
					resp.setContentType("application/json");
					Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(),"UTF-8"));
					BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
					writer.flush();
					
					if(logger.isTraceEnabled())
					{
						logger.trace("Response Entity:");
						logger.trace(ExaXML.writeToString(out,true));
					}
				}
				else throw new IllegalArgumentException("Illegal output format "+mimes);
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		
		// Like /notify: no result, 204 once commitSession returns.
		if(method.equals("/commitSession")) {
			
			CommitSession in = null;
			if(format.equals("text/xml") || format.equals("application/xml")) {
				in = (CommitSession) ExaXML.readFrom(req.getInputStream());
			}
			else throw new IllegalArgumentException("Illegal input format "+format);
			
			if(logger.isTraceEnabled())
			{
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in,true));
			}

			target.commitSession(in);
			NGProfiler.mergeClear();
			
			resp.setStatus(204);
			return;
		}
		
		// Like /notify: no result, 204 once abortSession returns.
		if(method.equals("/abortSession")) {
			
			AbortSession in = null;
			if(format.equals("text/xml") || format.equals("application/xml")) {
				in = (AbortSession) ExaXML.readFrom(req.getInputStream());
			}
			else throw new IllegalArgumentException("Illegal input format "+format);
			
			if(logger.isTraceEnabled())
			{
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in,true));
			}

			target.abortSession(in);
			NGProfiler.mergeClear();
			
			resp.setStatus(204);
			return;
		}
		
		// Reached only when no branch matched; sendError answers 404 with the path in the message.
		resp.sendError(HttpServletResponse.SC_NOT_FOUND,"Method not found: "+method);
		}

	
	/**
	 * Same routing as handleObjectPost, but both the request and the reply use the binary FLEA
	 * encoding. Each input object is created empty and fills itself from a buffered
	 * FleaInputStream, and a non-null result writes itself to a FleaOutputStream. There is no
	 * content negotiation and no content type is set.
	 */
	public void handleFLEA(HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String method = req.getPathInfo();
		
		if(method.equals("/ls")) {
			
			// Reflection needs Ls to have an accessible no-argument constructor, otherwise
			// newInstance throws.
			Ls in = (Ls) Ls.class.getDeclaredConstructor().newInstance();
			FleaInputStream fis = new FleaInputStream(new FastBufferedInputStream(req.getInputStream()));
			// fleaDeserialize fills the existing instance, which is why the empty object is
			// created first.
			in.fleaDeserialize(fis);
			
			if(logger.isTraceEnabled())
			{
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in,true));
			}

			Files out = target.ls(in);
			NGProfiler.mergeClear();
			
			if(out!=null) {
				
				// On this path the response is traced before it is written.
				if(logger.isTraceEnabled())
				{
					logger.trace("Response Entity:");
					logger.trace(ExaXML.writeToString(out,true));
				}
				
				resp.setStatus(200);
				// The output goes through a buffer, so fos.flush() follows serialization to push
				// the bytes out before the method returns.
				FleaOutputStream fos = new FleaOutputStream(new FastBufferedOutputStream(resp.getOutputStream()));
				out.fleaSerialize(fos);
				fos.flush();
			}
			else {
				// A null result gives 204 with no body.
				resp.setStatus(204);
			}
			return;
		}
		
		if(method.equals("/activeGeneration")) {
			
			ActiveGeneration in = (ActiveGeneration) ActiveGeneration.class.getDeclaredConstructor().newInstance();
			FleaInputStream fis = new FleaInputStream(new FastBufferedInputStream(req.getInputStream()));
			in.fleaDeserialize(fis);
			
			if(logger.isTraceEnabled())
			{
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in,true));
			}

			// Same steps as /ls over FLEA, with Generation as the result.
			Generation out = target.activeGeneration(in);
			NGProfiler.mergeClear();
			
			if(out!=null) {
				
				if(logger.isTraceEnabled())
				{
					logger.trace("Response Entity:");
					logger.trace(ExaXML.writeToString(out,true));
				}
				
				resp.setStatus(200);
				FleaOutputStream fos = new FleaOutputStream(new FastBufferedOutputStream(resp.getOutputStream()));
				out.fleaSerialize(fos);
				fos.flush();
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		
		if(method.equals("/notify")) {
			
			Notify in = (Notify) Notify.class.getDeclaredConstructor().newInstance();
			FleaInputStream fis = new FleaInputStream(new FastBufferedInputStream(req.getInputStream()));
			in.fleaDeserialize(fis);
			
			if(logger.isTraceEnabled())
			{
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in,true));
			}

			// No result: 204 once notify returns.
			target.notify(in);
			NGProfiler.mergeClear();
			
			resp.setStatus(204);
			return;
		}
		
		if(method.equals("/startSession")) {
			
			StartSession in = (StartSession) StartSession.class.getDeclaredConstructor().newInstance();
			FleaInputStream fis = new FleaInputStream(new FastBufferedInputStream(req.getInputStream()));
			in.fleaDeserialize(fis);
			
			if(logger.isTraceEnabled())
			{
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in,true));
			}

			// Same steps as /ls over FLEA, with SessionId as the result.
			SessionId out = target.startSession(in);
			NGProfiler.mergeClear();
			
			if(out!=null) {
				
				if(logger.isTraceEnabled())
				{
					logger.trace("Response Entity:");
					logger.trace(ExaXML.writeToString(out,true));
				}
				
				resp.setStatus(200);
				FleaOutputStream fos = new FleaOutputStream(new FastBufferedOutputStream(resp.getOutputStream()));
				out.fleaSerialize(fos);
				fos.flush();
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		
		if(method.equals("/commitSession")) {
			
			CommitSession in = (CommitSession) CommitSession.class.getDeclaredConstructor().newInstance();
			FleaInputStream fis = new FleaInputStream(new FastBufferedInputStream(req.getInputStream()));
			in.fleaDeserialize(fis);
			
			if(logger.isTraceEnabled())
			{
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in,true));
			}

			// No result: 204 once commitSession returns.
			target.commitSession(in);
			NGProfiler.mergeClear();
			
			resp.setStatus(204);
			return;
		}
		
		if(method.equals("/abortSession")) {
			
			AbortSession in = (AbortSession) AbortSession.class.getDeclaredConstructor().newInstance();
			FleaInputStream fis = new FleaInputStream(new FastBufferedInputStream(req.getInputStream()));
			in.fleaDeserialize(fis);
			
			if(logger.isTraceEnabled())
			{
				logger.trace("Request Entity:");
				logger.trace(ExaXML.writeToString(in,true));
			}

			// No result: 204 once abortSession returns.
			target.abortSession(in);
			NGProfiler.mergeClear();
			
			resp.setStatus(204);
			return;
		}
		
		// An unmatched path gets 404 here too.
		resp.sendError(HttpServletResponse.SC_NOT_FOUND,"Method not found: "+method);
		}

	
	/**
	 * Serves the same calls from a GET. Parameters2Object builds each input object from the
	 * request parameter map instead of a body, so there is no input format check and no request
	 * trace. Content negotiation and the 200/204 rule are the same as in handleObjectPost.
	 */
	public void handleGET(String[] accept,HttpServletRequest req, HttpServletResponse resp) throws Exception {
		String method = req.getPathInfo();
		
		if(method.equals("/ls")) {
			
			// The cast relies on Parameters2Object returning an instance of the class it is given.
			Ls in = (Ls)Parameters2Object.create(Ls.class, req.getParameterMap());
			Files out = target.ls(in);
			NGProfiler.mergeClear();
			
			if(out!=null) {
				resp.setStatus(200);
				
			
			List<String> mimes = Arrays.asList(accept);
			// Same accept order as the POST path: XML or a wildcard wins over JSON.
			if(mimes.contains("text/xml") || mimes.contains("application/xml")|| mimes.contains("*") || mimes.contains("*/*")) {
				resp.setContentType("text/xml");
				ExaXML.writeTo(out, resp.getOutputStream());
			}
			else if(mimes.contains("application/json")) {
				resp.setContentType("application/json");
				Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(),"UTF-8"));
				BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
				writer.flush();
				
				if(logger.isTraceEnabled())
				{
					logger.trace("Response Entity:");
					logger.trace(ExaXML.writeToString(out,true));
				}
			}
			else throw new IllegalArgumentException("Illegal output format "+mimes);
			}
			else {
				// A null result gives 204 without checking accept.
				resp.setStatus(204);
			}
			return;
		}
		
		if(method.equals("/activeGeneration")) {
			
			// Parameters map onto ActiveGeneration as they do onto Ls above.
			ActiveGeneration in = (ActiveGeneration)Parameters2Object.create(ActiveGeneration.class, req.getParameterMap());
			Generation out = target.activeGeneration(in);
			NGProfiler.mergeClear();
			
			if(out!=null) {
				resp.setStatus(200);
				
			
			List<String> mimes = Arrays.asList(accept);
			if(mimes.contains("text/xml") || mimes.contains("application/xml")|| mimes.contains("*") || mimes.contains("*/*")) {
				resp.setContentType("text/xml");
				ExaXML.writeTo(out, resp.getOutputStream());
			}
			else if(mimes.contains("application/json")) {
				resp.setContentType("application/json");
				Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(),"UTF-8"));
				BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
				writer.flush();
				
				if(logger.isTraceEnabled())
				{
					logger.trace("Response Entity:");
					logger.trace(ExaXML.writeToString(out,true));
				}
			}
			else throw new IllegalArgumentException("Illegal output format "+mimes);
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		
		if(method.equals("/notify")) {
			
			// A GET also runs notify, and it answers 204 with no body.
			Notify in = (Notify)Parameters2Object.create(Notify.class, req.getParameterMap());
			target.notify(in);
			NGProfiler.mergeClear();
			
			resp.setStatus(204);
			return;
		}
		
		if(method.equals("/startSession")) {
			
			// SessionId comes back under the same 200/204 rule as /ls.
			StartSession in = (StartSession)Parameters2Object.create(StartSession.class, req.getParameterMap());
			SessionId out = target.startSession(in);
			NGProfiler.mergeClear();
			
			if(out!=null) {
				resp.setStatus(200);
				
			
			List<String> mimes = Arrays.asList(accept);
			if(mimes.contains("text/xml") || mimes.contains("application/xml")|| mimes.contains("*") || mimes.contains("*/*")) {
				resp.setContentType("text/xml");
				ExaXML.writeTo(out, resp.getOutputStream());
			}
			else if(mimes.contains("application/json")) {
				resp.setContentType("application/json");
				Writer writer = new BufferedWriter(new OutputStreamWriter(resp.getOutputStream(),"UTF-8"));
				BeeServiceServlet.getJSONSerializer().deepSerialize(out, writer);
				writer.flush();
				
				if(logger.isTraceEnabled())
				{
					logger.trace("Response Entity:");
					logger.trace(ExaXML.writeToString(out,true));
				}
			}
			else throw new IllegalArgumentException("Illegal output format "+mimes);
			}
			else {
				resp.setStatus(204);
			}
			return;
		}
		
		if(method.equals("/commitSession")) {
			
			// commitSession can be run by a GET and answers 204.
			CommitSession in = (CommitSession)Parameters2Object.create(CommitSession.class, req.getParameterMap());
			target.commitSession(in);
			NGProfiler.mergeClear();
			
			resp.setStatus(204);
			return;
		}
		
		if(method.equals("/abortSession")) {
			
			// abortSession can be run by a GET and answers 204.
			AbortSession in = (AbortSession)Parameters2Object.create(AbortSession.class, req.getParameterMap());
			target.abortSession(in);
			NGProfiler.mergeClear();
			
			resp.setStatus(204);
			return;
		}
		
		// An unmatched GET path gets 404.
		resp.sendError(HttpServletResponse.SC_NOT_FOUND,"Method not found: "+method);
		}
}
