/*
 * Interactive shell that reads commands from standard input and drives a ShareClient against the
 * one share named on the command line. main splits each line on single spaces and passes the
 * command word and the remaining words to runUserCommand, which dispatches to a run_ handler. Each
 * started session is appended to a list, and its index there is the '#n' id. Committed or aborted
 * entries are overwritten with Long.MAX_VALUE rather than removed, so later indexes never shift.
 * currentSession holds the id from the latest startSession, and quit or exit end the loop by
 * throwing.
 */
package com.dalvaza.ds.share2.http.util;

import com.dalvaza.ds.share2.http.ShareClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Command-line client for HTTPShare
 */
public class CLIShareClient {
	ShareClient pusher;
	String share;
	/** session used by default */
	long currentSession = Long.MAX_VALUE;
	
	ArrayList<Long> sessions = new ArrayList<Long>();

	CLIShareClient(String url, String share) throws Exception {
		this.share = share;
		this.pusher = new ShareClient(url);
	}

	public static void usage() {
		System.out.println("Available commands are:");
		System.out.println(" help [command] - give help about specified command");
		System.out.println(" startSession - start a new generation of the given mount point");
		System.out.println(" commit [session] - commit the given session");
		System.out.println(" abort [session] - abort the given session");
		System.out.println(" push [session] localPath remotePath - push the given file to the given path in the given session");
		System.out.println(" ls - list the files in the current generation");
		System.out.println(" quit,exit - quit");
		System.out.println("");
		System.out.println("sessions can be omitted, then the current session is used.");
		System.out.println("    if specified, the session can be either the HTTPShare session ID (64bits identifier)");
		System.out.println("    or the CLI internal id (#0, #1,...)");
	}

	/**
	 * Turns 'current', '#n' or a raw 64-bit id into a list index. If currentSession is no longer
	 * in the list, for example after it was committed, 'current' falls through to Long.parseLong,
	 * fails, and becomes 'invalid session identifier'. With assertions disabled, the same happens
	 * when no session exists yet. A '#n' with n out of range ends the same way, through the
	 * IndexOutOfBoundsException from get.
	 */
	private int readSession(String arg) {
		if("current".equals(arg)) {
			assert(currentSession!=Long.MAX_VALUE);
			for(Long l : sessions) {
				if(l.longValue()==currentSession) {
					return sessions.indexOf(l);
				}
			}
		}
		try {
			if(arg.charAt(0)=='#') {
				int pos = Integer.parseInt(arg.substring(1));
				long s = sessions.get(pos).longValue();
				assert(s!=Long.MAX_VALUE);		
				return pos;
			}
			long s = Long.parseLong(arg);
			return sessions.indexOf(s);
		}
		catch(Exception e) {
			throw new IllegalArgumentException("invalid session identifier");
		}
	}

	/**
	 * Overwrites the slot instead of removing it, so every other '#n' keeps its index.
	 */
	private void killSession(int sess) {
		long id = sessions.get(sess);
		sessions.set(sess, Long.MAX_VALUE);
	}

	private void run_help(String[] args) {
		usage();
	}

	private void run_startSession(String[] args) throws IOException, Exception {
		long newSess = pusher.startSession(share);
		sessions.add(newSess);
		currentSession = newSess;
		System.out.println("New session started");
	}

	private void run_ls(String[] args) throws IOException, Exception {
		List<String> files = pusher.ls(share);
		for(String f : files) {
			System.out.println(f);
		}
	}

	private void run_push(String[] args) throws IOException, Exception {
		if(args.length<2) {
			throw new IllegalArgumentException("You must specify the source and the destination pathes");
		}
		// Three or more words mean the first one is the session. 'push #0 a.txt /b.txt' gives base
		// 1 and session '#0'. 'push a.txt /b.txt' gives base 0 and uses the current session. Words
		// after the third are ignored.
		int base = args.length>2 ? 1 : 0;
		int sess = readSession(args.length>2 ? args[0] : "current");
		long sessid = sessions.get(sess);
		pusher.push(sessid, args[base], args[base+1]);
		System.out.println("#"+sess+" Next generation have pushed file "+ args[base]+" to "+args[base+1]);
	}

	private void run_commit(String[] args) throws IOException, Exception {
		int sess = readSession(args.length==0 ? "current" : args[0]);
		long sessid = sessions.get(sess);
		pusher.commit(sessid);
		System.out.println("Session committed");
		// Runs only after commit returns, so a failed commit leaves the session listed.
		killSession(sess);
	}

	private void run_abort(String[] args) throws IOException, Exception {
		int sess = readSession(args.length==0 ? "current" : args[0]);
		long sessid = sessions.get(sess);
		pusher.abort(sessid);
		System.out.println("Session aborted");
		killSession(sess);
	}

	private void run_quit(String[] args) throws Exception {
		throw new Exception();
	}

	private void runUserCommand(String command, String []args) throws Exception {
		try {
			// Names match exactly and case-sensitively.
			if (command.equals("help"))
				run_help(args);
			else if(command.equals("startSession"))
				run_startSession(args);
			else if(command.equals("ls"))
				run_ls(args);
			else if(command.equals("push"))
				run_push(args);
			else if(command.equals("commit"))
				run_commit(args);
			else if(command.equals("abort"))
				run_abort(args);
			else if(command.equals("quit"))
				run_quit(args);
			else if(command.equals("exit"))
				run_quit(args);
			else {
				System.out.println("Invalid command");
				usage();
			}
		} 
		catch (IllegalArgumentException e) {
			// Argument errors, including those from readSession, print the message and then the
			// usage text.
			System.out.println(command+ ": "+e.getMessage());
			usage();
		}
		catch(Exception e) {
			// let the caller end the command loop on quit/exit
			if(command.equals("quit") || command.equals("exit"))
				throw e;
			System.out.println(e.getClass().getName()+ ": "+e.getMessage());
			System.out.println(e);
		}
	}

	public static void main(String argv[]) throws IOException {
		String command;
		String line;
		String[] args;

		String url = null;
		String share = null;
		if(argv.length==2) {
			url = argv[0];
			share = argv[1];
		}
		else {
			System.err.println("usage: java com.dalvaza.ds.share2.http.util.CLIShareClient http://url/to/share shareName");
			return;
		}

		CLIShareClient runner = null;
		try {
			// The constructor can fail only while creating the ShareClient, so any failure is
			// reported as a bad URL.
			runner = new CLIShareClient(url, share);
		}
		catch(Exception e) {
			System.out.println("Bad url : "+url);
			return;
		}

		System.out.print("> ");
		System.out.flush();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		while((line=in.readLine())!=null) {
			try {
				// split drops trailing empty strings. A line of only spaces therefore gives an
				// empty array, v[0] throws, and the outer catch just reprompts. An empty line
				// gives one empty word and prints 'Invalid command'.
				String []v = line.split(" ");
				command = v[0];
				if(v.length==1) {
					args = new String[]{};
				}
				else {
					String []newargs = new String[v.length-1];
					System.arraycopy(v, 1, newargs, 0, newargs.length);
					args = newargs;
				}
				// runUserCommand catches every other Exception, so an exception arriving here
				// comes from quit or exit and ends main.
				try {
					runner.runUserCommand(command, args);
				} catch (Exception q){
					return;
				}
			}
			catch(IndexOutOfBoundsException q) {

			}        
			System.out.print("> ");
			System.out.flush();
		}
		System.out.println("\n");
	}
}
