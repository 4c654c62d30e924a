/*
 * Provides a console command, 'match', for exercising the native regex library by hand. It
 * compiles the regex with the chosen flags and prints a table of the capture groups for each
 * successive match in the input. It then rewrites the whole input with a sed-style replacement. A
 * missing input or replacement stops the command after the step before it. main runs the class
 * through a standalone console executor and exits with its status.
 */
package com.dalvaza.fastregexp.tools;

import com.dalvaza.console.ConsoleException;
import com.dalvaza.console.ConsoleWriter;
import com.dalvaza.console.StandaloneConsoleExecutor;
import com.dalvaza.console.annotations.Autowired;
import com.dalvaza.console.annotations.Command;
import com.dalvaza.console.annotations.Console;
import com.dalvaza.console.annotations.EntryPoint;
import com.dalvaza.console.annotations.Module;
import com.dalvaza.console.annotations.Parameter;
import com.dalvaza.fastregexp.Match;
import com.dalvaza.fastregexp.Matcher;
import com.dalvaza.fastregexp.Pattern;
import com.dalvaza.fastregexp.PatternCompilationException;
import com.dalvaza.fastregexp.Sed;
import com.dalvaza.fastregexp.SedOutputFormatException;
import com.dalvaza.util.RuntimeUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Tool to be used to debug FastRegExp JNI library
 */
@Console
@EntryPoint(value = "cvdebug")
@Module(value = "regex")
public class RegexDebugCommands {

    @Autowired
    public ConsoleWriter writer;

    @Command(name = "match", description = "Parse, compile the specified regular "
            + "expression, then eventually match an input string and "
            + "substitute the matches in a sed like output format.", safety = Command.Safety.Safe)
    public void match(
        @Parameter(name = "regex", description = "expression to be compiled. "
                + "Supports most Perl 5 syntax", required = true) String regex,
        @Parameter(name = "input", description = "string "
                + "to be matched by the regex") String input,
        @Parameter(name = "replacement",
                description = "string used to replace the match in the "
                            + "input string. Supports sed-like output format") String replacement,
        @Parameter(name = "caseInsensitive", description = "match string with no "
                + "distinction between capital letters and minuscules",
                    defaultValue = "false") boolean caseInsensitive,
        @Parameter(name = "normalized", description = "match string regardless "
                + "the case and accent differences", defaultValue = "false") boolean normalized,
        @Parameter(name = "leftAnchor", description = "match only at the beginning "
                + "of the input", defaultValue = "false") boolean leftAnchor,
        @Parameter(name = "rightAnchor", description = "match only at the end "
                + "of the input", defaultValue = "false") boolean rightAnchor)
            throws Exception {

        // Each boolean adds its flag bit; caseInsensitive plus leftAnchor gives 0x01 | 0x04 =
        // 0x05.
        int options = 0;
        if (caseInsensitive)
            options |= Pattern.CASE_INSENSITIVE;
        if (normalized)
            options |= Pattern.NORMALIZED;
        if (leftAnchor)
            options |= Pattern.LEFT_ANCHOR;
        if (rightAnchor)
            options |= Pattern.RIGHT_ANCHOR;

        Pattern pattern;
        try {
            // Compilation errors are rethrown as ConsoleException so the console shows the native
            // message.
            pattern = new Pattern(regex, options);
        } catch (PatternCompilationException ex) {
            throw new ConsoleException("Failed to compile the regular expression: "
                    + ex.getMessage());
        }
        writer.out().println("Regular expression compilation successful");

        // Without input, the command only checks that the regex compiles.
        if (input == null) {
            return;
        }

        Matcher matcher = pattern.getMatcher();
        List<Match> captures = new ArrayList<Match>();
        // capture fills captures with the groups of the first match. captureNext clears and
        // refills the same list for the next match, and it returns false once the native side has
        // no more matches, which ends the loop.
        if (matcher.capture(input, captures)) {
            int matchNum = 1;
            do {
                writer.out().println();
                writer.out().print("Matching subsequence number ");
                writer.out().println(matchNum);
                writer.out().println("==============================");
                ConsoleWriter.TabularPrintStream out = writer.newTabularOutStream();
                out.addRow().addColumns(new Object[]{"Group N°", "Begin", "End", "Text"});
                for (Match capt : captures) {
                    out.addRow();
                    out.addColumn(capt.id());
                    out.addColumn(capt.begin());
                    out.addColumn(capt.end());
                    // The substring end index is exclusive; begin 2 and end 5 prints the
                    // characters at positions 2 to 4.
                    out.addColumns(new Object[]{input.substring(capt.begin(), capt.end())});
                }
                out.flush();
                matchNum++;
            } while (matcher.captureNext(captures));
            writer.out().println();
        } else {
            writer.out().println("0 match found in the input string");
        }

        // Without a replacement, the command stops after listing the matches.
        if (replacement == null) {
            return;
        }

        Sed sed;
        try {
            // An invalid output format is reported as ConsoleException, like a compilation error.
            sed = pattern.getSed(replacement);
        } catch (SedOutputFormatException ex) {
            throw new ConsoleException("Failed to compile the output format: "
                    + ex.getMessage());
        }

        // sedAll works on the original input, separately from the capture loop above.
        String replacedText = sed.sedAll(input);
        writer.out().print("Replaced text: ");
        writer.out().println(replacedText);
    }

    /**
     * The process exit status is the value returned by the executor's run.
     */
    public static void main(String[] args) throws Exception {
        RuntimeUtils.setupEnv();
        System.exit(new StandaloneConsoleExecutor(RegexDebugCommands.class).run(args));
    }

}
