/*
 * Times one million passes of an empty loop, then one million info calls on a logger set to WARN,
 * and prints both elapsed times in milliseconds.
 */
package exa.log.brokentest;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4JPerfTest {
	
	public static void noLog() {
		int nk = 1000;
		
		Logger lg = Logger.getLogger("kikoo");
		lg.setLevel(Level.WARN);
		
		long before = System.currentTimeMillis();
		for(int i = 0; i < nk*1000; i++){
			
		}
		long after = System.currentTimeMillis();
		System.out.println("Without " + (after - before));

		before = System.currentTimeMillis();
		// INFO is below the WARN level set above, so this loop measures the cost of calls that
		// log4j discards.
		for(int i = 0; i < nk*1000; i++) lg.info(null);
		after = System.currentTimeMillis();
		System.out.println("With " + (after - before));
	}
	
	public static void main(String[] args) {
		noLog();
	}
}
